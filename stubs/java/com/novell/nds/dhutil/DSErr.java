// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): a directory
// error with its code (-601 no such entry, -602 no such value, -603 no such attribute...).
package com.novell.nds.dhutil;

public class DSErr
	extends Exception
{
	private int code;

	public DSErr(int code)
	{
		super("DS error " + code);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public String toString()
	{
		return "DSErr: " + code;
	}
}
