package com.torrazo.entityinterfaces.elementclassext;

/**
 * Documentation of an element class.
 */
public interface IElementClassDocumentationInfo
{
	/**
	 * One document about an element class.
	 */
	public interface IDocumentUrl
	{
		public enum EDocType
		{
		}

		public String getTitle();

		public EDocType getType();

		public String getUrl();
	}
}
