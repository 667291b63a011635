package com.torrazo.utilities;

/**
 * Small helpers that fit nowhere else.
 */
public class Utilities {

	/**
	 * The enum constant with exactly that name, or null for a null or unknown name.
	 */
	public static <E extends Enum<E>> E valueOf(Class<E> enumClass, String name) {
		if (enumClass == null || name == null) {
			return null;
		}
		try {
			return Enum.valueOf(enumClass, name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
