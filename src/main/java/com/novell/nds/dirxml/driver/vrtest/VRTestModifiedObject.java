package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAction;
import com.novell.nds.dirxml.vrtest.VRTestAttribute;
import com.novell.nds.dirxml.vrtest.VRTestAttributeList;
import com.novell.nds.dirxml.vrtest.VRTestException;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * The VRTestModifiedObject class is extended from VRTestObject class.
 * This class provides access to the attributes of an object that were
 * modified. The object may also optionally have its path changed.
 *
 */
class VRTestModifiedObject extends VRTestObject
{

    /**
     * The list of attributes modified for an object.
     */
    private VRTestAttributeList modifiedAttributes;
    /**
     * Constructor.
     * @param aHandle is the object handle.
     * @param name is the object name.
     * @param aClassName is the object class.
     * @param someAttributes is the list of modified attributes.
     * @param anAPI is the API object wrapper.
     * @throws VRTestException.
     */
    VRTestModifiedObject(
	long aHandle,
	String name,
	String aClassName,
	VRTestAttributeList someAttributes,
	VRTestAPIWrapper anAPI)
	throws VRTestException, IOException
    {
	super(
	    aHandle,
	    name,
	    aClassName,
	    anAPI);
	// The list is held, not copied, so removals made through this object change the caller's list.
	modifiedAttributes = someAttributes;
    }



    /**
     * Returns a list of the modified attributes.
     *
     * @return The List object is returned.
     */
    List getModifiedAttributes()
    {
	return(modifiedAttributes.attributes());
    }



    /**
     * Is the object being renamed? Checks the modified values of the
     * naming attribute. Added values are appended to the passed-in
     * names linked list. Removing a value, or adding one to a
     * single-valued naming attribute, counts as a rename.
     *
     * @param names is the names list to update for new names.
     *
     * @return true if the object is being renamed.
     */
    boolean renamed(LinkedList names) throws VRTestException {

	boolean isRemoving = false;
	// Only values of the naming attribute are examined; other modified attributes never affect the
	// result.
	LinkedList ll = modifiedAttributes.getAttribute(
	    getNamingAttributeSchema());
	VRTestAction action;
	VRTestAttribute attribute;

	// If the naming attribute was not modified, this is not a rename and names is left unchanged.
	if (ll == null) {
	    return(false);
	}
	boolean isMultiValued =
	    namingAttributeSchema.isMultiValued();
	for (ListIterator i = ll.listIterator(); i.hasNext(); ) {
	    attribute = (VRTestAttribute)i.next();
	    action = attribute.getAction();
	    if (action == VRTestAction.ADD) {
		// A single-valued name can only be replaced, so any add implies a rename. For example,
		// adding "b" to a single-valued naming attribute returns true and appends "b" to names,
		// while the same add on a multi-valued one returns false.
		if (!isMultiValued) {
		    isRemoving = true;
		}
		// Added values are collected whether or not the change counts as a rename.
		names.add(attribute.getValue());
	    } else if (action == VRTestAction.REMOVE) {
		isRemoving = true;
	    }
	}
	return(isRemoving);
    }

    /**
     * This method removes the current VRTestAttribute object.
     * The current attribute must have been set by a call to
     * #getAttribute.
     */
    void removeCurrent() {
	modifiedAttributes.removeCurrent();
    }



    /**
     * Gets the modified attribute object associated with the specified
     * attribute name, falling back to the object's own attribute.
     *
     * @param n is the attribute name.
     *
     * @return The VRTestAttribute object is returned.
     * @exception VRTestException is thrown if a problem occurs.
     */
    VRTestAttribute getAttributeByName(String n)
	throws VRTestException, IOException
    {
	// A modified value takes precedence; the object's stored attribute is used only when the name
	// is not among the modifications.
	VRTestAttribute attribute = modifiedAttributes.getAttributeByName(n);
	if (attribute == null) {
	    attribute = super.getAttributeByName(n);
	}
	return(attribute);
    }

    /**
     * Returns the modified path of the object, if it has changed.
     * The path attribute is removed from the modified attributes.
     *
     * <p> If the schema is not hierarchical or the path has not
     * changed, then null is returned.
     *
     * @return The new path of the object is returned.
     */
    String getNewPath()
    {
	VRTestAttribute attribute;

	if (!hierarchical) {
	    return(null);
	}
	attribute = modifiedAttributes.getPath();
	if (attribute == null) {
	    return(null);
	}
	// Drops the path entry so it is not processed again as an ordinary modified attribute. This
	// relies on getPath having made that entry current.
	modifiedAttributes.removeCurrent();
	return(attribute.getValue());
    }


    /**
     * Finds out if there any more modified attributes for this object.
     *
     * @return true is returned if there any more modified attributes
     * and false otherwise.
     */
    boolean hasMoreModifiedAttributes()
    {
	return(!modifiedAttributes.isEmpty());
    }
}
