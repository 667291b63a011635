package com.torrazo.sopclibrary.library;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopclibrary.conan.Conan;

/**
 * Adds a set of built-in items to a librarian.
 */
public interface ILibraryInitializer {
	public void addToLibrary(Conan library, IMessageLogger logger);
}
