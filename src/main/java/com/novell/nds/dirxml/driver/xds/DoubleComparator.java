/*
 * Orders two values numerically, where each may be a Number or a numeric String. The same object
 * or nulls are settled first, then both sides become doubles and their difference is normalized. A
 * String that fails to parse makes the result -1. All instances are equal and share one hash.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

/**
 * Double comparator.
 *
 */

final class DoubleComparator implements Comparator {

    public int compare(Object o1, Object o2) {
		if (o1 == o2) {
			return 0;
		}
		else if (Comparators.AreNull(o1, o2)) {
			return Comparators.CompareNulls(o1, o2);
		}

		try {
			double d1 = (Comparators.IsString(o1)) ? Double.parseDouble((String)o1) : ((Number)o1).doubleValue();
			double d2 = (Comparators.IsString(o2)) ? Double.parseDouble((String)o2) : ((Number)o2).doubleValue();
			// Example: "2.5" and 3 give 2.5 - 3 = -0.5, which is normalized into the comparator's
			// sign result.
			return Lib.NormalizeCompare(d1 - d2);
		}
		catch (IllegalArgumentException iae) {
			// NumberFormatException from a bad numeric string extends IllegalArgumentException, so
			// it lands here.
			return -1;
		}
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    public boolean equals(Object o) {
        return (o == null) ? false : getClass() == o.getClass();
    }
}
