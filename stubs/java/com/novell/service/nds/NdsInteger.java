// Stand-in for the directory client library (JNDI provider): an integer attribute value.
package com.novell.service.nds;

public class NdsInteger
{
	private int value;

	public NdsInteger(int value)
	{
		this.value = value;
	}

	public int intValue()
	{
		return value;
	}
}
