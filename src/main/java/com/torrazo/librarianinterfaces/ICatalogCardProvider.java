package com.torrazo.librarianinterfaces;

/**
 * Supplies catalog cards programmatically, through an Adder.
 */
public interface ICatalogCardProvider
{
	/**
	 * Receives the cards a provider supplies.
	 */
	public interface Adder
	{
		public void add(ICatalogCard card, String cookie);
	}

	public void setLibrarian(ILibrarian librarian);

	public void initialise(Adder adder);
}
