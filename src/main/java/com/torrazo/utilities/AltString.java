package com.torrazo.utilities;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers: conversions, joining, matching and small formatting aids.
 */
public class AltString {

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * False for null, empty, "false", "no", "off" and "0" (trimmed, any case, with or without one
	 * trailing "/", as a folder value is handed on); true for any other text.
	 */
	public static boolean stringToBoolean(String s) {
		if (s == null) {
			return false;
		}
		String t = s.trim().toLowerCase();
		if (t.length() > 1 && t.endsWith("/")) {
			t = t.substring(0, t.length() - 1);
		}
		return !(t.isEmpty() || t.equals("false") || t.equals("no") || t.equals("off") || t.equals("0"));
	}

	/**
	 * The integer in the (trimmed) text, or 0 when it is null or not an integer.
	 */
	public static int stringToInt(String s) {
		if (!stringIsInt(s)) {
			return 0;
		}
		return Integer.parseInt(s.trim());
	}

	/**
	 * Whether the (trimmed) text is an integer.
	 */
	public static boolean stringIsInt(String s) {
		if (s == null) {
			return false;
		}
		try {
			Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * "st", "nd", "rd" or "th" for the number: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st.
	 */
	public static String ordinalSuffix(int n) {
		int abs = Math.abs(n);
		int lastTwo = abs % 100;
		if (lastTwo >= 11 && lastTwo <= 13) {
			return "th";
		}
		switch (abs % 10) {
			case 1:
				return "st";
			case 2:
				return "nd";
			case 3:
				return "rd";
			default:
				return "th";
		}
	}

	/**
	 * The items joined by the separator, in iteration order; a null collection gives "".
	 */
	public static String join(Collection<String> items, String separator) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String item : items) {
			if (!first) {
				sb.append(separator);
			}
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * The text repeated n times; "" when n is not positive.
	 */
	public static String repeat(int n, String s) {
		if (n <= 0 || s == null) {
			return "";
		}
		return s.repeat(n);
	}

	/**
	 * The text wrapped in double quotes.
	 */
	public static String quote(String s) {
		return "\"" + s + "\"";
	}

	/**
	 * The singular form for exactly one, else the plural form.
	 */
	public static String plural(int n, String singular, String pluralForm) {
		return (n == 1) ? singular : pluralForm;
	}

	/**
	 * Whether the text is null, empty or only whitespace.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(String a, String b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}

	/**
	 * The current local date and time, as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String dateTime() {
		return LocalDateTime.now().format(DATE_TIME);
	}

	/**
	 * Matches the whole string against the regex. Gives the groups, group 0 first, or null when the
	 * string is null or does not match.
	 */
	public static String[] match(String s, String regex) {
		if (s == null || regex == null) {
			return null;
		}
		Matcher m = Pattern.compile(regex).matcher(s);
		if (!m.matches()) {
			return null;
		}
		String[] result = new String[m.groupCount() + 1];
		for (int i = 0; i <= m.groupCount(); i++) {
			result[i] = m.group(i);
		}
		return result;
	}
}
