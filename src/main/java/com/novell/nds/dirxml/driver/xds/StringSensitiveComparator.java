package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

/**
 * Orders two values by their exact string form; unlike the case-insensitive comparator, "c" and
 * "C" are not equal.
 */
final class StringSensitiveComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        if (o1 == o2) {
            return 0;
        } else if (Comparators.AreNull(o1, o2)) {
            return Comparators.CompareNulls(o1, o2);
        } else {
            /*
             * The passed objects need not be strings, non-strings are
             * compared by their toString() representation.
             */
            String s1 = Comparators.IsString(o1) ? (String) o1 : o1.toString();
            String s2 = Comparators.IsString(o2) ? (String) o2 : o2.toString();
            return Lib.NormalizeCompare(s1.compareTo(s2));
        }
    }


    public int hashCode() {
        // All instances are equal, hence they share one hash code.
        return this.getClass().getName().hashCode();
    }

    /**
     * Instances carry no state, so any two of this exact class are equal, matching the class-name
     * hash code.
     */
    public boolean equals(Object o) {
        return ((o == null) ? false : (this.getClass() == o.getClass()));
    }
}
