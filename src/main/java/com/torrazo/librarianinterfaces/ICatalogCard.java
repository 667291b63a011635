package com.torrazo.librarianinterfaces;

import java.io.File;
import java.util.Collection;

/**
 * Describes one item a librarian can find, and reaches the item itself.
 */
public interface ICatalogCard
{
	public String getName();

	public String getDisplayName();

	public IVersion getVersion();

	public Class<?> getType();

	public Class<?> getSubtype();

	public String getDescription();

	public String getTag(ECatalogCardTag key);

	public Collection<String> getCategories();

	public Collection<File> getSourceFiles();

	/**
	 * @return the item this card describes
	 */
	public <T> T getObject(Class<T> kind);
}
