package com.torrazo.utilities;

import java.io.PrintStream;

/**
 * Access to the process environment and the standard streams, read at call time.
 */
public class AltSystem {

	/**
	 * The value of an environment variable, or null when it is unset or the name is null.
	 */
	public static String getenv(String name) {
		if (name == null) {
			return null;
		}
		return System.getenv(name);
	}

	/**
	 * The current System.out.
	 */
	public static PrintStream out() {
		return System.out;
	}

	/**
	 * The current System.err.
	 */
	public static PrintStream err() {
		return System.err;
	}
}
