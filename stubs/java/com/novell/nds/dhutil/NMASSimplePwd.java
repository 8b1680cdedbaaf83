// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): the method
// ID of simple passwords.
package com.novell.nds.dhutil;

public class NMASSimplePwd
{
	public static final int METHOD_ID = 1;
}
