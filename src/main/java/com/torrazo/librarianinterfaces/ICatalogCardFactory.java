package com.torrazo.librarianinterfaces;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;
import java.util.Collection;

/**
 * Makes the catalog cards that one file holds.
 */
public interface ICatalogCardFactory
{
	public void setLibrarian(ILibrarian librarian);

	/**
	 * @return the cards found in the file, or null for none
	 */
	public Collection<ICatalogCard> analyseFile(File file, IMessageLogger logger);
}
