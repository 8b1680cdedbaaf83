/*
 * Wraps a telephone-number attribute value held as a single string, converting it to and from a
 * teleNumber XML element and comparing it with other values. The XML check and hashCode ignore
 * case, while compareTo compares the strings exactly.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCTelnumberValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSETelephoneNumber
	extends JCTelnumberValue
	implements DSEAttributeValue
{
	protected DSETelephoneNumber(String attrName)
	{
		super();
		this.attributeName = attrName;
		this.syntax = 10;
	}

	/**
	 * The cached event holds the number as one string.
	 */
	protected DSETelephoneNumber(DxEventInputStream e, String attrName)
	throws IOException
	{
		super();
		this.attributeName = attrName;
		this.syntax = 10;
		this.setTelnumber(e.readString());
	}

	public DSETelephoneNumber(JCTelnumberValue v)
	{
		super(v.attributeName,
			  v.operation,
			  v.flags,
			  v.timestamp,
			  v.getTelnumber());
	}

	public String getAttrName()
	{
		return this.attributeName;
	}
    
	public void toXML(Element e)
	throws DOMException
	{
		DSEUtil.createValueElement(e, "teleNumber", this.getTelnumber());
	} // toXML()
    
	public boolean equals(Element v)
	{
		try { return DSEUtil.validateString(v).equalsIgnoreCase(this.getTelnumber()); }
		catch (VRDException x) { return false; }
	} // equals()
    
	public void fromXML(Element v)
	throws DOMException, VRDException
	{
		this.setTelnumber(DSEUtil.validateString(v));
	} // fromXML()

	/**
	 * Encrypt and decrypt replace the stored number with the string DSEUtil returns.
	 */
	public void encrypt(byte[] key)
	throws VRDException
	{
		this.setTelnumber(DSEUtil.encrypt(this.getTelnumber(), key));
	}

	public void decrypt(byte[] key)
	throws VRDException
	{
		this.setTelnumber(DSEUtil.decrypt(this.getTelnumber(), key));
	}

	/**
	 * Upper-casing before hashing matches the case-insensitive test in equals(Element); a null
	 * number hashes to 0.
	 */
	public int hashCode()
	{
		int hash = 0;
		String tmp = this.getTelnumber();
		if (tmp != null)
			hash += tmp.toUpperCase().hashCode();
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
	 * Once the syntax tags match, the argument is read as a telephone number and its string is
	 * compared case-sensitively.
	 */
	public int compareTo(Object v)
	{
		if (!(v instanceof JCValue))
			return -1;
        
		int i = this.syntax - ((JCValue)v).syntax;
		if (i != 0)
			return i;
        
		JCTelnumberValue o = (JCTelnumberValue)v;
		return this.getTelnumber().compareTo(o.getTelnumber());
	} // compareTo()
}
