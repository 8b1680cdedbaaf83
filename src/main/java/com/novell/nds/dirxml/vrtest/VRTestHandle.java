package com.novell.nds.dirxml.vrtest;

public abstract class VRTestHandle {

// Possible valid handles range is from MIN_HANDLE to MAX_HANDLE (inclusive).
//
// An invalid handle is one that does not fall within the valid range.
//
// A no match handle is one that matches no instance.
//
// MAX_HANDLE is 0xFFFFFFFF.
// MIN_HANDLE is 0x00000000.
//

	static final long MAX_HANDLE = 0xFFFFFFFFL;
	static final long MIN_HANDLE = 0x00000000L;

	public static final long INVALID = -1L;
	/**
	 * NO_MATCH lies inside the valid range, so IsInvalid returns false for it. INVALID (-1) is
	 * below MIN_HANDLE.
	 */
	public static final long NO_MATCH = MIN_HANDLE;

	static boolean IsInvalid(long handle) {

		// Handles are unsigned 32-bit values held in a long.
		return (handle < MIN_HANDLE) || (handle > MAX_HANDLE);
	}
}
