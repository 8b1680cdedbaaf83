package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAction;
import com.novell.nds.dirxml.vrtest.VRTestException;

/**
 * A list of attribute values to add to or remove from a VRTest object.
 *
 */
class VRTestModifyAttributes extends VRTestAttrContainer implements VRTestAddAttrContainer {

    /**
     * Default constructor.
     */
    VRTestModifyAttributes() {
	super();
    }

    /**
     * Remove the specified attribute value.
     *
     * @param name is the attribute name.
     * @param value is the attribute value.
     *
     * @exception VRTestException is thrown if a problem occurred
     */
    public void removeAttribute(String name, String value)
	throws VRTestException {

        // A removal is recorded as an entry with the REMOVE action in the same list as adds; no
        // existing entry is deleted.
        attributes.addAttribute(name, value, VRTestAction.REMOVE);
    }


    /**
     * Add a new attribute value.
     *
     * @param a is the name of the attribute.
     * @param v is the attribute value.
     *
     * @exception VRTestException is thrown if a problem occurred
     */
    public void addAttribute(String a, String v) throws VRTestException {

        attributes.addAttribute(a, v, VRTestAction.ADD);
    }

}
