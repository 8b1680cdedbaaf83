package com.novell.nds.dirxml.driver.vrtest;

/**
 * Provides indication of the DN Type being returned
 */
class VRTestDNType {

    /**
     * DN type normal for VRTest.
     */
    public final static VRTestDNType VRTEST = new VRTestDNType("VRTest");

    /**
     * DN type normal for eDirectory.
     */
    public final static VRTestDNType EDIR = new VRTestDNType("eDirectory");

    private String type;
    
    /**
     * The constructor is private, so VRTEST and EDIR are the only instances and can be compared by
     * reference.
     */
    private VRTestDNType(String aType)
    {
	type = aType;
    }
    
    /**
     * Obtains the string name for this DNType.
     * @return String object that is DNType
     */
    public final String toString() {
	return type;
    }

}
