package com.torrazo.librarianinterfaces;

/**
 * Marks a librarian that tests may drive directly.
 */
public interface ITestLibrarian
{
}
