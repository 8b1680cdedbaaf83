package com.novell.nds.dirxml.driver.xds;

import java.util.regex.Pattern;

/**
 * Helpers that need Java 1.4 or later (java.util.regex).
 */
final class Lib_1_4 {

	/**
	 * The returned constraint compares values to the pattern without regard to case.
	 */
	static Constraint newCaseInsensitiveRegExConstraint(String pattern) {
		return new RegExConstraint(pattern, Pattern.CASE_INSENSITIVE);
	}

	private Lib_1_4() {}
}
