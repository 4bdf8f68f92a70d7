/*
 * Null-tolerant wrapper over String.replaceAll: if any argument is null the text comes back
 * unchanged, so a null text gives null.
 */
package com.calsalor.sso.util;

public final class RegExUtils {

	public static String replaceAll(String text, String regex, String replacement) {
		return (text != null && regex != null && replacement != null) ? text.replaceAll(regex, replacement) : text;
	}

	private RegExUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
