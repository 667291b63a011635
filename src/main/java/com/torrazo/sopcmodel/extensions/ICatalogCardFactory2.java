package com.torrazo.sopcmodel.extensions;

import com.torrazo.librarianinterfaces.ICatalogCardFactory;

/**
 * A card factory that states the file extensions it handles, like ".jar".
 */
public interface ICatalogCardFactory2 extends ICatalogCardFactory
{
	public String[] getFileExtensions();
}
