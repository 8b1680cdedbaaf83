/*
 * Shared base that gives the encoder and decoder the brace characters framing each value.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestCoder {

	static protected final char OPEN_DELIMITER = '{';
	static protected final char CLOSE_DELIMITER = '}';

	VRTestCoder() {

	}
}
