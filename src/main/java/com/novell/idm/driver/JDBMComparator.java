package com.novell.idm.driver;

import jdbm.helper.Comparator;

/**
 * <p>The <code>JDBMComparator</code> class orders the <code>Long</code> keys
 * of the event store.  It is serialized with the <code>BTree</code>, which
 * handles null keys itself.</p>
 */
public class JDBMComparator
extends Comparator
{
    /**
     * <p>The instance handed to new trees.</p>
     */
    public static final JDBMComparator INSTANCE = new JDBMComparator();

    /**
     * <p>Compares two keys by their <code>long</code> values.</p>
     */
    public int compare( Object obj1, Object obj2 )
    {
        // A key that is not a Long throws ClassCastException, so every key in one tree must be a
        // Long.
        return ( ( Long ) obj1 ).compareTo( ( Long ) obj2 );
    }
}
