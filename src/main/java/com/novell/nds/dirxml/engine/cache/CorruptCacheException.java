/*
 * Checked IOException that carries only a message; DriverCache throws it when a restart position
 * does not land on a valid event start.
 */
package com.novell.nds.dirxml.engine.cache;

import java.io.IOException;

/**
 * Exception signifying a corrupted cache.
 * 
 */
public class CorruptCacheException extends IOException {
	// -------------------------------------------------------------------------
	// Constructor:
	// -------------------------------------------------------------------------
	public CorruptCacheException(String s) {
		super(s);
	}

}
