/*
 * A keyword that carries the boolean marker interface, so parsers can tell its kind by type.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestBooleanKey extends VRTestKeyword implements VRTestBooleanKeyword {

	VRTestBooleanKey(String aValue) {

		super(aValue);
	}
}
