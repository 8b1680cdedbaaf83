// Stand-in for the directory server host's I/O library (com.novell.nds.io): reads numbers low
// byte first from a byte array.
package com.novell.nds.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public class EndianInputStream
	extends ByteArrayInputStream
{
	public EndianInputStream(byte[] data)
	{
		super(data);
	}

	private int next() throws IOException
	{
		int b = read();
		if (b < 0)
			throw new EOFException();
		return b;
	}

	public int readLoHiInt() throws IOException
	{
		return next() | (next() << 8) | (next() << 16) | (next() << 24);
	}

	public char readLoHiChar() throws IOException
	{
		return (char) (next() | (next() << 8));
	}

	/**
	 * Moves to the next 4-byte boundary.
	 */
	public void align32() throws IOException
	{
		while (pos % 4 != 0)
			next();
	}
}
