// Stand-in for the directory server host's I/O library (com.novell.nds.io): reads a stream
// attribute of an entry. The stream is read on first use, from a copy of the context, so the
// caller may free its context; a missing (-603) or empty (-602) stream then gives a
// JCIOException.
package com.novell.nds.io;

import java.io.IOException;
import java.io.InputStream;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JClient;

public class NDSStreamAttributeInputStream
	extends InputStream
{
	private JCContext context;
	private String attrName;
	private byte[] data;
	private int position;

	public NDSStreamAttributeInputStream(JCContext context, String attrName) throws JCException
	{
		this.context = context.duplicate();
		this.attrName = attrName;
	}

	public NDSStreamAttributeInputStream(JCContext context, String dn, String attrName) throws JCException
	{
		this(context, attrName);
		this.context.nameToID(1, dn);
	}

	/**
	 * As JClient.openStream.
	 */
	public static long openStream(JCContext context, String attrName, int mode) throws JCException
	{
		return JClient.openStream(context, attrName, mode);
	}

	private void load() throws IOException
	{
		if (data != null)
			return;
		try
		{
			int len = (int) JClient.openStream(context, attrName, 1);
			data = new byte[len];
			JClient.readStream(context, 0, len, data);
			JClient.closeStream(context);
		}
		catch (JCException e)
		{
			throw new JCIOException(e);
		}
		finally
		{
			context.free();
		}
	}

	public int available() throws IOException
	{
		load();
		return data.length - position;
	}

	public int read() throws IOException
	{
		load();
		return position < data.length ? data[position++] & 0xFF : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		load();
		if (position >= data.length)
			return len == 0 ? 0 : -1;
		int n = Math.min(len, data.length - position);
		System.arraycopy(data, position, b, off, n);
		position += n;
		return n;
	}
}
