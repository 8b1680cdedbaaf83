/*
 * Models the three validation levels as a fixed set of instances ordered by weight: none 0,
 * permissive 1, strict 2. Callers compare levels with compareTo, look them up by index in LEVELS,
 * or match one against its name with equals. The constructor is private, so these three instances
 * are the only ones.
 */
package com.novell.nds.dirxml.driver.xds;

class ValidationLevel implements Comparable {
    public static final ValidationLevel NONE       = new ValidationLevel("none", 0);
    public static final ValidationLevel PERMISSIVE = new ValidationLevel("permissive", 1);
    public static final ValidationLevel STRICT     = new ValidationLevel("strict", 2);

    private static final int NO_OF_LEVELS = 3;
    
    /**
     * Each level sits at the index equal to its weight, so LEVELS[level.getWeight()] gives back
     * that level; the static block fills the array.
     */
    static final ValidationLevel[] LEVELS = new ValidationLevel[NO_OF_LEVELS];

    private String level;
    private int weight;

    static {
        LEVELS[0] = NONE;
        LEVELS[1] = PERMISSIVE;
        LEVELS[2] = STRICT;
    }
    
    private ValidationLevel(String someLevel, int someWeight) {
        level = someLevel;
        weight = someWeight;
        return;
    }
    
    /**
     * Matches the same instance or a String naming the level, so STRICT.equals("strict") is true.
     * Any other object is unequal, and identity is enough because no other instances can exist.
     */
    public boolean equals(Object someLevel) {
        if (someLevel == null)
            return false;
        else if (someLevel == this)
            return true;
        else if (someLevel.getClass() == String.class)
            return equals((String) someLevel);
        else
            return false;
    }

    public boolean equals(String someLevel) {
        if (someLevel == null)
            return false;
        else
            return level.compareTo(someLevel) == 0;
    }
    
    /**
     * Orders by weight only: PERMISSIVE.compareTo(STRICT) compares 1 with 2 and returns -1. An
     * argument that is not a ValidationLevel fails at the cast.
     */
    public int compareTo(Object someLevel) {
        Lib.CheckParam(someLevel, "someLevel");

        ValidationLevel otherLevel = (ValidationLevel) someLevel;
        int otherWeight = otherLevel.getWeight();
        if (weight < otherWeight)
            return -1;
        else if (weight > otherWeight)
            return 1;
        else
            return 0;
    }

    int getWeight() {
        return weight;
    }

    public String toString() {
        return level;
    }
}
