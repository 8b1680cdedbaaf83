package com.novell.nds.dirxml.engine.cache;

/**
 * CheckAbort
 * <p>
 * Interface to callback to check to see if an I/O operation has been aborted.
 */
public interface CheckAbort {
	/**
	 * Returning true makes pending retries and skips throw AbortedIOException.
	 */
	public boolean abort();
}
