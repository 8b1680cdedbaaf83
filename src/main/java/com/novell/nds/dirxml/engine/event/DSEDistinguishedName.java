/*
 * Holds a distinguished-name attribute value. From the cached event stream it reads an entry ID
 * and a streamed name, prefers the name looked up from the ID, and passes the result through
 * Driver.changeDNForm, as the copy constructor also does. fromXML stores the element text
 * unchanged. equals(Element) and hashCode ignore case, and compareTo orders by syntax tag and then
 * by exact name text.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCDistnameValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

// jclient classes used:
//     JCDistnameValue
//     JCValue
public final class DSEDistinguishedName extends JCDistnameValue
	implements DSEAttributeValue
{
	protected DSEDistinguishedName(String attributeName)
	{
		this.attributeName = attributeName;
		syntax = 1;
	}

	protected DSEDistinguishedName(DxEventInputStream stream, 
		String attributeName) throws IOException
	{
		this.attributeName = attributeName;
		syntax = 1;
		
		// convert the entryID to a name, keeping the streamed name if that fails
		long entryID = stream.readEntryID();
		// Both fields are read before the lookup, so the stream ends up past the value whichever
		// name is kept.
		String name = stream.readString();
		try
		{
			name = DDSIndirect.getLocalEntryName(entryID, 16);
		}
		catch (DSErr e)
		{
		}
		// Whichever name is kept, looked up or streamed, it goes through changeDNForm before it is
		// stored.
		setDistname(Driver.changeDNForm(name));
	}	
	
	public DSEDistinguishedName(JCDistnameValue value)
	{
		// The copied name is also passed through changeDNForm, as on the stream path but not in
		// fromXML.
		super(value.attributeName, value.operation, value.flags, value.timestamp, Driver.changeDNForm(value.getDistname()));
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
		// Writes the stored name as a dn element.
		DSEUtil.createValueElement(parent, "dn", getDistname());
	}
	
	public boolean equals(Element value)
	{
		try
		{
			// The comparison ignores case, and invalid content gives false.
			return DSEUtil.validateString(value).equalsIgnoreCase(getDistname());
		}
		catch (VRDException e)
		{
			return false;
		}
	}
	
	public void fromXML(Element value) throws DOMException, VRDException
	{
		// The XML text is stored as given, without changeDNForm.
		setDistname(DSEUtil.validateString(value));
	}
	
	public void encrypt(byte[] key) throws VRDException
	{
		setDistname(DSEUtil.encrypt(getDistname(), key));
	}
	
	public void decrypt(byte[] key) throws VRDException
	{
		setDistname(DSEUtil.decrypt(getDistname(), key));
	}
	
	public int hashCode()
	{
		int hashCode = 0;
		String distname = getDistname();
		if (distname != null)
		{
			// Upper-cased hashing matches the case-ignoring equals(Element); a null name hashes to
			// 0.
			hashCode += distname.toUpperCase().hashCode();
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

		int diff = syntax - ((JCValue)o).syntax;
		if ( diff != 0 )
		{
			return diff;
		}

		JCDistnameValue val2 = (JCDistnameValue) o;
		// Names compare case-sensitively here.
		return getDistname().compareTo(val2.getDistname());
	}
}
