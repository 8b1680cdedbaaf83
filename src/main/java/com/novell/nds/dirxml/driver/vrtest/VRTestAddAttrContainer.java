package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestException;

/**
 * Defines methods for classes that contain
 * attributes to be given to VRTest.
 *
 */
interface VRTestAddAttrContainer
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
	void addAttribute(
			String	name,
			String	value)
	throws VRTestException;
}
