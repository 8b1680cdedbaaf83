package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

/**
 * Shared comparators and the null handling they have in common.
 */
final class Comparators {

	/**
	 * Single shared instances; TestArgs recognises them through equals, which is a class test.
	 */
	static final Comparator STRING_SENSITIVE = new StringSensitiveComparator();
	static final Comparator STRING_INSENSITIVE = new StringInsensitiveComparator();
	static final Comparator CHAR_SENSITIVE = new CharSensitiveComparator();
	static final Comparator CHAR_INSENSITIVE = new CharInsensitiveComparator();
	static final Comparator BOOLEAN = new BooleanComparator();
	static final Comparator DOUBLE = new DoubleComparator();
	static final Comparator LONG = new LongComparator();

	private Comparators() {}

	/**
	 * True when either side is null.
	 */
	static boolean AreNull(Object o1, Object o2) {
		return (o1 == null) || (o2 == null);
	}

	/**
	 * Null sorts first; two nulls are equal.
	 */
	static int CompareNulls(Object o1, Object o2) {
		if (o1 == null) {
			return (o2 == null) ? 0 : -1;
		}
		return (o2 == null) ? 1 : 0;
	}

	static boolean IsCharacter(Object o) {
		return o instanceof Character;
	}

	static boolean IsString(Object o) {
		return o instanceof String;
	}

	/**
	 * Whether the comparator accepts values of the type. The shared comparators accept their own
	 * kind of values (the string comparators any value, through toString()); other comparators
	 * cannot be told apart and are accepted.
	 */
	static boolean TestArgs(Comparator c, DataType t) {
		if ((c == null) || (t == null)) {
			return false;
		}
		// LONG takes only integral types; ANY is refused even though isCompatibleImpl accepts it.
		if (c.equals(LONG)) {
			return DataType.LONG.isCompatibleImpl(t) && (t != DataType.ANY);
		}
		if (c.equals(DOUBLE)) {
			// DOUBLE takes integral or floating types, but not ANY.
			return (DataType.LONG.isCompatibleImpl(t) || DataType.DOUBLE.isCompatibleImpl(t)) && (t != DataType.ANY);
		}
		if (c.equals(CHAR_SENSITIVE) || c.equals(CHAR_INSENSITIVE)) {
			return t == DataType.CHAR;
		}
		if (c.equals(BOOLEAN)) {
			return t == DataType.BOOLEAN;
		}
		return true;
	}

	/**
	 * Compares Numbers or numeric Strings as long values; anything else compares as less.
	 */
	private static final class LongComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			// The same reference, two nulls included, is equal without any parsing.
			if (o1 == o2) {
				return 0;
			}
			else if (AreNull(o1, o2)) {
				return CompareNulls(o1, o2);
			}
			try {
				// Strings are trimmed first, so " 42" parses as 42; other non-Numbers throw
				// ClassCastException and compare as less.
				long l1 = IsString(o1) ? Long.parseLong(((String)o1).trim()) : ((Number)o1).longValue();
				long l2 = IsString(o2) ? Long.parseLong(((String)o2).trim()) : ((Number)o2).longValue();
				// Compared explicitly, not by subtraction, which would overflow for values such as
				// Long.MIN_VALUE and 1.
				return (l1 < l2) ? -1 : ((l1 == l2) ? 0 : 1);
			}
			catch (NumberFormatException e) {
				return -1;
			}
			catch (ClassCastException e) {
				return -1;
			}
		}

		public int hashCode() {
			return getClass().getName().hashCode();
		}

		public boolean equals(Object o) {
			// Every instance equals every other, consistent with hashCode on the class name.
			return (o == null) ? false : getClass() == o.getClass();
		}
	}
}
