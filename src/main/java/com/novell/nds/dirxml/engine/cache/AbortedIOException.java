package com.novell.nds.dirxml.engine.cache;

import java.io.IOException;

/**
 * Exception for an I/O method that was aborted.
 * 
 */
public class AbortedIOException extends IOException {
	// -------------------------------------------------------------------------
	// Constructor:
	// -------------------------------------------------------------------------
	AbortedIOException(String s) {
		// The message says which operation was aborted.
		super(s);
	}
}
