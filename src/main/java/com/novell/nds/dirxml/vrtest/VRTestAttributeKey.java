package com.novell.nds.dirxml.vrtest;

/**
 *
 * A VRTest attribute keyword.
 * Preferred over using a string or integer.
 *
 * @exclude
 */
class VRTestAttributeKey extends VRTestKeyword 
	implements VRTestAttributeKeyword
{
	/**
	 * Constructor.
	 */
	VRTestAttributeKey (String aValue) 
	{ 
		// Adds no state; the marker interface types it as an attribute keyword.
		super(aValue); 
	}
}
