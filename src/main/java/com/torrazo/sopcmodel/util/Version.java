package com.torrazo.sopcmodel.util;

import com.torrazo.librarianinterfaces.IVersion;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version such as "9.0". Parts are compared as numbers when both are numbers, else as
 * strings, and a missing part counts as 0, so "1.0" equals "1". No version sorts before any
 * version.
 */
public final class Version implements IVersion {

	private final String text;

	private Version(String text) {
		this.text = text;
	}

	/**
	 * @return the version, or null for null or empty text
	 */
	public static Version create(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		return new Version(text);
	}

	public static int compare(IVersion a, IVersion b) {
		if (a == null || b == null) {
			return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		}
		String[] aParts = a.toString().split("\\.", -1);
		String[] bParts = b.toString().split("\\.", -1);
		for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
			String aPart = (i < aParts.length) ? aParts[i] : "0";
			String bPart = (i < bParts.length) ? bParts[i] : "0";
			int result;
			if (isNumber(aPart) && isNumber(bPart)) {
				result = new BigInteger(aPart).compareTo(new BigInteger(bPart));
			} else {
				result = aPart.compareTo(bPart);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	public static boolean equals(IVersion a, IVersion b) {
		return compare(a, b) == 0;
	}

	/**
	 * @return the version's text, or null for no version
	 */
	public static String toString(IVersion version) {
		return (version == null) ? null : version.toString();
	}

	private static boolean isNumber(String part) {
		return part.matches("[0-9]+");
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * Equal to another version, or to a String holding a version, that compares as equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof IVersion) {
			return compare(this, (IVersion) other) == 0;
		}
		if (other instanceof String) {
			return compare(this, create((String) other)) == 0;
		}
		return false;
	}

	/**
	 * Made from the parts without their trailing zero parts, numbers by value, as compare sees them.
	 */
	@Override
	public int hashCode() {
		List<Object> parts = new ArrayList<Object>();
		for (String part : text.split("\\.", -1)) {
			parts.add(isNumber(part) ? new BigInteger(part) : part);
		}
		while (!parts.isEmpty() && BigInteger.ZERO.equals(parts.get(parts.size() - 1))) {
			parts.remove(parts.size() - 1);
		}
		return parts.hashCode();
	}
}
