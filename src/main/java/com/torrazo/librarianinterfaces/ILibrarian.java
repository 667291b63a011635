/*
 * Declares what a librarian offers: a project search path, cataloging, lookups by type, subtype,
 * name and version, analysis of one file, and per-type catalogs.
 */
package com.torrazo.librarianinterfaces;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Finds catalog cards along a search path.
 */
public interface ILibrarian
{
	public void setProjectSearchPath(Collection<File> path);

	public Collection<File> getProjectSearchPath();

	public void startCataloging(IMessageLogger logger);

	public ICatalogCard findCatalogCard(Class<?> type, Class<?> subtype, String name, IVersion version,
			IMessageLogger logger);

	public List<ICatalogCard> analyse(File file, boolean addToLibrary, IMessageLogger logger);

	public List<ICatalogCard> getCatalog(Class<?> type);

	/**
	 * Listener callbacks report a card as ADDED, REMOVED or UPDATED.
	 */
	public void addCatalogListener(ICatalogListener listener);

	public void removeCatalogListener(ICatalogListener listener);
}
