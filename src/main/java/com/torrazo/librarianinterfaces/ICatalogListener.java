package com.torrazo.librarianinterfaces;

/**
 * Told when cards enter or leave a catalog.
 */
public interface ICatalogListener
{
	public enum CatalogChange
	{
		ADDED,
		REMOVED,
		UPDATED
	}

	public void entityUpdated(ICatalogCard who, CatalogChange what);

	public void catalogUpdated();
}
