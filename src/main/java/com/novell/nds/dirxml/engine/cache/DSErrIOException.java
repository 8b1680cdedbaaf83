/*
 * Adapts a DSErr into an IOException, so stream code can report directory errors through the
 * IOException contract while the original error stays reachable through getDSErr and getCode.
 * CacheInputStream builds these when a read or a purge fails with a code other than -734.
 */
package com.novell.nds.dirxml.engine.cache;

import com.novell.nds.dhutil.DSErr;

import java.io.IOException;

/**
 * Wrap a DSErr.
 * 
 */
public class DSErrIOException extends IOException {
	// -------------------------------------------------------------------------
	// Constructor:
	// -------------------------------------------------------------------------
	DSErrIOException(DSErr d, String message) {
		super(message);
		this.dsErr = d;
	}

	// -------------------------------------------------------------------------
	// Return additional information:
	// -------------------------------------------------------------------------
	public String getMessage() {
		// The text is the wrapping message, a space, then the DSErr's own message.
		return super.getMessage() + " " + dsErr.getMessage();
	}

	// -------------------------------------------------------------------------
	// Return additional information:
	// -------------------------------------------------------------------------
	public DSErr getDSErr() {
		return dsErr;
	}

	// -------------------------------------------------------------------------
	// Code accessor:
	// -------------------------------------------------------------------------
	public int getCode() {
		// A null DSErr given to the constructor makes this and getMessage throw
		// NullPointerException.
		return dsErr.getCode();
	}

	// -------------------------------------------------------------------------
	// Private data:
	// -------------------------------------------------------------------------
	private DSErr dsErr;
}
