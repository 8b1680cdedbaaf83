package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestException;

import java.util.LinkedList;

/**
 * The VRTestModifiedAttributes class is extended from 
 * the VRTestAttrContainer class. It encapsulates the list of modified 
 * attributes of objects for which events are being processed.
 */
class VRTestModifiedAttributes extends VRTestAttrContainer
{
    /**
     * Default constructor.
     */
    VRTestModifiedAttributes()
    {
	super();
    }


    /**
     * This method removes the current VRTestAttribute object from the
     * list. The current attribute must have been set by a call to
     * #getAttribute.
     */
    void removeCurrent()
    {
	// Removes the entry from the underlying list, so it no longer counts toward
	// remainingAttributes.
	attributes.removeCurrent();
    }


    /**
     * Are there anymore attributes in the list?
     */
    boolean remainingAttributes()
    {
	// Returns true while any entry has not yet been removed with removeCurrent.
	return(!attributes.isEmpty());
    }


    /**
     * This method returns the list of Attribute objects associated with the VRTest Schema
     * VRTestAttributeSchema object that were modified.
     *
     * @param as specifies the VRTestAttributeSchema object that defines the schema
     * for the attribute.
     *
     * @return A LinkedList object is returned if the attribute was modified,
     * otherwise null is returned.
     *
     * @exception VRTestException is thrown if a problem occurs.
     */
    LinkedList getAttribute(VRTestAttributeSchema as)
	throws VRTestException
    {
	return(attributes.getAttribute(as));
    }
}
