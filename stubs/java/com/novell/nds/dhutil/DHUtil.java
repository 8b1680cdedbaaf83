// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): platform
// facts.
package com.novell.nds.dhutil;

import java.nio.ByteOrder;

public class DHUtil
{
	/**
	 * Whether the platform stores numbers low byte first.
	 */
	public static boolean getNativeLoHi()
	{
		return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
	}
}
