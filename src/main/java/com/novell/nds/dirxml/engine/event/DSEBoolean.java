/*
 * Wraps a JClient boolean value, which the event cache stores as a 32-bit integer and XML holds as
 * a state element. XML text counts as false only for false, no, f or n in any letter case, for 0,
 * or for an empty string. Everything else is true, so "YES" and "00" both give true.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCBooleanValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Helper class to wrap the JC Boolean value class.
 *
 */
public final class DSEBoolean 
    extends JCBooleanValue
    implements DSEAttributeValue
{
    protected DSEBoolean(String attrName)
    {
        this.attributeName = attrName;
        this.syntax = 7;
    }

    protected DSEBoolean(
        DxEventInputStream  in, 
        String              attrName) 
        throws IOException
    {
        this.attributeName = attrName;
        this.syntax = 7;

        // Any non-zero word is true, e.g. 2 reads as true.
        this.setState(in.read_uint32() != 0);
    }

    public DSEBoolean(JCBooleanValue value)
    {
        super(value.attributeName,
              value.operation,
              value.flags,
              value.timestamp,
              value.getState());
    }

    public String getAttrName()
    {
        return this.attributeName;
    }

	// --------------- methods inherited from DSEAttributeValue ----------------------

	public void toXML(Element elem) throws DOMException
	{
		DSEUtil.createValueElement(elem, "state", getState() ? "true" : "false");
	}

	public boolean equals(Element elem)
	{
		try
		{
			String strValue = DSEUtil.validateString(elem);

			// Uses the same false-word test as fromXML, so an element matches exactly when it
			// would set the same state; a VRDException from validation counts as not equal.
			boolean boolVal = !( strValue.equalsIgnoreCase("false")
						|| strValue.equalsIgnoreCase("no")
						|| strValue.equalsIgnoreCase("f")
						|| strValue.equalsIgnoreCase("n")
						|| strValue.equals("0")
						|| strValue.length() == 0 );

			return getState() == boolVal;
		}
		catch (VRDException e)
		{
			return false;
		}
	}

	public void fromXML(Element elem) throws DOMException, VRDException 
	{
		String strValue = DSEUtil.validateString(elem);

		boolean boolVal = !( strValue.equalsIgnoreCase("false")
					|| strValue.equalsIgnoreCase("no")
					|| strValue.equalsIgnoreCase("f")
					|| strValue.equalsIgnoreCase("n")
					|| strValue.equals("0")
					|| strValue.length() == 0 );

		setState(boolVal);
	}

	public void encrypt(byte[] skeyCipher) throws VRDException
	{
		// nothing to do for this class
	}

	public void decrypt(byte[] skeyCipher) throws VRDException
	{
		// nothing to do for this class
	}
	
	// --------------- methods inherited from Object ----------------------

	public int hashCode() 
	{
		// Hash is 1 for true and 0 for false, in line with compareTo.
		return getState() ? 1 : 0;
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

		JCBooleanValue jcVal = (JCBooleanValue)o;

		// Gives -1, 0 or 1, with false ordered before true.
		return (getState() ? 1 : 0) - (jcVal.getState() ? 1 : 0);
    }
}
