/*
 * Holds a multi-valued case-ignore list attribute value and converts it between the cached event
 * stream, XML and the base list type. The array from getStrings is read as ending at its first
 * null slot, so toXML, equals(Element), encrypt and decrypt all count strings that way before
 * working on them. The stream constructor and fromXML fill the list through addString, starting
 * from ten null slots. toXML writes one string component per entry, and fromXML reads the
 * components back in order. compareTo orders first by syntax tag and then string by string, and
 * equals(DSEAttributeValue) is compareTo returning zero.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;
import com.novell.xsl.util.Util;

import java.io.IOException;

import novell.jclient.JCCIlistValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// jclient classes used:
//     JCCIlistValue
//     JCValue
public final class DSECaseIgnoreList extends JCCIlistValue
	implements DSEAttributeValue
{
	protected DSECaseIgnoreList(String attributeName)
	{
		this.attributeName = attributeName;
		syntax = 6;
	}

	protected DSECaseIgnoreList(DxEventInputStream stream, 
		String attributeName) throws IOException
	{
		this.attributeName = attributeName;
		syntax = 6;
		
		// The stream gives the entry count first and then that many strings; a count of zero reads
		// no strings.
		int numEntries = stream.readUTF8Length();

		// if there are entries, add them

		if (numEntries != 0)
		{	
			for (int i=0; i<numEntries; i++)
				addString ( stream.readString() );
		}
		else
		{
			// Ten null slots stand for an empty list, because every counting loop in this class
			// stops at or skips nulls and so sees zero strings.
			setStrings(new String[10]);	// empty list
		}
	}
	
	public DSECaseIgnoreList(JCCIlistValue value)
	{
		// Copies attribute name, operation, flags, timestamp and strings from an existing list
		// value.
		super(value.attributeName, value.operation, value.flags, value.timestamp, value.getStrings());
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
		String[] strings = getStrings();
		int nstrings = strings == null ? 0 : strings.length;
		for (int i = 0; i < nstrings; i++)
		{
			if (strings[i] == null)
			{
				// Setting the bound to i ends the loop, so nstrings becomes the count before the
				// first null; for slots a, b, null it is 2, and any later slots are ignored.
				nstrings = i;
			}
		}

		String[] names = new String[nstrings];
		String[] values = new String[nstrings];
		for (int i = 0; i < nstrings; i++)
		{
			// Each entry becomes one component named string, in list order.
			names[i] = "string";
			values[i] = strings[i];
		}

		DSEUtil.createAggregateValueElement(parent, names, values);
	}
	
	public boolean equals(Element value)
	{
		try
		{
			// Collects every component element below value, at any depth, that has no namespace.
			NodeList children = value.getElementsByTagNameNS(null, "component");
			String[] strings = getStrings();
			int nStrings = strings == null ? 0 : strings.length;
			for (int i = 0; i < nStrings; i++)
			{
				if ( strings[i] == null)
				{
					nStrings = i;
				}
			}
			
			int nChildren = children.getLength();
			// The counts must match before any text is compared, so an extra or missing component
			// gives false.
			if ( nChildren != nStrings )
			{
				return false;
			}
			for (int i = 0; i < nChildren; i++)
			{
				Element childElement = (Element)children.item(i);
				if (childElement != null)
				{
					String name = childElement.getAttributeNS(null, "name");
					// A component named anything but string raises error 9000, which the catch
					// below turns into false.
					if (name != null && !name.equals("string"))
							throw new VRDException(9000,
								new Object[] {childElement.getNodeName(), "name", name, "string"});

					String childString = Util.getXSLStringValue(childElement);
					// Components are matched by position and exact text, so the same strings in
					// another order are unequal.
					if ( !childString.equals( strings[i] ) )
						return false;
				}
			}
			return true;
		}
		catch (VRDException e)
		{
			return false;
		}
	}
	
	public void fromXML(Element value) throws DOMException, VRDException
	{
		NodeList children = value.getElementsByTagNameNS(null, "component");
		// Resets to ten null slots so earlier strings do not survive; each component's text is
		// then passed to addString in document order.
		setStrings(new String[10]);
		for ( int i = 0; i < children.getLength(); i++ )
		{
			Element child = (Element)children.item(i);
			String name = child.getAttributeNS(null, "name");
			// A wrongly named component stops the load with error 9000, and the strings added
			// before it stay in place.
			if ( name != null && !name.equals("string"))
			{
				throw new VRDException(9000,
					new Object [] { child.getNodeName(), "name", name, "string" });
			}
			String childString = Util.getXSLStringValue(child);
			addString(childString);
		}
	}

	public void encrypt(byte[] key) throws VRDException
	{
		String[] strings = getStrings();
		int nStrings = strings == null ? 0 : strings.length;
		for (int i = 0; i < nStrings; i++)
		{
			if ( strings[i] == null)
			{
				nStrings = i;
			}
		}

		// Only the strings before the first null are encrypted, and the result array is exactly
		// that long, with no trailing null slots.
		String[] encryptedStrings = new String[nStrings];
		
		for (int i = 0; i < nStrings; i++)
			encryptedStrings[i] = DSEUtil.encrypt(strings[i], key);
			
		setStrings( encryptedStrings );
		return;
	}
	
	public void decrypt(byte[] key) throws VRDException
	{
		String[] strings = getStrings();
		int nStrings = strings == null ? 0 : strings.length;
		for (int i = 0; i < nStrings; i++)
		{
			if ( strings[i] == null)
			{
				nStrings = i;
			}
		}

		// Uses the same trimming and order as encrypt.
		String[] decryptedStrings = new String[nStrings];
		
		for (int i = 0; i < nStrings; i++)
			decryptedStrings[i] = DSEUtil.decrypt(strings[i], key);
			
		setStrings( decryptedStrings );
		return;
	}
	
	public int hashCode()
	{
		int hashCode = 0;
		String[] strings = getStrings();
		if ( strings == null )
		{
			return hashCode;
		}
		// Sums the upper-cased hashes of the strings before the first null; a sum ignores order,
		// so a, b and b, a hash alike.
		for (int i = 0; i < strings.length; i++)
		{
			if (strings[i] != null)
			{
				hashCode += strings[i].toUpperCase().hashCode();
			}
			else
			{
				break;
			}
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
		// Anything that is not a JCValue sorts before this value.
		if ( !(o instanceof JCValue) )
		{
			return -1;
		}
		int diff = syntax - ((JCValue)o).syntax;
		if ( diff != 0 )
		{
			return diff;
		}

		JCCIlistValue val2 = (JCCIlistValue) o;
		String[] strings1 = getStrings();
		String[] strings2 = val2.getStrings();
		// A missing array sorts after a present one; when both are missing, this side returns 1.
		if ( strings1 == null )
		{
			return 1;
		}
		if ( strings2 == null )
		{
			return -1;
		}
		int nStrings1 = 0;
		int nStrings2 = 0;
		// These counts include every non-null slot, not only the slots before the first null.
		for ( int j = 0; j < strings1.length; j++ )
		{
			if ( strings1[j] != null )
			{
				nStrings1++;
			}
		}
		for ( int j = 0; j < strings2.length; j++ )
		{
			if ( strings2[j] != null )
			{
				nStrings2++;
			}
		}
		// Strings are compared pairwise by index with case-sensitive String.compareTo, skipping an
		// index where either side is null. When the prefixes are equal the shorter list sorts
		// first, so 2 strings against 3 gives -1.
		for ( int i = 0; i < nStrings1 && i < nStrings2; i++ )
		{
			if ( strings1[i] == null || strings2[i] == null )
			{
				continue;
			}
			int compare = strings1[i].compareTo(strings2[i]);
			if ( compare != 0 )
			{
				return compare;
			}
		}
		
		return nStrings1 - nStrings2;
	}
}
