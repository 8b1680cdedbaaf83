package com.novell.nds.dirxml.engine;

import java.util.Locale;

/**
 * A non-case-sensitive string key object for use in a
 * <code>HashMap</code> or <code>HashSet</code>. Comparison
 * and equality operations are non-case-sensitive.
 */
public class CaseIgnoreStringKey implements Comparable {

	/**
	 * String value. Direct access to this string should
	 * <strong>never</strong> be used for comparison operations.
	 */
	String key;

	/**
	 * Constructor taking the key string rather than object.
	 */
	public CaseIgnoreStringKey(String keyStr) {

		// A null key makes equals, compareTo and hashCode throw. hashCode lower-cases with
		// Locale.ROOT so that keys equal ignoring case hash alike whatever the default locale.
		key = keyStr;
	}

	/**
	 * Compares this key's string value to a target object's
	 * string value, non-case-sensitively.
	 *
	 * @return      0 result indicates a match, either ascending or
	 *                descending.
	 */
	public int compareTo(Object o) {

		// Compare string values ignoring case
		return key.compareToIgnoreCase(o.toString());
	}


	/**
	 * Tests equality of this key's string value to a target
	 * object's string value, non-case-sensitively.
	 *
	 * @return      <code>true</code> if equal, otherwise <code>false</code>
	 */
	public boolean equals(Object o) {

		// Compare string values ignoring case
		return key.equalsIgnoreCase(o.toString());
	}


	/**
	 * Returns a hash code for this key's string value.
	 *
	 * @return      32-bit hash code
	 */
	public int hashCode() {

		// Return hash code after converting to lower case
		return key.toLowerCase(Locale.ROOT).hashCode();
	}

	/**
	 * Another key's equals and compareTo compare against this raw string, so it must return the
	 * key text unchanged.
	 */
	public String toString() {

		return key;
	}
}
