/*
 * Orders Character values by their upper-case forms, so letters that differ only in case compare
 * equal. Null cases are handled by the Comparators helpers, and any other mix of types returns -1.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

/**
 * Compares characters without respect to their case.
 */
final class CharInsensitiveComparator implements Comparator {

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

            // Both values are compared in upper case.
            ch1 = Character.toUpperCase(ch1);
            // Example: 'a' and 'B' become 'A' and 'B', so the result is -1, whereas a
            // case-sensitive order puts 'a' (97) after 'B' (66).
            ch2 = Character.toUpperCase(ch2);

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

    public boolean equals(Object o) {
        return((o == null) ? false : (getClass() == o.getClass()));
    }
}
