// Stand-in for the directory server host's event service (com.novell.nds.events.values): an
// octet string value.
package com.novell.nds.events.values;

public class DSEValueOctetString
{
	private byte[] bytes;

	public DSEValueOctetString(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
