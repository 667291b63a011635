package com.torrazo.utilities;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up display texts in resource bundles. The texts of an enum live in the bundle named after
 * the enum's class (the top-level class for a nested enum), keyed by the constant's name.
 */
public class StringResource {

	/**
	 * The text for an enum constant, or its name when the bundle or key is absent. Never calls
	 * toString on the constant, since the message enums implement toString with this method.
	 */
	public static String getResourceString(Enum<?> e) {
		if (e == null) {
			return null;
		}
		Class<?> enumClass = e.getDeclaringClass();
		String bundleName = enumClass.getName();
		int d = bundleName.indexOf('$');
		if (d > 0) {
			bundleName = bundleName.substring(0, d);
		}
		String result = lookUp(bundleName, e.name(), enumClass.getClassLoader());
		if (result == null) {
			result = e.name();
		}
		return result;
	}

	/**
	 * The value of the key in the named bundle, or the fallback when the bundle or key is absent.
	 */
	public static String getResourceBundleValue(String bundleName, String key, String fallback) {
		String result = lookUp(bundleName, key, StringResource.class.getClassLoader());
		if (result == null) {
			result = fallback;
		}
		return result;
	}

	private static String lookUp(String bundleName, String key, ClassLoader loader) {
		if (bundleName == null || key == null) {
			return null;
		}
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
			if (bundle.containsKey(key)) {
				return bundle.getString(key);
			}
		} catch (MissingResourceException ex) {
		}
		return null;
	}
}
