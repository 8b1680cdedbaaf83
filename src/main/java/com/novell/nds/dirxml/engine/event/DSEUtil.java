/*
 * Static helpers shared by the DSE value classes. They read and check XML value elements:
 * structured values with two or three named components, octet values, strings and numbers. They
 * also build value elements, place parsed XML attribute data under a value, and wrap the native
 * byte routines used by encrypt and decrypt. Check failures become a VRDException: code 9000 for a
 * wrong type or wrong component names, and 9001 for a wrong component count. Where possible, the
 * error names the nearest ancestor that carries an attr-name attribute. The byte-array hashCode
 * and compareTo support the value comparisons in DSEUnknown.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.io.Base64InputStream;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.util.Base64Codec;
import com.novell.xsl.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class DSEUtil
{
    /**
     * allowed gives the names in slot order, and allowedPtrs and componentValues need at least two
     * entries. On return, componentValues[allowedPtrs[i]] is the text of the component named
     * allowed[i].
     */
    public static void validate2(Element e, String[] allowed, int[] allowedPtrs, String[] componentValues)
            throws VRDException
    {
        String t = e.getAttributeNS(null, "type");
        // A missing or empty type attribute passes; only a different non-empty type is rejected.
        checkValueType(e, "structured", t);

        // getElementsByTagNameNS searches all descendants, not just children, so components nested
        // deeper also count.
        NodeList list = e.getElementsByTagNameNS(null, "component");
        if (list.getLength() == 2)
        {
            String[] names = new String[2];
            names[0] = ((Element) list.item(0))
                    .getAttributeNS(null, "name");
            names[1] = ((Element) list.item(1))
                    .getAttributeNS(null, "name");
            checkValueComponents2(e, allowed, names, allowedPtrs);
            // Values are stored in document order, not slot order, so callers must index them
            // through allowedPtrs.
            componentValues[0] = Util.getXSLStringValue(list.item(0));
            componentValues[1] = Util.getXSLStringValue(list.item(1));
        }
        else
        {
            // The count error carries the element name, the expected count and the found count;
            // for example, three components where two are expected gives 2 and 3.
            Element ancEL = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(e, "*", "*", null,
                    "attr-name");
            String elementName = (ancEL != null) ? ancEL.getNodeName() : e.getNodeName();
            throw new VRDException(9001, new Object[]
            {
                elementName,
                new Integer(2),
                new Integer(list.getLength())
            });
        }
    }

    /**
     * Same contract as validate2, but for exactly three components; DSETypedName depends on it for
     * dn, level and interval.
     */
    public static void validate3(Element e, String[] allowed, int[] allowedPtrs, String[] componentValues)
            throws VRDException
    {
        String t = e.getAttributeNS(null, "type");
        checkValueType(e, "structured", t);

        NodeList list = e.getElementsByTagNameNS(null, "component");
        if (list.getLength() == 3)
        {
            String[] names = new String[3];
            names[0] = ((Element) list.item(0))
                    .getAttributeNS(null, "name");
            names[1] = ((Element) list.item(1))
                    .getAttributeNS(null, "name");
            names[2] = ((Element) list.item(2))
                    .getAttributeNS(null, "name");
            // Throws code 9000 unless the three names are some ordering of allowed.
            checkValueComponents3(e, allowed, names, allowedPtrs);
            componentValues[0] = Util.getXSLStringValue(list.item(0));
            componentValues[1] = Util.getXSLStringValue(list.item(1));
            componentValues[2] = Util.getXSLStringValue(list.item(2));
        }
        else
        {

          Element ancEL = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(e, "*", "*", null,
                  "attr-name");
          String elementName = (ancEL != null) ? ancEL.getNodeName() : e.getNodeName();
          throw new VRDException(9001, new Object[]
          {
              elementName,
              new Integer(3),
              new Integer(list.getLength())
          });
        }

    }

    /**
     * Rejects any component descendants with code 9001 (expected 0), then turns the element text
     * into bytes according to its type attribute.
     */
    public static byte[] validateOctet(Element e) throws VRDException
    {
        // for value to validate we need to ensure there are no components
        // under the specified node. If there are, then throw VRDException.
        NodeList list = e.getElementsByTagNameNS(null, "component");
        String t = e.getAttributeNS(null, "type");
        byte[] data = null;

        if (list.getLength() > 0)
        {
            Element ancEL = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(e, "*", "*", null,
                    "attr-name");
            String elementName = (ancEL != null) ? ancEL.getNodeName() : e.getNodeName();
            throw new VRDException(9001, new Object[]
            {
                elementName,
                new Integer(0),
                new Integer(list.getLength())
            });
        }

        String tmp = Util.getXSLStringValue(e);
        // For type "octet" the text must be Base64; a decode error becomes a VRDException.
        if (t.equals("octet"))
        {
            try
            {
                data = Base64InputStream.decode(tmp);
            }
            catch (IOException ex)
            {
                throw new VRDException(ex);
            }
        }
        else if (t.length() != 0)
        {
            // Any other non-empty type uses the text's UTF-8 bytes, falling back to the "UTF8"
            // charset name and then to the platform default.
            try
            {
                data = tmp.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                try
                {
                    data = tmp.getBytes("UTF8");
                }
                catch (UnsupportedEncodingException ex0)
                {
                    data = tmp.getBytes();
                }
            }
        }
        else
        {
            // With no type, Base64 decoding is tried first, so text that happens to be valid
            // Base64 is decoded. Only if decoding throws is the text taken as UTF-8 bytes.
            try
            {
                data = Base64InputStream.decode(tmp);
            }
            catch (IOException ex)
            {
                try
                {
                    data = tmp.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException ex0)
                {
                    try
                    {
                        data = tmp.getBytes("UTF8");
                    }
                    catch (UnsupportedEncodingException ex1)
                    {
                        data = tmp.getBytes();
                    }
                }
            }
        }
        return data;
    }

    /**
     * Applies the same component check as validateOctet. Octet values are Base64-decoded and read
     * as UTF-8 text; every other type, including none, returns the element text unchanged.
     */
    public static String validateString(Element e) throws VRDException
    {
        String result = null;

        // for value to validate we need to ensure there are no components
        // under the specified node. If there are, then throw VRDException.
        NodeList list = e.getElementsByTagNameNS(null, "component");
        String t = e.getAttributeNS(null, "type");

        if (list.getLength() > 0)
        {
            Element ancEL = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(e, "*", "*", null,
                    "attr-name");
            String elementName = (ancEL != null) ? ancEL.getNodeName() : e.getNodeName();
            throw new VRDException(9001, new Object[]
            {
                elementName,
                new Integer(0),
                new Integer(list.getLength())
            });
        }

        String tmp = Util.getXSLStringValue(e);
        if (t.equals("octet"))
        {
            try
            {
                byte[] data = Base64InputStream.decode(tmp);
                try
                {
                    // Any failure here falls back to the "UTF8" name and then to the platform
                    // default charset; only a Base64 error escapes as a VRDException.
                    result = new String(data, "UTF-8");
                }
                catch (Exception ex)
                {
                    try
                    {
                        result = new String(data, "UTF8");
                    }
                    catch (UnsupportedEncodingException ex0)
                    {
                        result = new String(data);
                    }
                }
            }
            catch (IOException ex)
            {
                throw new VRDException(ex);
            }
        }
        else
        {
            result = tmp;
        }
        return result;
    }

    public static long validateNumber(Element e) throws VRDException
    {
        long result = 0;
        // The string rules run first, so an octet value whose decoded text is digits also parses.
        // For example, "42" gives 42, and "4x" gives a VRDException wrapping
        // NumberFormatException.
        String tmp = validateString(e);
        try
        {
            result = Long.parseLong(tmp);
        }
        catch (NumberFormatException ex)
        {
            throw new VRDException(ex);
        }
        return result;
    }

    public static void checkValueType(Element e, String type, String t)
            throws VRDException
    {
        // A null or empty found type always passes.
        if (t != null && !t.equals("") && !t.equals(type))
        {
            Element ancElement = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(e, "*", "*",
                    null, "attr-name");
            // attrName is "" when no ancestor carries attr-name. The error arguments are the
            // element name, the attribute name, the found type and the expected type.
            String attrName = (ancElement == null) ? "" : ancElement.getAttributeNS(null,
                    "attr-name");
            throw new VRDException(9000, new Object[]
            {
                e.getNodeName(),
                attrName,
                t,
                type
            });
        }
    }

    public static void checkValueComponents2(Element e, String[] allowed, String[] names, int[] allowedPtrs)
            throws VRDException
    {
        // Every slot starts at -1, and any slot still -1 after matching triggers the error.
        for (int i = 0; i < allowedPtrs.length; i++)
        {
            allowedPtrs[i] = -1;
        }

        // Only two orders can match: (0,1) and swapped (1,0). For example, names {level, dn}
        // against allowed {dn, level} give allowedPtrs {1,0}.
        if (names[0].equals(allowed[0]))
        {
            allowedPtrs[0] = 0;
            if (names[1].equals(allowed[1]))
            {
                allowedPtrs[1] = 1;
            }
        }
        else if (names[1].equals(allowed[0]))
        {
            allowedPtrs[0] = 1;
            if (names[0].equals(allowed[1]))
            {
                allowedPtrs[1] = 0;
            }
        }

        // The error lists the found names and the allowed names, each joined by spaces.
        if (allowedPtrs[0] == -1 || allowedPtrs[1] == -1)
        {

          throw new VRDException(9000, new Object[]
          {
              e.getNodeName(),
              "name",
              names[0] + " " + names[1],
              allowed[0] + " " + allowed[1]
          });
        }
    }

    /**
     * Finds the position of allowed[0] first, then searches the remaining two positions for
     * allowed[1] and the last one for allowed[2], which covers all six orders. For example, names
     * {interval, dn, level} give {1,2,0}, while a duplicate such as {dn, dn, level} leaves slot 2
     * at -1 and fails.
     */
    public static void checkValueComponents3(Element e, String[] allowed, String[] names, int[] allowedPtrs)
            throws VRDException
    {

        for (int i = 0; i < allowedPtrs.length; i++)
        {
            allowedPtrs[i] = -1;
        }

        if (names[0].equals(allowed[0]))
        {
            allowedPtrs[0] = 0;
            if (names[1].equals(allowed[1]))
            {
                allowedPtrs[1] = 1;
                if (names[2].equals(allowed[2]))
                {
                    allowedPtrs[2] = 2;
                }
            }
            else if (names[2].equals(allowed[1]))
            {
                allowedPtrs[1] = 2;
                if (names[1].equals(allowed[2]))
                {
                    allowedPtrs[2] = 1;
                }
            }
        }
        else if (names[1].equals(allowed[0]))
        {
            allowedPtrs[0] = 1;
            if (names[0].equals(allowed[1]))
            {
                allowedPtrs[1] = 0;
                if (names[2].equals(allowed[2]))
                {
                    allowedPtrs[2] = 2;
                }
            }
            else if (names[2].equals(allowed[1]))
            {
                allowedPtrs[1] = 2;
                if (names[0].equals(allowed[2]))
                {
                    allowedPtrs[2] = 0;
                }
            }
        }
        else if (names[2].equals(allowed[0]))
        {
            allowedPtrs[0] = 2;
            if (names[0].equals(allowed[1]))
            {
                allowedPtrs[1] = 0;
                if (names[1].equals(allowed[2]))
                {
                    allowedPtrs[2] = 1;
                }
            }
            else if (names[1].equals(allowed[1]))
            {
                allowedPtrs[1] = 1;
                if (names[0].equals(allowed[2]))
                {
                    allowedPtrs[2] = 0;
                }
            }
        }

        if (allowedPtrs[0] == -1 || allowedPtrs[1] == -1 || allowedPtrs[2] == -1)
        {
          throw new VRDException(9000, new Object[]
          {
              e.getNodeName(),
              "name",
              names[0] + " " + names[1] + " " + names[2],
              allowed[0] + " " + allowed[1] + " " + allowed[2]
          });
        }

    }

    /**
     * Appends a value element with the given type attribute and text content as the last child of
     * e.
     */
    public static void createValueElement(Element e, String type, String data)
    {
        Document doc = e.getOwnerDocument();
        Element v = doc.createElementNS(null, "value");
        v.setAttributeNS(null, "type", type);
        e.appendChild(v);
        v.appendChild(doc.createTextNode(data));
    }

    /**
     * Names and values are paired by index, so values needs at least names.length entries.
     */
    public static void createAggregateValueElement(Element e, String[] names,
                                                   String[] values)
    {
        Document doc = e.getOwnerDocument();
        Element v = doc.createElementNS(null, "value");
        v.setAttributeNS(null, "type", "structured");
        e.appendChild(v);

        for (int i = 0; i < names.length; i++)
        {
            Element c = doc.createElementNS(null, "component");
            c.setAttributeNS(null, "name", names[i]);
            v.appendChild(c);
            c.appendChild(doc.createTextNode(values[i]));
        }
    }

    /**
     * Parses pData as an XML document; parse errors throw a DOMExceptionImpl naming the attribute.
     * A document with no root element appends nothing.
     */
    public static void asXML(byte[] pData, Element parent, String pAttrName)
            throws DOMException 
    {
        XMLParser xmlParser = XMLParserFactory.newParser();
        Document doc = xmlParser.parse(new ByteArrayInputStream(pData));
        if (xmlParser.anyErrors())
            throw new DOMExceptionImpl("NDS attribute '" + pAttrName + "' treated as XML failed to parse:\n"
                                       + xmlParser.getErrorMsgString());
        if (doc.getDocumentElement() != null)
        {
            Document ndoc = parent.getOwnerDocument();
            // DOM does not allow appending a node owned by another document, so the root is cloned
            // into the parent's document first.
            Element root = (Element) XdsUtil.cloneSubtree(ndoc, doc
                    .getDocumentElement());
            Element v = ndoc.createElementNS(null, "value");
            v.setAttributeNS(null, "type", "xml");
            parent.appendChild(v);
            v.appendChild(root);
        }
    }

    static native byte[] s3(byte[] oldValue) throws DSErr, VRDException;
    
    /**
     * Passes the bytes to s1 and wraps any DSErr in a VRDException.
     */
    static byte[] encrypt(byte[] pValue, byte[] pKey) throws VRDException
    {
        byte[] value = null;
        try 
        {
            value = s1(pValue, pKey);
        }
        catch (DSErr ex)
        {
            throw new VRDException(ex); 
        }
        return value;
    }
    static byte[] decrypt(byte[] pValue, byte[] pKey) throws VRDException
    {
        byte[] value = null;
        try
        {
            // Passes the bytes to s2 and wraps any DSErr in a VRDException.
            value = s2(pValue, pKey);
        }
        catch (DSErr ex)
        {
            throw new VRDException(ex); 
        }
            
        return value;
    }
    
    static String encrypt(String pValue, byte[] pKey) throws VRDException
    {
      // Null and empty strings are replaced with marker strings before the transform, so decrypt
      // can restore null and "" as distinct results.
      String tmp = pValue;
      if (tmp == null)
      {
        tmp = _NULL_STRING;
      }
      else if (tmp.length() == 0)
      {
        tmp = _EMPTY_STRING;
      }
      char[] expand = tmp.toCharArray();
      byte[] src = new byte[expand.length*2];

      // Each char is split low byte first; for example, 'A' (0x0041) becomes the bytes 0x41, 0x00.
      for (int i=0,k=0;i < expand.length;i++,k+=2)
      {
        src[k] = (byte)(expand[i] & 0x00FF);
        src[k+1] = (byte)((expand[i] >> 8) & 0x00FF);
      }
        byte[] newValue = null;
        try 
        {
            newValue = s1(src, pKey);
        }
        catch (DSErr ex)
        {
            throw new VRDException(ex); 
        }
      // The result is returned as Base64 text, which decrypt(String, ...) expects.
      char[] encoded = Base64Codec.encode(newValue);
      return new String(encoded);
    }

    static String decrypt(String pValue, byte[] pKey) throws VRDException
    {
      try
      {
        // A Base64 decode failure throws IOException, which is wrapped in a VRDException by the
        // outer catch.
        byte[] src = Base64Codec.decode(pValue);
        byte[] newValue = null;
        try
        {
            newValue = s2(src, pKey);
        }
        catch(DSErr ex)
        {
            throw new VRDException(ex);
        }
        // Rebuilds each char from a low and high byte pair; integer division drops a trailing odd
        // byte.
        char[] expand = new char[newValue.length/2];
        for (int i=0,k=0;i < expand.length;i++,k+=2)
        {
          expand[i] = (char)((newValue[k] & 0xFF) | (newValue[k+1] << 8));
        }
        String tmp = new String(expand);
        // The two marker strings map back to null and "", reversing encrypt.
        if (tmp.equals(_NULL_STRING)) 
        {
          tmp = null;
        }
        else if (tmp.equals(_EMPTY_STRING)) 
        {
          tmp = "";
        }
        return tmp;
      }
      catch (IOException ex)
      {
        throw new VRDException(ex);
      }
    }

        // JNI methods
    private native static byte[] s1(byte[] pValue, byte[] pKey) 
            throws DSErr, VRDException;
    private native static byte[] s2(byte[] pValue, byte[] pKey) 
            throws DSErr, VRDException;
                
    private static String _NULL_STRING = "<//<null>\\\\>";
    private static String _EMPTY_STRING = "<//<empty>\\\\>";

    /**
     * Uses the String.hashCode formula over signed bytes; for example, {1,2} gives 31*1+2 = 33,
     * and an empty array gives 0. Callers check for null first.
     */
    public static int hashCode(byte[] source)
    {
        // use the same hash code implementation used by String.hashCode()
        int h = 0;
        int off = 0;
        int len = source.length;

        for (int i = 0; i < len; i++) {
            h = 31 * h + source[off++];
        }
        return h;
    }

    /**
     * Two null arrays give -1, because source is checked first.
     */
    public static int compareTo(byte[] source, byte[] target)
    {
        // If source is null then return -1 because any
        // any byte array (not null) is greater than null.
        if (source == null)
            return -1;
        // If target is null then source is greater
        if (target == null)
            return 1;

        // check to see if source and target are identical
        if (Arrays.equals(source, target))
            return 0;

        // search through both arrays so long as the
        // index is within the bounds of the arrays
        for (int i = 0; i < source.length && i < target.length; i++)
        {
            // return the difference of the first differing bytes
            if (source[i] == target[i])
                continue;
            // Bytes are signed, so 0x80 (-128) sorts before 0x01; for example, {1,5} against {1,7}
            // gives -2. If one array is a prefix of the other, the shorter sorts first: {1,2}
            // against {1,2,3} gives -1.
            return source[i] - target[i];
        }
        // comparison loop made it all the way though
        // source and target. So compare array lengths.
        return source.length - target.length;
    }
}
