/*
 * Holds a single case-ignore string attribute value and moves it between the cached event stream,
 * a string element in XML and the base string type. equals(Element) ignores case, and hashCode
 * matches that by hashing upper-cased text, while compareTo orders by syntax tag and then by exact
 * string text.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCCIstringValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

// jclient classes used:
//     JCCIstringValue
//     JCValue
public final class DSECaseIgnoreString extends JCCIstringValue
	implements DSEAttributeValue
{
	protected DSECaseIgnoreString(String attributeName)
	{
		this.attributeName = attributeName;
		syntax = 3;
	}

	protected DSECaseIgnoreString(DxEventInputStream stream, 
		String attributeName)  throws IOException
	{
		this.attributeName = attributeName;
		syntax = 3;

		setString(stream.readString());
	}
	
	public DSECaseIgnoreString(JCCIstringValue value)
	{
		// Copies attribute name, operation, flags, timestamp and string from an existing value.
		super(value.attributeName, value.operation, value.flags, value.timestamp, value.getString());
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
		DSEUtil.createValueElement(parent, "string", getString());
	}
	
	public boolean equals(Element value)
	{
		try
		{
			// Any validation failure counts as unequal rather than as an error.
			return DSEUtil.validateString(value).equalsIgnoreCase(getString());
		}
		catch (VRDException e)
		{
			return false;
		}
	}
	
	public void fromXML(Element value) throws DOMException, VRDException
	{
		setString(DSEUtil.validateString(value));
	}

	public void encrypt(byte[] key) throws VRDException
	{
		// Replaces the stored string with DSEUtil's encrypted form; decrypt applies
		// DSEUtil.decrypt the same way.
		setString(DSEUtil.encrypt(getString(), key));
	}
	
	public void decrypt(byte[] key) throws VRDException
	{
		setString(DSEUtil.decrypt(getString(), key));
	}
	
	public int hashCode()
	{
		int hashCode = 0;
		String string = getString();
		if (string != null)
		{
			// Upper-casing before hashing gives strings that differ only in case the same hash; a
			// null string hashes to 0.
			hashCode += string.toUpperCase().hashCode();
		}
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
		// Values of different syntax order by the difference of their tags, so this tag 3 against
		// tag 1 gives 2.
		int diff = syntax - ((JCValue)o).syntax;
		if ( diff != 0 )
		{
			return diff;
		}

		JCCIstringValue val2 = (JCCIstringValue) o;
		// The cast relies on an equal syntax tag meaning a JCCIstringValue, and the text
		// comparison here is case-sensitive.
		return getString().compareTo(val2.getString());
	}
}
