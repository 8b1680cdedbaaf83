// Stand-in for the directory server host's wire library (com.novell.nds.wire): an input stream
// that counts the bytes read, for DSWire.WGetAlign32.
package com.novell.nds.wire;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PositionInputStream
	extends FilterInputStream
{
	private long position;

	public PositionInputStream(InputStream in)
	{
		super(in);
	}

	public long getPosition()
	{
		return position;
	}

	public int read() throws IOException
	{
		int b = super.read();
		if (b >= 0)
			position++;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if (n > 0)
			position += n;
		return n;
	}

	public long skip(long n) throws IOException
	{
		long k = super.skip(n);
		position += k;
		return k;
	}
}
