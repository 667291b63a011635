package com.torrazo.sopclibrary.conan;

import com.torrazo.utilities.StringResource;

/**
 * Messages of the librarian. The texts live in ConanMessages.properties, keyed by constant name,
 * and are format strings taking the arguments their callers pass.
 */
public enum ConanMessages {
	ANALYZING_DIRECTORY,
	ANALYZED_SEARCH_PATH,
	ANALYZING_IPX,
	ANALYZED_IPX,
	ANALYZING_FILE,
	IPX_MESSAGE,
	BAD_IPX,
	PATH_DUPLICATE,
	FACTORY_ERROR,
	LOADING_ERROR,
	MESSAGE_READING_CACHE,
	MESSAGE_WRITING_CACHE,
	CACHE_WRITE_FAILED,
	CACHE_DIRECTORY_UNUSABLE,
	MISSING_FILE,
	VERSION_MISMATCH,
	UNNAMED_CARD,
	DUPLICATE_CARD,
	INVISIBLE_TYPE,
	INVISIBLE_SUBTYPE;

	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}

}
