package com.novell.utility.nds.schema.extend;

import java.util.Vector;

/**
 * An ASN.1 object identifier as the script gives it: the arcs between braces, e.g. "{ 2 16 840 }".
 */
class ASN1ID {
    int[] arcs;

    /**
     * Every element must be an Integer; anything else throws ClassCastException.
     */
    public ASN1ID(Vector id) {
        arcs = new int[id.size()];

        for (int i = 0; i < arcs.length; i++) {
            arcs[i] = ((Integer) id.elementAt(i)).intValue();
        }
    }

    /**
     * Returns the held array, not a copy.
     */
    public int[] getIntArray() {
        return arcs;
    }
}
