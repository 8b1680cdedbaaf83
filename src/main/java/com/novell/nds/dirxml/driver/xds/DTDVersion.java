package com.novell.nds.dirxml.driver.xds;

/**
 * DTD versions.
 */
public class DTDVersion implements Comparable {
    public static final DTDVersion V1_0 = new DTDVersion("1.0", 0);
    public static final DTDVersion V1_1 = new DTDVersion("1.1", 1);
    public static final DTDVersion V2_0 = new DTDVersion("2.0", 2);
    public static final DTDVersion V3_0 = new DTDVersion("3.0", 3);
    public static final DTDVersion CURRENT = V3_0;
    /**
     * UNKNOWN and ILLEGAL share the top weight, so compareTo reports them as equal and newer than
     * every real version.
     */
    public static final DTDVersion UNKNOWN =
        new DTDVersion("unknown", Integer.MAX_VALUE);
    public static final DTDVersion ILLEGAL =
        new DTDVersion("illegal", Integer.MAX_VALUE);

    /**
     * Must equal the number of versions assigned in the static block below.
     */
    private static final int NO_OF_VERSIONS = 4;

    // The order of the following declarations must correspond to the 
    // corresponding weights.
    static final DTDVersion[] VERSIONS = new DTDVersion[NO_OF_VERSIONS];

    private String version;
    // This value reflects the version number. The weights are ASCENDING.
    private int weight;

    static {
        VERSIONS[0] = V1_0;
        VERSIONS[1] = V1_1;
        VERSIONS[2] = V2_0;
        VERSIONS[3] = V3_0;
    }

    private DTDVersion(String versionValue, int someWeight) {
        this.version = versionValue;
        this.weight = someWeight;
    }

    static DTDVersion Lookup(String version) {
        for(int v = 0; v < VERSIONS.length; v++) {
            // Goes through equals(Object), so the String argument matches the version text exactly
            // and case sensitively.
            if(VERSIONS[v].equals(version)) {
                return VERSIONS[v];
            }
        }
        return UNKNOWN;
    }

    String getValue() {
        return version;
    }

    int getWeight() {
        return weight;
    }

    /**
     * Compares this version with the specified version by weight.
     *
     * @return a negative value if this version is older than the specified
     * version, zero if both have the same weight, and a positive value
     * if this version is newer.
     */
    public int compareTo(Object someVersion){
        // Throws if the argument is not a DTDVersion.
        Lib.CheckParam(someVersion, "someVersion");
        DTDVersion otherVersion = (DTDVersion) someVersion;
        int otherWeight = otherVersion.getWeight();

        if(weight < otherWeight) {
            return -1;
        }
        else if(weight > otherWeight) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /**
     * Compares the value of the specified argument with the internal value.
     *
     * @param someVersion an argument which can be a string.
     */
    public boolean equals(Object someVersion){
        if(someVersion == null) {
            return false;
        }
        if(this == someVersion) {
            return true;
        }
        // Only a String argument is compared by value; another DTDVersion is equal only when it is
        // the same instance.
        if(someVersion.getClass() == String.class) {
            return equals((String) someVersion);
        }
        else {
            return false;
        }
    }

    public boolean equals(String someVersion) {
        if(someVersion == null) {
            return false;
        }
        // Exact comparison, so "3.0" matches but "3" does not.
        return(version.compareTo(someVersion) == 0);
    }

    public String toString() {
        return version;
    }
}
