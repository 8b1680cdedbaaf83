/*
 * Wraps a JClient back-link value, which pairs a server DN with a numeric remote ID, so it can be
 * read from the event cache, converted to and from XML, compared and encrypted. Stream and JClient
 * construction both pass the server name through Driver.changeDNForm before storing it. XML
 * reading and writing use the two fields serverDn and remoteId.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCBacklinkValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Helper class to wrap the JClient BackLink value class.
 *
 */
public final class DSEBackLink 
    extends JCBacklinkValue
    implements DSEAttributeValue
{
    /**
     * Field names accepted in XML; equals(Element) and fromXML size their value arrays from this
     * list.
     */
    private static final String[] strAllowed = 
    {
        "serverDn",
        "remoteId"
    };

    protected DSEBackLink(String attrName)
    {
        this.attributeName = attrName;
        this.syntax = 23;
    }

    protected DSEBackLink(
        DxEventInputStream  in, 
        String              attrName) 
        throws IOException
    {
        this.attributeName = attrName;
        this.syntax = 23;

        // The stream holds the owner entry ID, the server name and the remote ID in that order, so
        // these reads must not be reordered.
        long attrOwner = in.readEntryID();
        String dsServerName = in.readString();
        setRemoteID(in.readEntryID());
        
        try
        {
            // Prefers the name the local lookup gives for the owner entry; if the lookup throws
            // DSErr, the name read from the stream is kept.
            dsServerName = DDSIndirect.getLocalEntryName(attrOwner,
                                                        16);
        }
        catch (DSErr err)
        {
            // OK, we never knew the name so grab what we have
        }
        
        dsServerName = Driver.changeDNForm(dsServerName);
        setServerDN(dsServerName);
    }

    public DSEBackLink(JCBacklinkValue value)
    {
        super(value.attributeName,
              value.operation,
              value.flags,
              value.timestamp,
              value.getRemoteID(),
              Driver.changeDNForm(value.getServerDN()));
    }

    public String getAttrName()
    {
        return this.attributeName;
    }

	// --------------- methods inherited from DSEAttributeValue ----------------------

	public void toXML(Element elem) throws DOMException
	{
		DSEUtil.createAggregateValueElement(
            elem,
            new String[] 
            {
                "serverDn",
                "remoteId"
            },
            new String[] 
            {
                getServerDN(),
                Long.toString(getRemoteID())
            });
	}

	public boolean equals(Element elem)
	{
		try
		{
			String[] strValues = new String[strAllowed.length];
			int[] indices = new int[2];

			// The serverDn value is read through indices[0] and remoteId through indices[1]. Any
			// exception, such as a missing field or a non-numeric remote ID, makes the element
			// count as unequal.
			DSEUtil.validate2(elem, strAllowed, indices, strValues);

			return strValues[indices[0]].equals(getServerDN())
				&& Long.valueOf(strValues[indices[1]]).longValue() == getRemoteID();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public void fromXML(Element elem) throws DOMException, VRDException
	{
		try
		{
			String[] strValues = new String[strAllowed.length];
			int[] indices = new int[2];

			DSEUtil.validate2(elem, strAllowed, indices, strValues);

			setServerDN(strValues[indices[0]]);
			// A non-numeric remoteId surfaces as VRDException wrapping the NumberFormatException,
			// and by then serverDn has already been set.
			setRemoteID(Long.valueOf(strValues[indices[1]]).longValue());
		}
		catch (NumberFormatException e)
		{
			throw new VRDException(e);
		}
	}

	public void encrypt(byte[] skeyCipher) throws VRDException
	{
		// Only the server DN is encrypted; the numeric remote ID is left as it is.
		setServerDN(DSEUtil.encrypt(getServerDN(), skeyCipher));
	}

	public void decrypt(byte[] skeyCipher) throws VRDException
	{
		setServerDN(DSEUtil.decrypt(getServerDN(), skeyCipher));
	}
	
	// --------------- methods inherited from Object ----------------------

	public int hashCode() 
	{
		int hash = 0;

		String ds = getServerDN();
		if (ds != null) 
		{
			// Upper-cases the server DN before hashing it and then adds the remote ID truncated to
			// int.
			hash += ds.toUpperCase().hashCode();
		}

		return hash + (int) getRemoteID();
	}
    
    public int getSyntax()
    {
        return this.syntax;
    }
    
    public boolean equals(DSEAttributeValue compVal)
    {
        return (compareTo(compVal) == 0);
    }

	/**
	 * Anything that is not a JCValue returns -1. Values of a different syntax order by the
	 * difference of syntax numbers, e.g. 23 against 7 gives 16.
	 */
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

		JCBacklinkValue jcVal = (JCBacklinkValue)o;

		comp = getServerDN().compareTo(jcVal.getServerDN());
		if (comp == 0)
		{
			// Reduces the long difference to -1, 0 or 1 so it fits the int result; e.g. remote IDs
			// 5 and 9 give -4 and thus -1.
			long diff = getRemoteID() - jcVal.getRemoteID();
			if (diff < 0)
				comp = -1;
			else if (diff > 0)
				comp = 1;
			else
				comp = 0;
		}

		return comp;
    }
}
