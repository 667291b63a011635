package com.torrazo.utilities.altNode;

/**
 * Thrown when text or a file cannot be read as an AltNode tree, e.g. malformed XML or an
 * unreadable file.
 */
public class AltNodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public AltNodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
