/*
 * Builds the DSEAttributeValue subclass that matches a syntax number, from four sources: a cached
 * event stream, a bare syntax and attribute name, an existing JClient value, or an XML element.
 * Every builder switches over the same syntax numbers 0 through 27, so a new syntax needs a case
 * in each switch and in getTypeName. The XML path first finds the attribute name on an ancestor
 * element. It then resolves the syntax from the schema cache or the pseudo-attribute table, builds
 * an empty value through the syntax-and-name builder and fills it from the element. getTypeName
 * maps a syntax number to a type label.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.NdsConstants;
import com.novell.nds.dirxml.engine.SchemaCache;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.cache.CorruptCacheException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCAclValue;
import novell.jclient.JCAttributeDef;
import novell.jclient.JCBacklinkValue;
import novell.jclient.JCBooleanValue;
import novell.jclient.JCCEstringValue;
import novell.jclient.JCCIlistValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCCounterValue;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEmailValue;
import novell.jclient.JCException;
import novell.jclient.JCFaxnumberValue;
import novell.jclient.JCHoldValue;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCIntervalValue;
import novell.jclient.JCNUstringValue;
import novell.jclient.JCNetaddressValue;
import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCPRstringValue;
import novell.jclient.JCPathValue;
import novell.jclient.JCPostaladdressValue;
import novell.jclient.JCReplicapointerValue;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTelnumberValue;
import novell.jclient.JCTimeValue;
import novell.jclient.JCTimestampValue;
import novell.jclient.JCTypednameValue;
import novell.jclient.JCUnknownValue;
import novell.jclient.JCValue;

import org.w3c.dom.Element;

public final class DSEAttributeValueFactory 
{
    /**
     * Reads one value from a cached event stream. The syntax byte comes first and the schema ID
     * second, and both must be consumed in this order before the chosen subclass constructor reads
     * the rest of the value from the same stream.
     */
    public static DSEAttributeValue createValue(DxEventInputStream in) 
        throws IOException
    {
        // Read in the syntax
        byte syntax = in.read_uint8();

        // Read in the schema ID
        long schemaID = in.readSchemaID();
        
        String attrName;
        try
        {
            // Resolves the schema ID to the local attribute name. If the lookup throws DSErr, the
            // value is still read under the name "Unknown", so its bytes are consumed rather than
            // the read being abandoned.
            attrName = DDSIndirect.getLocalSchemaName(schemaID);
        }
        catch (DSErr err)
        {
            attrName = "Unknown";
            
            // The warning carries the schema ID cast to int, so IDs above Integer.MAX_VALUE appear
            // as negative numbers.
            StatusLog.logWarning(8022,
                    new Integer((int)schemaID));
        }

        // Each case hands the stream to the subclass constructor, which reads that syntax's own
        // payload. The cases are not in numeric order (3 comes before 2), so check the number
        // rather than the position when editing.
        switch (syntax)
        {
            case 1:
                return new DSEDistinguishedName(in, attrName);

            case 3:
                return new DSECaseIgnoreString(in, attrName);

            case 2:
                return new DSECaseExactString(in, attrName);

            case 4:
                return new DSEPrintableString(in, attrName);

            case 5:
                return new DSENumericString(in, attrName);

            case 6:
                return new DSECaseIgnoreList(in, attrName);

            case 7:
                return new DSEBoolean(in, attrName);

            case 8:
                return new DSEInteger(in, attrName);

            case 9:
                return new DSEOctetString(in, attrName);

            case 10:
                return new DSETelephoneNumber(in, attrName);

            case 11:
                return new DSEFAXNumber(in, attrName);

            case 12:
                return new DSENetAddress(in, attrName);

            case 13:
                return new DSEOctetList(in, attrName);

            case 14:
                return new DSEEMailAddress(in, attrName);

            case 15:
                return new DSEPath(in, attrName);

            case 16:
                return new DSEReplicaPointer(in, attrName);

            case 17:
                return new DSEObjectACL(in, attrName);

            case 18:
                return new DSEPostalAddress(in, attrName);

            case 19:
                return new DSETimestamp(in, attrName);

            case 20:
                return new DSEClassName(in, attrName);

            case 21:
                return new DSEStream(in, attrName);

            case 22:
                return new DSECounter(in, attrName);

            case 23:
                return new DSEBackLink(in, attrName);

            case 24:
                return new DSETime(in, attrName);

            case 25:
                return new DSETypedName(in, attrName);

            case 26:
                return new DSEHold(in, attrName);

            case 27:
                return new DSEInterval(in, attrName);

            case 0:
                return new DSEUnknown(in, attrName);

            default:
                // Any syntax outside 0..27 means the rest of the stream cannot be interpreted, so
                // reading stops with CorruptCacheException carrying the syntax number.
                throw new CorruptCacheException("Unknown syntax specified is: " +
                                                Integer.toString(syntax));
        }
    }

    /**
     * Creates an empty value of the given syntax with only its attribute name and syntax set;
     * createValue(String, Element) uses this before calling fromXML. Unsupported numbers raise
     * VRDException 9002 with the number as text rather than CorruptCacheException.
     */
    public static DSEAttributeValue createValue(
        int     syntax, 
        String  attrName) 
        throws VRDException
    {
        switch (syntax)
        {
            case 1:
                return new DSEDistinguishedName(attrName);

            case 3:
                return new DSECaseIgnoreString(attrName);

            case 2:
                return new DSECaseExactString(attrName);

            case 4:
                return new DSEPrintableString(attrName);

            case 5:
                return new DSENumericString(attrName);

            case 6:
                return new DSECaseIgnoreList(attrName);

            case 7:
                return new DSEBoolean(attrName);

            case 8:
                return new DSEInteger(attrName);

            case 9:
                return new DSEOctetString(attrName);

            case 10:
                return new DSETelephoneNumber(attrName);

            case 11:
                return new DSEFAXNumber(attrName);

            case 12:
                return new DSENetAddress(attrName);

            case 13:
                return new DSEOctetList(attrName);

            case 14:
                return new DSEEMailAddress(attrName);

            case 15:
                return new DSEPath(attrName);

            case 16:
                return new DSEReplicaPointer(attrName);

            case 17:
                return new DSEObjectACL(attrName);

            case 18:
                return new DSEPostalAddress(attrName);

            case 19:
                return new DSETimestamp(attrName);

            case 20:
                return new DSEClassName(attrName);

            case 21:
                return new DSEStream(attrName);

            case 22:
                return new DSECounter(attrName);

            case 23:
                return new DSEBackLink(attrName);

            case 24:
                return new DSETime(attrName);

            case 25:
                return new DSETypedName(attrName);

            case 26:
                return new DSEHold(attrName);

            case 27:
                return new DSEInterval(attrName);

            case 0:
                return new DSEUnknown(attrName);

            default:
                // Any other syntax is not supported
                throw new VRDException(9002,
                                       Integer.toString(syntax));
        }
    }

    /**
     * Wraps an existing JClient value in the matching DSE subclass by copy-constructing it. Each
     * case casts value to the JClient class paired with its syntax, so value.syntax must agree
     * with the object's actual class.
     */
    public static DSEAttributeValue createValue(JCValue value) 
        throws VRDException
    {
        switch (value.syntax)
        {
            case 1:
                return new DSEDistinguishedName((JCDistnameValue)value);

            case 3:
                return new DSECaseIgnoreString((JCCIstringValue)value);

            case 2:
                return new DSECaseExactString((JCCEstringValue)value);

            case 4:
                return new DSEPrintableString((JCPRstringValue)value);

            case 5:
                return new DSENumericString((JCNUstringValue)value);

            case 6:
                return new DSECaseIgnoreList((JCCIlistValue)value);

            case 7:
                return new DSEBoolean((JCBooleanValue)value);

            case 8:
                return new DSEInteger((JCIntegerValue)value);

            case 9:
                return new DSEOctetString((JCOctetstringValue)value);

            case 10:
                return new DSETelephoneNumber((JCTelnumberValue)value);

            case 11:
                return new DSEFAXNumber((JCFaxnumberValue)value);

            case 12:
                return new DSENetAddress((JCNetaddressValue)value);

            case 13:
                return new DSEOctetList((JCOctetlistValue)value);

            case 14:
                return new DSEEMailAddress((JCEmailValue)value);

            case 15:
                return new DSEPath((JCPathValue)value);

            case 16:
                return new DSEReplicaPointer((JCReplicapointerValue)value);

            case 17:
                return new DSEObjectACL((JCAclValue)value);

            case 18:
                return new DSEPostalAddress((JCPostaladdressValue)value);

            case 19:
                return new DSETimestamp((JCTimestampValue)value);

            case 20:
                return new DSEClassName((JCClassnameValue)value);

            case 21:
                return new DSEStream((JCStreamValue)value);

            case 22:
                return new DSECounter((JCCounterValue)value);

            case 23:
                return new DSEBackLink((JCBacklinkValue)value);

            case 24:
                return new DSETime((JCTimeValue)value);

            case 25:
                return new DSETypedName((JCTypednameValue)value);

            case 26:
                return new DSEHold((JCHoldValue)value);

            case 27:
                return new DSEInterval((JCIntervalValue)value);

            case 0:
                return new DSEUnknown((JCUnknownValue)value);

            default:
                // Any other syntax is not supported
                throw new VRDException(9002,
                                       Integer.toString(value.syntax));
        }
    }

    /**
     * Finds the attribute name for a value element by searching its ancestors for an element
     * carrying an attr-name attribute, then delegates to the name-and-element builder.
     */
    public static DSEAttributeValue createValue(Element elem) 
        throws VRDException
    {
        Element attrInfo = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(
            elem, "*", "*", null, "attr-name");

        // Without an ancestor naming the attribute the syntax cannot be looked up, so VRDException
        // 9040 reports the element's node name together with the missing attribute name.
        if (attrInfo == null)
        {
            throw new VRDException(9040,
                                   elem.getNodeName(), 
                                   "attr-name");
        }

        String attrName = attrInfo.getAttributeNS(null, 
                                                  "attr-name");

        return createValue(attrName, elem);
    }

    // Lookup syntax for an attribute and create an appropriate object 
    // for it.  If tag is 'value' then initialize it with the value.
    public static DSEAttributeValue createValue(String attrName, Element elem) 
        throws VRDException
    {
        // A schema hit gives the syntax directly; a miss falls back to the pseudo-attribute table.
        JCAttributeDef  attrDef = SchemaCache.getAttributeDef(attrName);

        int syntax;

        if (attrDef == null)
        {
            syntax = NdsConstants.getPseudoAttrSyntax(attrName);

            // Zero from the pseudo-attribute lookup is taken as not found, so a name missing from
            // both tables fails with a JCException carrying -603, wrapped in VRDException. As a
            // result this path never yields DSEUnknown, whose syntax is also 0.
            if (syntax == 0)
            {
                JCException e = new JCException(
                    "getAttributeDef(" + attrName + ")",
                    -603);
                throw new VRDException(e);
            }
        }
        else
        {
            syntax = attrDef.getSyntax();
        }

        DSEAttributeValue value = createValue(syntax, attrName);

        // Only an element tagged exactly "value" fills the new object through fromXML; for any
        // other tag the caller gets an empty value holding just the name and syntax.
        if (elem.getTagName().equals("value"))
        {
            value.fromXML(elem);
        }
        
        return value;
    }

    /**
     * Maps a syntax number to a type label. The four string syntaxes 2 to 5 all give "string", 9
     * and 21 both give "octet", and composite syntaxes share "structured" with the default, so an
     * unlisted number such as 99 also yields "structured".
     */
    public static String getTypeName(int syntax) 
    {
        switch (syntax)
        {
        // Special Syntaxes
        case 1:            return "dn";
        case 20:           return "className";

        // Primitive Types
        case 3:            return "string";
        case 2:            return "string";
        case 4:            return "string";
        case 5:            return "string";

        case 7:            return "state";
        case 8:            return "int";
        case 22:           return "counter";
        case 10:           return "teleNumber";
        case 24:           return "time";
        case 27:           return "interval";
        case 21:           return "octet";
        case 9:            return "octet";

        // Composite Types
        case 16:           return "structured";
        case 13:           return "structured";
        case 11:           return "structured";
        case 14:           return "structured";
        case 12:           return "structured";
        case 15:           return "structured";
        case 19:           return "structured";
        case 26:           return "structured";
        case 25:           return "structured";
        case 23:           return "structured";
        case 18:           return "structured";
        case 17:           return "structured";
        // Removing any of these composite cases would not change the result, since the default
        // returns the same label.
        case 6:            return "structured";

        default:           return "structured";
        }
    }
}
