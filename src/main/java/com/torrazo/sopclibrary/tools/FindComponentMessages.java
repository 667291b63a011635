/*
 * Message keys whose printed text StringResource looks up.
 */
package com.torrazo.sopclibrary.tools;

import com.torrazo.utilities.StringResource;

public enum FindComponentMessages
{
	UNUSED_ARGUMENTS;

	public String toString()
	{
		return StringResource.getResourceString(this);
	}
}
