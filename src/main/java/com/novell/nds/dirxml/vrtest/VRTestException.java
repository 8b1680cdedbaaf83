/*
 * Checked exception carrying a message, thrown by the parsers and the decoder for malformed input.
 */
package com.novell.nds.dirxml.vrtest;

public class VRTestException extends Exception {

	public VRTestException(String errorMessage) {
		super(errorMessage);
	}
}
