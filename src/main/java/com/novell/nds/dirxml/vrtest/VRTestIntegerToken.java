/*
 * Token holding an integer parsed from its text; a non-numeric string makes the constructor throw
 * NumberFormatException.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestIntegerToken extends VRTestToken {

	VRTestIntegerToken(String intString) {
		super(new Integer(intString));
	}

	int getInt() {
		return ((Integer)value).intValue();
	}
}
