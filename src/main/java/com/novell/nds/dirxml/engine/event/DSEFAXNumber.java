/*
 * Holds a fax number attribute value: a telephone number, a bit count and a byte array of fax
 * parameters. The stream supplies them in that order. XML carries them either as faxNumber,
 * faxBitCount and faxParameters components, with the bytes in Base64, or as a plain string taken
 * as the number alone with a zero count and no bytes. equals(Element) and fromXML both try the
 * three-component form before the plain string. Only the telephone number is encrypted, and
 * hashCode and compareTo use all three parts.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCFaxnumberValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

// jclient classes used:
//     JCFaxnumberValue
//     JCValue
public final class DSEFAXNumber extends JCFaxnumberValue
	implements DSEAttributeValue
{
	/**
	 * Names accepted by validate3; the number, count and parameters are read through indices 0, 1
	 * and 2, in this order.
	 */
	private static final String[] strAllowed = new String[] {
		"faxNumber", "faxBitCount",
		"faxParameters" };
	
	protected DSEFAXNumber(String attributeName)
	{
		this.attributeName = attributeName;
		syntax = 11;
	}

	protected DSEFAXNumber(DxEventInputStream stream,
		String attributeName) throws IOException
	{
		this.attributeName = attributeName;
		syntax = 11;

		// read the telephone number, bit count, and fax parameters
		setTelephoneNumber(stream.readString());
		// The bit count comes after the number, followed by the parameter bytes as an octet
		// string.
		setBitCount(stream.readUTF8Length());
		setBitString(stream.readOctets());
	}	
	
	public DSEFAXNumber(JCFaxnumberValue value)
	{
		// Copies number, bit count and bit string along with attribute name, operation, flags and
		// timestamp.
		super(value.attributeName, value.operation, value.flags, value.timestamp, value.getTelephoneNumber(),
			value.getBitCount(), value.getBitString());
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
			"faxNumber", "faxBitCount",
			"faxParameters" };
		// The bit count goes out as decimal text and the parameter bytes as Base64 text, so each
		// fits in a string component.
		String [] values = new String[] {
			getTelephoneNumber(),
			Integer.toString(getBitCount()),
			new String(Base64OutputStream.encode(getBitString())) };
		DSEUtil.createAggregateValueElement(parent, names, values);
	}
	
	public boolean equals(Element value)
	{
		try
		{
			String[] strs = new String[3]; int[] indices=new int[3];
			// If the three-component form is rejected, a plain string matches only a value whose
			// bit count is zero, and it is compared with the number without regard to case.
			try {				
				DSEUtil.validate3(value, strAllowed, indices, strs);
			} catch(VRDException e) {	
				// If not aggregate it may be a string value
				return ((DSEUtil.validateString(value)).equalsIgnoreCase(getTelephoneNumber()) 
						&& (getBitCount() == 0));
			}
			// The aggregate matches only if the number and the Base64 text are exactly equal and
			// the count parses to the stored one; the parameters are compared as encoded text, not
			// as decoded bytes. Any exception, such as a bad count, yields false.
			return ( strs[indices[0]].equals(getTelephoneNumber()) &&
					 Integer.valueOf(strs[indices[1]]).intValue() == getBitCount() &&
					 strs[indices[2]].equals(new String(
								Base64OutputStream.encode(getBitString()))));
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
			String[] strs = new String[3]; int[] indices=new int[3];
			try {
				DSEUtil.validate3(value, strAllowed, indices, strs);
				setTelephoneNumber(strs[indices[0]]);
				setBitCount(Integer.valueOf(strs[indices[1]]).intValue());
				// The Base64 text is decoded back to the parameter bytes; a bad count or
				// undecodable text ends in the outer catch.
				setBitString(Base64InputStream.decode(strs[indices[2]]));
			} catch(VRDException e) {	
				// If not aggregate it may be a string value
				try {
					setTelephoneNumber(DSEUtil.validateString(value));
					// The plain form has no count or parameters, so they are reset to zero and an
					// empty array rather than kept from before.
					setBitCount(0);
					setBitString(new byte[0]);
				} catch(VRDException ex) {
					// Throw back the original in this case
					throw e;
				}				
			}
		}
		catch (Exception e)
		{
			// Every failure, including the rethrown VRDException, reaches the caller wrapped in a
			// new VRDException.
			throw new VRDException(e);
		}
	}

	public void encrypt(byte[] key) throws VRDException
	{
		// Only the telephone number is encrypted; the count and parameters stay as they are.
		setTelephoneNumber(DSEUtil.encrypt(getTelephoneNumber(), key));		
	}

	public void decrypt(byte[] key) throws VRDException
	{
		setTelephoneNumber(DSEUtil.decrypt(getTelephoneNumber(), key));		
	}
	
	public int hashCode()
	{
		int hashCode = 0;
		String telNum = getTelephoneNumber();
		if (telNum != null)
		{
			// The number is hashed without upper-casing, the bytes add DSEUtil.hashCode, and the
			// count is added last.
			hashCode += telNum.hashCode();
		}
		byte[] bitStr = getBitString();
		if (bitStr != null)
		{
			hashCode += DSEUtil.hashCode(bitStr);
		}
		return hashCode + getBitCount();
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
		int compare;
		JCFaxnumberValue val2 = (JCFaxnumberValue) o;
		// Orders by number text, then by the difference of the bit counts, then by the parameter
		// bytes through DSEUtil.compareTo, stopping at the first nonzero result.
		compare = getTelephoneNumber().compareTo(val2.getTelephoneNumber());
		if ( compare == 0 )
		{
			compare = getBitCount()-val2.getBitCount();
		}
		if ( compare == 0 )
		{
			compare = DSEUtil.compareTo(getBitString(), val2.getBitString());
		}
		return compare;
	}
}
