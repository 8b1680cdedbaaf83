// Stand-in for the directory client library (JNDI provider): an octet string attribute value.
package com.novell.service.nds;

public class NdsOctetString
{
	private byte[] value;

	public NdsOctetString(byte[] value)
	{
		this.value = value;
	}

	public byte[] getValue()
	{
		return value;
	}
}
