/*
 * Holds a counter attribute value as an int, read with read_uint32 from the cached event stream
 * and written to XML as a counter element holding its decimal text. encrypt and decrypt leave it
 * unchanged, and equality, hash and ordering all use the counter number once the syntax tags
 * agree.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCCounterValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

// jclient classes used:
//     JCCounterValue
//     JCValue
public final class DSECounter extends JCCounterValue
	implements DSEAttributeValue
{
	protected DSECounter(String attributeName)
	{
		this.attributeName = attributeName;
		syntax = 22;
	}

	protected DSECounter(DxEventInputStream stream, 
		String attributeName) throws IOException
	{
		this.attributeName = attributeName;
		syntax = 22;
		
		setCounter(stream.read_uint32());
	}
	
	public DSECounter(JCCounterValue value)
	{
		super(value.attributeName, value.operation, value.flags, value.timestamp, value.getCounter());
	}

	public String getAttrName()
	{
		return attributeName;
	}
	
	///
	// DSEAttributeValue Interface Implementation
	///
	public void toXML(Element parent) throws DOMException
	{
		DSEUtil.createValueElement(parent, "counter", Integer.toString(getCounter()));
	}
	
	public boolean equals(Element value)
	{
		try
		{
			// The parsed number is compared as a whole; a non-numeric element gives false instead
			// of an error.
			return DSEUtil.validateNumber(value) == getCounter();
		}
		catch(VRDException e)
		{
			return false;
		}
	}
	
	public void fromXML(Element value) throws DOMException, VRDException
	{
		// The parsed number is cast to int, so a number beyond the int range does not survive this
		// step unchanged.
		setCounter((int)DSEUtil.validateNumber(value));
	}

	/**
	 * encrypt and decrypt both leave the counter unchanged.
	 */
	public void encrypt(byte[] key) throws VRDException
	{
	}
	
	public void decrypt(byte[] key) throws VRDException
	{
	}
	
	public int hashCode()
	{
		int hashCode = 0;
		// The hash is the counter itself, so 42 hashes to 42.
		hashCode += getCounter();
		return hashCode;
	}
	
	public int getSyntax()
	{
		return syntax;
	}

	public boolean equals(DSEAttributeValue value)
	{
		return compareTo(value) == 0;
	}

	public int compareTo( Object o )
	{
		if ( !(o instanceof JCValue) )
		{
			return -1;
		}
		int diff = syntax - ((JCValue)o).syntax;
		if ( diff != 0 )
		{
			return diff;
		}

		JCCounterValue val2 = (JCCounterValue) o;
		// With equal syntax, values order by counter difference, so 5 against 3 gives 2.
		return getCounter()-val2.getCounter();
	}
}
