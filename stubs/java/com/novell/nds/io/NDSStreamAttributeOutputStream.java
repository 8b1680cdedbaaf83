// Stand-in for the directory server host's I/O library (com.novell.nds.io): writes a stream
// attribute of an entry; the content is stored when the stream is closed.
package com.novell.nds.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

/**
 * Buffers the written bytes in memory and stores them in the attribute only on the first close,
 * through the duplicated context, which is freed even when storing fails.
 */
public class NDSStreamAttributeOutputStream
	extends ByteArrayOutputStream
{
	private JCContext context;
	private String attrName;
	private boolean closed;

	public NDSStreamAttributeOutputStream(JCContext context, String attrName) throws JCException
	{
		this.context = context.duplicate();
		this.attrName = attrName;
	}

	public NDSStreamAttributeOutputStream(JCContext context, String dn, String attrName) throws JCException
	{
		this(context, attrName);
		this.context.nameToID(1, dn);
	}

	public void close() throws IOException
	{
		if (closed)
			return;
		closed = true;
		try
		{
			JClient.modifyEntry(context, new JCValue[] { new JCStreamValue(attrName, 5, 0, new JCTimestamp()) });
			JClient.openStream(context, attrName, 2);
			JClient.writeStream(context, 0, 0, new byte[1]);
			JClient.writeStream(context, 0, size(), toByteArray());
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
}
