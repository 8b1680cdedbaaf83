/*
 * Holds an object class name attribute value. From the cached event stream the class arrives as a
 * schema ID that is resolved to a local name; if the lookup fails, the name is Unknown and a
 * warning is logged. From XML it arrives as plain string text. equals(Element) and hashCode ignore
 * case, while compareTo orders by syntax tag and then by exact class name text.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCClassnameValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

// jclient classes used:
//     JCClassnameValue
//     JCValue
public final class DSEClassName extends JCClassnameValue
	implements DSEAttributeValue
{
	protected DSEClassName(String attributeName)
	{
		this.attributeName = attributeName;
		syntax = 20;
	}

	protected DSEClassName(DxEventInputStream stream, 
		String attributeName) throws IOException
	{
		this.attributeName = attributeName;
		syntax = 20;
		
		//
		// convert schema id to local name
		//
		long schemaID = stream.readSchemaID();
		String className;
		try
		{
			// The schema ID has already been read in full, so only the name lookup can fail here.
			className = DDSIndirect.getLocalSchemaName(schemaID);
		}
		catch (DSErr e)
		{
			// A failed lookup still yields a usable value: the name becomes Unknown, and warning
			// 8022 logs the ID narrowed to int.
			className = "Unknown";
			StatusLog.logWarning( 8022, 
								new Integer((int)schemaID));
		}	

		setClassname(className);
	}	
	
	public DSEClassName(JCClassnameValue value)
	{
		// Copies attribute name, operation, flags, timestamp and class name from an existing
		// value.
		super(value.attributeName, value.operation, value.flags, value.timestamp, value.getClassname());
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
		DSEUtil.createValueElement(parent, "string", getClassname());
	}
	
	public boolean equals(Element value)
	{
		try
		{
			// A validation failure yields false; otherwise the names compare without regard to
			// case.
			return DSEUtil.validateString(value).equalsIgnoreCase(getClassname());
		}
		catch (VRDException e)
		{
			return false;
		}
	}
	
	public void fromXML(Element value) throws DOMException, VRDException
	{
		// Stores the element's text as given, with no schema lookup on this path.
		setClassname(DSEUtil.validateString(value));
	}

	public void encrypt(byte[] key) throws VRDException
	{
		setClassname(DSEUtil.encrypt(getClassname(), key));
	}

	public void decrypt(byte[] key) throws VRDException
	{
		setClassname(DSEUtil.decrypt(getClassname(), key));
	}

	public int hashCode()
	{
		int hashCode = 0;
		String classname = getClassname();
		if (classname != null)
		{
			// Upper-cased hashing puts names that differ only in case in the same bucket; a null
			// name hashes to 0.
			hashCode += classname.toUpperCase().hashCode();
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
		// Different syntax tags order by their difference before any cast is made.
		int diff = syntax - ((JCValue)o).syntax;
		if ( diff != 0 )
		{
			return diff;
		}

		JCClassnameValue val2 = (JCClassnameValue) o;
		// Class names compare case-sensitively here.
		return getClassname().compareTo(val2.getClassname());
	}
}
