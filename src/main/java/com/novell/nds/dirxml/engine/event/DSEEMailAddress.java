/*
 * Holds an e-mail address attribute value made of a numeric type and an address string. The stream
 * supplies the type and then the address. XML carries them either as an aggregate with eMailType
 * and eMailAddr components or as a plain string, which is given type 3. equals(Element) and
 * fromXML both try the aggregate form first and fall back to the plain string. Only the address is
 * encrypted, and hashCode and compareTo combine address and type.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCEmailValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

// jclient classes used:
//     JCEmailValue
//     JCValue
public final class DSEEMailAddress extends JCEmailValue
	implements DSEAttributeValue
{
	/**
	 * Component names accepted by validate2; the code reads the type through indices[0] and the
	 * address through indices[1], in this order.
	 */
	private static final String[] strAllowed = new String[] {
		"eMailType", "eMailAddr" };
	
	protected DSEEMailAddress(String attributeName)
	{
		this.attributeName = attributeName;
		syntax = 14;
	}

	protected DSEEMailAddress(DxEventInputStream stream,
		String attributeName) throws IOException
	{
		this.attributeName = attributeName;
		syntax = 14;
		// Read the type and address fields
		setType(stream.read_uint32());
		setAddress(stream.readString());
	}
	
	public DSEEMailAddress(JCEmailValue value)
	{
		// Copies the address and type along with attribute name, operation, flags and timestamp.
		super(value.attributeName, value.operation, value.flags, value.timestamp, value.getAddress(), value.getType());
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
		String [] names = new String[] {
			"eMailType", "eMailAddr" };
		// The type is written as decimal text beside the address, in the same order as names.
		String [] values = new String[] {
			Integer.toString(getType()),
			getAddress()};
		DSEUtil.createAggregateValueElement(parent, names, values);
	}
	
	public boolean equals(Element value)
	{
		try
		{
			String[] strs = new String[2]; int[] indices=new int[2];
			try {				
				DSEUtil.validate2(value, strAllowed, indices, strs);
			} catch(VRDException e) {	
				// If not aggregate it may be a string value;
				// only the content is checked, with the type taken as 3
				return (getType() == 3 ) &&
				  getAddress().equals(DSEUtil.validateString(value));
			}
			// The type must parse to the stored number and the address must match exactly, case
			// included. A bad number or a missing component throws, and the outer catch turns that
			// into false.
			return ( Integer.valueOf(strs[indices[0]]).intValue() == getType() &&
					 strs[indices[1]].equals(getAddress()));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public void fromXML(Element value) throws DOMException, VRDException
	{
		try
		{
			String[] strs = new String[2]; int[] indices=new int[2];
			try {
				DSEUtil.validate2(value, strAllowed, indices, strs);
				// A non-numeric type raises NumberFormatException, which the outer catch wraps as
				// a VRDException.
				setType(Integer.valueOf(strs[indices[0]]).intValue());
				setAddress(strs[indices[1]]);
			} catch(VRDException e) {	
				// If not aggregate it may be a string value,
				// stored with type 3
				try {
					// If validation fails here, neither field has changed yet, because the address
					// is set only after validateString succeeds and type 3 after that.
					setAddress(DSEUtil.validateString(value));
					setType(3);
				} catch(VRDException ex) {
					// Throw back the original in this case
					throw e;
				}				
			}
		}
		catch (NumberFormatException e)
		{
			throw new VRDException(e);
		}
	}

	public void encrypt(byte[] key) throws VRDException
	{
			// Only the address is encrypted; the type is left as is.
			setAddress(DSEUtil.encrypt(getAddress(), key));		
	}

	public void decrypt(byte[] key) throws VRDException
	{
			setAddress(DSEUtil.decrypt(getAddress(), key));		
	}
	
	public int hashCode()
	{
		int hashCode = 0;
		String address = getAddress();
		if (address != null)
		{
			// The hash ignores the address's case and then adds the type, so type 3 adds 3.
			hashCode += address.toUpperCase().hashCode();
		}
		hashCode += getType();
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

		JCEmailValue val2 = (JCEmailValue) o;
		// Orders by address text first, case-sensitively, and only on a tie by the difference of
		// the types.
		int compare = getAddress().compareTo(val2.getAddress());
		if ( compare == 0 )
		{
			return getType()-val2.getType();
		}
		return compare;
	}
}
