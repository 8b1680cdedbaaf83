/*
 * Two static lookup tables, filled once when the class loads and only read afterwards: one maps
 * each scalar DataType to the comparator for its values, the other maps String and each boxed
 * wrapper class to its DataType.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Tables from data types to their default comparator, and from Java classes to data types.
 */
final class Maps {

	private static final Map COMPARATORS = new HashMap();
	private static final Map TYPES = new HashMap();

	static {
		COMPARATORS.put(DataType.STRING, Comparators.STRING_SENSITIVE);
		COMPARATORS.put(DataType.CHAR, Comparators.CHAR_SENSITIVE);
		// SHORT, INT and LONG share one comparator, as FLOAT and DOUBLE share another.
		COMPARATORS.put(DataType.SHORT, Comparators.LONG);
		COMPARATORS.put(DataType.INT, Comparators.LONG);
		COMPARATORS.put(DataType.LONG, Comparators.LONG);
		COMPARATORS.put(DataType.FLOAT, Comparators.DOUBLE);
		COMPARATORS.put(DataType.DOUBLE, Comparators.DOUBLE);
		COMPARATORS.put(DataType.BOOLEAN, Comparators.BOOLEAN);

		TYPES.put(String.class, DataType.STRING);
		TYPES.put(Character.class, DataType.CHAR);
		TYPES.put(Short.class, DataType.SHORT);
		TYPES.put(Integer.class, DataType.INT);
		TYPES.put(Long.class, DataType.LONG);
		TYPES.put(Float.class, DataType.FLOAT);
		TYPES.put(Double.class, DataType.DOUBLE);
		TYPES.put(Boolean.class, DataType.BOOLEAN);
	}

	private Maps() {}

	/**
	 * Null for ANY and STRUCT.
	 */
	static Comparator GetComparator(DataType someType) {
		return (Comparator)COMPARATORS.get(someType);
	}

	/**
	 * Null for an unsupported class.
	 */
	static DataType GetType(Class someClass) {
		// Keys match by exact class, so int.class or a subclass gives null.
		return (DataType)TYPES.get(someClass);
	}
}
