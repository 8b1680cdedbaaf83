package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAction;
import com.novell.nds.dirxml.vrtest.VRTestAttribute;
import com.novell.nds.dirxml.vrtest.VRTestAttributeList;
import com.novell.nds.dirxml.vrtest.VRTestException;

/**
 * A filter of attribute names and values to match against.
 */
class VRTestAttributeFilter extends VRTestAttrContainer implements VRTestAddAttrContainer {

    /**
     * Matches all the attributes of an object.
     */
    public final static VRTestAttributeFilter ALL_ATTRIBUTES = new VRTestAttributeFilter();

    /**
     * Matches none of the attributes of an object.
     */
    public final static VRTestAttributeFilter NO_ATTRIBUTES = new VRTestAttributeFilter();

    /**
     * Adds an attribute name and attribute value which must match exactly for
     * the filter to match.
     * @param attributeName is the attribute's name.
     * @param attributeValue is the exact value for the attribute.
     * @exception VRTestException is thrown if a problem occurs.
     */
    public void addAttribute(String attributeName, String attributeValue) throws VRTestException {
        // Entries carry the MATCH action, so they act as conditions to test rather than changes to
        // apply.
        attributes.addAttribute(attributeName, attributeValue, VRTestAction.MATCH);
    }

    /**
     * Adds an attribute name which must match exactly for the filter to match.
     * The attribute can have any value.
     * @param attributeName is the attribute's name.
     * @exception VRTestException is thrown if a problem occurs.
     */
    public void addAttribute(String attributeName) throws VRTestException {
        // ANY_VALUE is recorded as the value, so any value of the named attribute satisfies this
        // entry and only the name has to match.
        attributes.addAttribute(attributeName, VRTestAttribute.ANY_VALUE, VRTestAction.MATCH);
    }

    /**
     * This function removes all attribute names and values from the filter.
     */
    public void clear() {
        // This replaces the list with a new empty one rather than emptying the existing list.
        attributes = new VRTestAttributeList();
    }
}
