/*
 * Orders Character values by their raw char codes, so upper-case ASCII letters sort before
 * lower-case ones. Null cases are handled by the Comparators helpers, and other types return -1.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

/**
 * Compares characters with respect to their case.
 */
final class CharSensitiveComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        if(o1 == o2) {
            return 0;

        }
        if(Comparators.AreNull(o1, o2)) {
            return Comparators.CompareNulls(o1, o2);
        }
        else if(Comparators.IsCharacter(o1) && Comparators.IsCharacter(o2)) {
            char ch1 = ((Character) o1).charValue();
            char ch2 = ((Character) o2).charValue();

            // Example: 'Z' (90) against 'a' (97) gives -1.
            if(ch1 < ch2) {
                return -1;
            }
            else if(ch1 > ch2) {
                return 1;
            }
            else {
                return 0;
            }
        }
        else {
            return -1;
        }
    }

    public int hashCode() {
        return getClass().getName().hashCode();
    }

    /**
     * Any instance of this class is equal to any other, which matches hashCode depending only on
     * the class name.
     */
    public boolean equals(Object o) {
        return((o == null) ? false : (getClass() == o.getClass()));
    }
}
