/*
 * A keyword that carries the class marker interface, so the class schema parser accepts it.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestClassKey extends VRTestKeyword implements VRTestClassKeyword {

	VRTestClassKey(String aValue) {

		super(aValue);
	}
}
