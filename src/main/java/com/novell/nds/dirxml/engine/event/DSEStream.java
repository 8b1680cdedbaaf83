/*
 * Wraps a stream-syntax attribute value whose bytes are read from and written to a directory
 * stream rather than carried in the event. The bytes are held in value, which is set by fromXML,
 * readValue, encrypt and decrypt, and is sent back by writeValue. Values built from an event
 * stream or a client-library value start with no bytes. toXML writes the bytes either as Base64
 * octets or, when interpretAsXml is set, through DSEUtil.asXML.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;
import com.novell.nds.io.NDSStreamAttributeInputStream;

import java.io.IOException;
import java.util.Arrays;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSEStream
	extends JCStreamValue
	implements DSEAttributeValueXml
{

	protected DSEStream(String attrName)
	{
		super();
		this.attributeName = attrName;
		this.syntax = 21;
	}

	protected DSEStream(DxEventInputStream e, String attrName)
	throws IOException
	{
		super();
		this.attributeName = attrName;
		this.syntax = 21;

		// The stream data is skipped; the value is not kept.
		e.readOctets();
	}
    
	public DSEStream(JCStreamValue v)
	{
		super(v.attributeName,
			  v.operation,
			  v.flags,
			  v.timestamp);
	}

	/**
	 * Whether the stream is interpreted as XML.
	 */
	protected boolean interpretAsXml = false;
	public void setInterpretAsXml(boolean b)
	{
		this.interpretAsXml  = b;
	}

	/**
	 * Null means no bytes are known; toXML then writes an empty stream element, and
	 * equals(Element) treats it as an empty array.
	 */
	protected byte[] value = null;

	public String getAttrName()
	{
		return this.attributeName;
	}
    
	public void toXML(Element e)
	throws DOMException
	{
		if(this.value == null)
			DSEUtil.createValueElement(e, "stream", "");
		else
		{
			if(interpretAsXml)
				DSEUtil.asXML(this.value, e, this.attributeName);
			else
				DSEUtil.createValueElement(
					e,
					"octet",
					new String(Base64OutputStream.encode(this.value)));
		}
	} // toXML()

	public boolean equals(Element v)
	{
		try {
			byte[] v2 = (this.value == null) ? new byte[0] : this.value;
			return Arrays.equals(v2, DSEUtil.validateOctet(v));
		}
		catch (VRDException x)
		{
			return false;
		}
	} // equals()

	public void fromXML(Element v)
	throws DOMException, VRDException
	{
		this.value = DSEUtil.validateOctet(v);
	} // fromXML()
    
	/**
	 * Opens the attribute's stream for reading and uses the length openStream returns as the
	 * buffer size. It then reads the whole stream from offset 0 and closes it. value is cleared
	 * first, so if any call throws it stays null rather than holding older bytes.
	 */
	public void readValue(JCContext ctx)
	throws JCException
	{
		this.value = null;
		int nBytes = (int) NDSStreamAttributeInputStream.openStream(ctx, this.attributeName, 1);
		byte bytes[] = new byte[nBytes];
		JClient.readStream(ctx, 0L, nBytes, bytes);
		JClient.closeStream(ctx);
		this.value = bytes;
	}
    
	/**
	 * Works on a duplicate of ctx positioned at dn and frees the duplicate in finally, so the
	 * caller's context is left as it was even when reading fails.
	 */
	public void readValue(JCContext ctx, String dn)
	throws JCException
	{
		JCContext ctxTmp = null;
		try
		{
			ctxTmp = ctx.duplicate();
			ctxTmp.nameToID(1, dn);
			readValue(ctxTmp);
		}
		finally
		{
			if (ctxTmp != null)
				ctxTmp.free();
		}
	}
    
	/**
	 * First updates the entry with a stream value for this attribute, then opens the stream for
	 * writing. It performs a zero-length write at offset 0 and writes the bytes only when value is
	 * non-null, then closes the stream.
	 */
	public void writeValue(JCContext ctx)
	throws JCException
	{
		JCValue streamAttr = new JCStreamValue(
				this.attributeName,
				5,
				0L,
				new JCTimestamp());
		JCValue[] attrs = new JCValue[1];
		attrs[0] = streamAttr;
		JClient.modifyEntry(ctx, attrs);
        
		NDSStreamAttributeInputStream.openStream(ctx, this.attributeName, 2);
		JClient.writeStream(ctx, 0L, 0L, new byte[1]);
		if (this.value != null)
			JClient.writeStream(ctx, 0L, this.value.length, this.value);
		JClient.closeStream(ctx);
	} // writeValue()
    
	/**
	 * Same pattern as readValue(ctx, dn): the duplicate context is freed even when writing throws.
	 */
	public void writeValue(JCContext ctx, String dn)
	throws JCException
	{
		JCContext ctxTmp = null;
		try
		{
			ctxTmp = ctx.duplicate();
			ctxTmp.nameToID(1, dn);
			writeValue(ctxTmp);
		}
		finally
		{
			if (ctxTmp != null)
				ctxTmp.free();
		}
	}

	public void encrypt(byte[] key)
	throws VRDException
	{
		this.value = DSEUtil.encrypt(this.value, key);
	}

	public void decrypt(byte[] key)
	throws VRDException
	{
		this.value = DSEUtil.decrypt(this.value, key);
	}
    
	public int hashCode()
	{
		int hash = 0;
		if (this.value != null)
			hash += DSEUtil.hashCode(this.value);
		return hash;
	} // hashCode()

	public int getSyntax()
	{
		return this.syntax;
	}
	
	public boolean equals(DSEAttributeValue v)
	{
		return (this.compareTo(v) == 0);
	}
	
	/**
	 * Orders by syntax tag first; when either side has no bytes the result is -1, otherwise
	 * DSEUtil.compareTo decides.
	 */
	public int compareTo(Object v)
	{
		if (!(v instanceof JCValue))
			return -1;
        
		int i = this.syntax - ((JCValue)v).syntax;
		if (i != 0)
			return i;
        
		DSEStream o = (DSEStream)v;
		if ((this.value == null) || (o.value == null))
			return -1;

		return DSEUtil.compareTo(this.value, o.value);	
	} // compareTo()
}
