package com.novell.nds.dirxml.driver.xds;

/**
 * Class ValueType specifies the NDS/eDirectory type of a value.
 * <P>
 * Any constant specified within this class can be used to specify the type.
 * However note that their values correspond to the values defined in the DTD,
 * hence their value depends on and must correspond to the DTD.  If the
 * definition of these types is changed in the DTD, it must be ensured that
 * the implementation also uses these types in the same way as defined
 * in the DTD.
 */
public final class ValueType {
    /**
     * Each name must match the DTD value exactly, since lookups and equals() compare
     * case-sensitively.
     */
    public static final ValueType STRING = new ValueType("string");

    public static final ValueType TELENUMBER = new ValueType("teleNumber");
    
    public static final ValueType INT = new ValueType("int");
    
    public static final ValueType STATE = new ValueType("state");
    
    public static final ValueType COUNTER = new ValueType("counter");
    
    public static final ValueType DN = new ValueType("dn");
    
    public static final ValueType INTERVAL = new ValueType("interval");
    
    public static final ValueType OCTET = new ValueType("octet");
    
    public static final ValueType TIME = new ValueType("time");

    /**
     * STRUCTURED indicates that the values of this attr element are
     * structured.
     */
    public static final ValueType STRUCTURED = new ValueType("structured");

    private String type;

    /**
     * Private, so each name exists as exactly one instance and identity comparison is enough
     * between instances.
     */
    private ValueType(String dtdValue) {
        type = dtdValue;

        return;
    }

    /**
     * Looks up a value type.  If the passed type is unknown, null is returned.
     * If the value type is null, type string is returned.
     */
    static ValueType Lookup(String someType) {
        // A null name defaults to STRING and an unknown name gives null; matching is
        // case-sensitive, so "Int" gives null and not INT.
        if (someType == null)
            return STRING;
        else if (STRING.equals(someType))
            return STRING;
        else if (TELENUMBER.equals(someType))
            return TELENUMBER;
        else if (INT.equals(someType))
            return INT;
        else if (STATE.equals(someType))
            return STATE;
        else if (COUNTER.equals(someType))
            return COUNTER;
        else if (DN.equals(someType))
            return DN;
        else if (INTERVAL.equals(someType))
            return INTERVAL;
        else if (OCTET.equals(someType))
            return OCTET;
        else if (TIME.equals(someType))
            return TIME;
        else if (STRUCTURED.equals(someType))
            return STRUCTURED;
        else
            return null;
    }

    public String toString() {
        return type;
    }

    /**
     * Equal to itself or to a String holding the same name; two different instances never have the
     * same name.
     */
    public boolean equals(Object someType) {
        if (someType == null)
            return false;
        if (someType == this)
            return true;
        if (someType.getClass() == String.class)
            return equals((String) someType);

        return false;
    }

    /**
     * String.equals(null) is false, so a null argument never matches.
     */
    public boolean equals(String someType) {
        return type.equals(someType);
    }
}
