package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAction;
import com.novell.nds.dirxml.vrtest.VRTestException;

/**
 * This class is used by VRTestAPIWrapper as a container for attributes
 * added with VRTestAction.ADD when creating objects.
 *
 */

class VRTestAddAttributes
extends VRTestAttrContainer
implements VRTestAddAttrContainer
{
	///////////////////////////////////////////////////////////
	// Setting Attributes
	///////////////////////////////////////////////////////////

	/**
	 * Add an attribute.
	 *
	 * @param		name		The name of the attribute.
	 * @param		value		The value of the attribute.
	 */
	public void addAttribute(
			String	name,
			String	value)
	throws VRTestException
	{
		// Every value added here is tagged with the ADD action, which is what object creation
		// expects.
		attributes.addAttribute(name,
									value,
									VRTestAction.ADD);
	}
}
