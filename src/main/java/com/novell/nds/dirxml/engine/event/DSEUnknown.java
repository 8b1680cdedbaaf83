/*
 * Holds an attribute value as raw bytes with syntax 0. The bytes come from an octet string in the
 * event stream, from a copied client-library value, or from an XML value element read through
 * DSEUtil.validateOctet. toXML writes the bytes back as a Base64 "octet" value. Ordering and
 * hashing are done byte by byte through DSEUtil.compareTo and DSEUtil.hashCode.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64OutputStream;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;
import java.util.Arrays;

import novell.jclient.JCUnknownValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSEUnknown extends JCUnknownValue implements
                                                                DSEAttributeValue
{
    protected DSEUnknown(String pAttributeName)
    {
        this.attributeName = pAttributeName;
        syntax = 0;
    }

    protected DSEUnknown(DxEventInputStream in, String pAttributeName)
            throws IOException
    {
        this.attributeName = pAttributeName;
        syntax = 0;

        // The whole value is the next octet string in the stream.
        setData(in.readOctets());
    }

    public DSEUnknown(JCUnknownValue un)
    {
        // Copies every field of the library value, using the data array exactly as getData returns
        // it.
        super(un.attributeName, un.operation, un.flags, un.timestamp, un
                .getData());
    }

    public String getAttrName()
    {
        return attributeName;
    }

    public void toXML(Element e) throws DOMException
    {
        // The bytes are written as Base64 text with type "octet". validateOctet decodes that type
        // back to the same bytes, so toXML followed by fromXML keeps the data.
        DSEUtil.createValueElement(e, "octet", new String(Base64OutputStream.encode(getData())));
    }

    public boolean equals(Element e)
    {
        boolean result = false;

        try
        {
            // validateOctet also accepts other types, and then the comparison is against the UTF-8
            // bytes of the text. A validation error yields false.
            byte[] data = DSEUtil.validateOctet(e);
            result = Arrays.equals(getData(), data);
        }
        catch (VRDException ex)
        {
            result = false;
        }
        return result;
    }

    public void fromXML(Element e) throws DOMException, VRDException
    {
        // A VRDException from validation propagates before setData, so on failure the current data
        // stays.
        byte[] data = DSEUtil.validateOctet(e);
        setData(data);
    }

    public void encrypt(byte[] key) throws VRDException
    {
        // The whole byte array goes through the byte[] overload, with no Base64 step, unlike the
        // DN in DSETypedName.
        setData(DSEUtil.encrypt(getData(), key));
    }

    public void decrypt(byte[] key) throws VRDException
    {
        setData(DSEUtil.decrypt(getData(), key));
    }

    public int hashCode()
    {
        int result = 0;
        byte[] tmp = getData();
        // Null data hashes to 0.
        if (tmp != null)
            result += DSEUtil.hashCode(tmp);
        return result;
    }

    /* -----------------------------------------------------------*
     *
     *                ---===< Interfaces >===---
     *
     * -----------------------------------------------------------*/

    public int getSyntax()
    {
        return syntax;
    }

    public boolean equals(DSEAttributeValue o)
    {
        return compareTo(o) == 0;
    }

    // Comparing this object with an Object
    public int compareTo(Object obj)
    {
        if (!(obj instanceof JCValue))
            return -1;

        // A difference in syntax is returned before the data is looked at.
        int tmp = this.syntax - ((JCValue) obj).syntax;

        // if not the same syntax then return (-)difference
        if (tmp != 0)
            return tmp;

        // cast Object to JCUnknownValue so we can access
        // data elements
        JCUnknownValue o = (JCUnknownValue) obj;
        // Byte-wise comparison; if this value's data is null, it sorts first.
        return DSEUtil.compareTo(getData(), o.getData());
    }

}
