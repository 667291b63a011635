package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo;
import com.torrazo.librarianinterfaces.ICatalogCard;

import java.util.List;

/**
 * A catalog card that also knows its file, its factory, free-form tags and documents.
 */
public interface ICatalogCard2 extends ICatalogCard
{
	public String getCardFile();

	public String getFactoryName();

	public List<String> getTags2();

	public String getTag2(String key);

	public List<IElementClassDocumentationInfo.IDocumentUrl> getDocumentUrls();
}
