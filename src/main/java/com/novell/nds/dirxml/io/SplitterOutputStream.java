package com.novell.nds.dirxml.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that writes everything to two streams.
 */
public class SplitterOutputStream extends OutputStream
{
	/** The first stream */
	private OutputStream a;
	/** The second stream */
	private OutputStream b;

	/**
	 * @param a the first stream
	 * @param b the second stream
	 */
	public SplitterOutputStream(OutputStream a, OutputStream b)
	{
		this.a = a;
		this.b = b;
	}

	public void write(int c) throws IOException
	{
		// The first stream is written first; if it throws, the second does not get the byte.
		a.write(c);
		b.write(c);
	}

	public void write(byte [] buf, int off, int len) throws IOException
	{
		a.write(buf, off, len);
		b.write(buf, off, len);
	}

	public void flush() throws IOException
	{
		// If flushing the first stream throws, the second is not flushed.
		a.flush();
		b.flush();
	}

	/**
	 * Closes both streams; the second is closed even if closing the first fails.
	 */
	public void close() throws IOException
	{
		try {
			a.close();
		} finally {
			b.close();
		}
	}
}
