// Stand-in for the directory server host's I/O library (com.novell.nds.io): an I/O failure
// caused by a JCException (its getCause()).
package com.novell.nds.io;

import java.io.IOException;

import novell.jclient.JCException;

public class JCIOException
	extends IOException
{
	public JCIOException(JCException cause)
	{
		super(cause.toString(), cause);
	}
}
