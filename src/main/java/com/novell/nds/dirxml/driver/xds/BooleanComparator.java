/*
 * Orders Boolean values with false before true, and the same reference always compares equal.
 * Equality and hash code depend only on the class, so all instances are interchangeable.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

/**
 * Compares booleans.
 */
final class BooleanComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        if(o1 == o2) {
            return 0;

        }
        try {
            Boolean b1 = (Boolean) o1;
            Boolean b2 = (Boolean) o2;

            if(b1.equals(b2)) {
                return 0;
            }
            else {
                // The values differ here, so a false b1 gives -1 and a true b1 gives 1.
                return(!b1) ? -1 : 1;
            }
        }
        catch(ClassCastException e) {
            // A failed cast of either argument gives -1.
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
