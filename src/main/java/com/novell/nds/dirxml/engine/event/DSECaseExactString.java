/*
 * Wraps a JClient case-exact string value, read from the event cache as one string and written to
 * XML as a string element. Matching, hashing and ordering all compare the text case-sensitively,
 * so "Abc" and "abc" are different values.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCCEstringValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Helper class to wrap the JC case exact String value class.
 *
 */
final public class DSECaseExactString
    extends JCCEstringValue
    implements DSEAttributeValue
{
    protected DSECaseExactString(String attrName)
    {
        this.attributeName = attrName;
        this.syntax = 2;
	}

    protected DSECaseExactString(
        DxEventInputStream  in, 
        String              attrName) 
        throws IOException
    {
        this.attributeName = attrName;
        this.syntax = 2;

        // The whole payload is a single string, read right after the syntax byte and schema ID
        // that the factory has already consumed.
        this.setString(in.readString());
    }
    
    public DSECaseExactString(JCCEstringValue value)
    {
        super(value.attributeName,
              value.operation,
              value.flags,
              value.timestamp,
              value.getString());
    }

    public String getAttrName()
    {
        return this.attributeName;
    }

	// --------------- methods inherited from DSEAttributeValue ----------------------

	public void toXML(Element elem) throws DOMException
	{
		DSEUtil.createValueElement(elem, "string", getString());
	}

	public boolean equals(Element elem)
	{
		try
		{
			// Exact, case-sensitive match; a validation failure makes the element count as unequal
			// instead of throwing.
			return DSEUtil.validateString(elem).equals(getString());
		}
		catch (VRDException e)
		{
			return false;
		}
	}

	public void fromXML(Element elem) throws DOMException, VRDException 
	{
		setString(DSEUtil.validateString(elem));
	}

	public void encrypt(byte[] skeyCipher) throws VRDException
	{
		// Replaces the plain text with the encrypted string produced by DSEUtil; decrypt reverses
		// this in place.
		setString(DSEUtil.encrypt(getString(), skeyCipher));
	}

	public void decrypt(byte[] skeyCipher) throws VRDException
	{
		setString(DSEUtil.decrypt(getString(), skeyCipher));
	}
	
	// --------------- methods inherited from Object ----------------------

	public int hashCode() 
	{
		int hash = 0;

		String str = getString();
		// A null string hashes to 0.
		if ( str != null )
		{
			hash += str.hashCode();
		}

		return hash;
	}
    
    public int getSyntax()
    {
        return this.syntax;
    }
    
    public boolean equals(DSEAttributeValue compVal)
    {
        return (compareTo(compVal) == 0);
    }

	public int compareTo(Object o)
    {
        if (! (o instanceof JCValue))
        {
            return -1;
        }

        JCValue compVal = (JCValue)o;

        int comp = syntax - compVal.syntax;

        if (comp != 0)
        {
            return comp;
        }

		JCCEstringValue jcVal = (JCCEstringValue)o;

		// Lexicographic, case-sensitive order from String.compareTo, e.g. "B" sorts before "a".
		return getString().compareTo(jcVal.getString());
    }
}
