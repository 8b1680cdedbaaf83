/*
 * Wraps a time-syntax attribute value stored as a number. It is read from a cached event as an
 * unsigned 32-bit field and written to XML as a decimal time element. Comparisons order first by
 * syntax tag and then by the numeric time.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCTimeValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSETime
	extends JCTimeValue
	implements DSEAttributeValue
{
	protected DSETime(String attrName)
	{
		super();
		this.attributeName = attrName;
		this.syntax = 24;
	}

	protected DSETime(DxEventInputStream e, String attrName)
	throws IOException
	{
		super();
		this.attributeName = attrName;
		this.syntax = 24;
		this.setTime(e.read_uint32());
	}

	public DSETime(JCTimeValue v)
	{
		super(v.attributeName,
			  v.operation,
			  v.flags,
			  v.timestamp,
			  v.getTime());
	}

	public String getAttrName()
	{
		return this.attributeName;
	}
    
	public void toXML(Element e)
	throws DOMException
	{
		DSEUtil.createValueElement(e, "time", Long.toString(this.getTime()));
	} // toXML()
    
	/**
	 * An element whose content fails number validation is reported as not equal rather than
	 * throwing.
	 */
	public boolean equals(Element v)
	{
		try { return (DSEUtil.validateNumber(v) == this.getTime()); }
		catch (VRDException x) { return false; }
	} // equals()
    
	public void fromXML(Element v)
	throws DOMException, VRDException
	{
		this.setTime(DSEUtil.validateNumber(v));
	} // fromXML()

	public void encrypt(byte[] key)
	throws VRDException
	{
		/* Nothing to encrypt */
	}

	public void decrypt(byte[] key)
	throws VRDException
	{
		/* Nothing to decrypt */
	}

	/**
	 * Casting the long time to int keeps only its low 32 bits.
	 */
	public int hashCode()
	{
		return (int) this.getTime();
	} // hashCode()

	public int getSyntax()
	{
		return this.syntax;
	}
	
	public boolean equals(DSEAttributeValue v)
	{
		return (this.compareTo(v) == 0);
	}
	
	public int compareTo(Object v)
	{
		if (!(v instanceof JCValue))
			return -1;
        
		int i = this.syntax - ((JCValue)v).syntax;
		if (i != 0)
			return i;
        
		JCTimeValue o = (JCTimeValue)v;
		// The long difference is reduced to -1, 0 or 1 rather than cast to int, so a large gap
		// cannot lose its sign.
		long result = this.getTime() - o.getTime();
        
		if (result < 0) return -1;
		if (result > 0) return 1;
		return 0;
	} // compareTo()
}
