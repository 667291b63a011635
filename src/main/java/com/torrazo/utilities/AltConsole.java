package com.torrazo.utilities;

/**
 * Debug printing gated by a process-wide message level (0 by default). Text goes to
 * AltSystem.err().
 */
public class AltConsole {

	private static int messageLevel = 0;

	/**
	 * Prints the text when the message level is at least the given level.
	 */
	public static void dprint(int level, String text) {
		if (messageLevel >= level) {
			AltSystem.err().println(text);
		}
	}

	/**
	 * Sets the message level and returns the previous one, so callers can restore it.
	 */
	public static int setMessageLevel(int level) {
		int old = messageLevel;
		messageLevel = level;
		return old;
	}

	/**
	 * The current date and time, as AltString.dateTime gives it.
	 */
	public static String dateTime() {
		return AltString.dateTime();
	}
}
