/*
 * Represents a directory attribute value made of a DN, a level and an interval. It can be built
 * from the event input stream, from a client-library typed-name value, or from an XML value
 * element, and toXML writes it back as a structured value with three components. fromXML and
 * equals(Element) both rely on DSEUtil.validate3 to check the component names against strAllowed
 * in any order. encrypt and decrypt change only the DN. compareTo orders values by syntax, then
 * DN, then level, then interval, and equals(DSEAttributeValue) is true only when compareTo returns
 * zero.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.IOException;

import novell.jclient.JCTypednameValue;
import novell.jclient.JCValue;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

public final class DSETypedName extends JCTypednameValue implements
                                                                    DSEAttributeValue
{
    /**
     * Slot order for the components is dn, level, interval; validate3 fills an order array so that
     * order[i] is the document position of the component named strAllowed[i].
     */
    private static final String[] strAllowed =
    {
        "dn",
        "level",
        "interval"
    };

    protected DSETypedName(String pAttributeName)
    {
        this.attributeName = pAttributeName;
        // The syntax is the first key compared in compareTo, so a value of any other syntax never
        // compares equal to this one.
        syntax = 25;
    }

    protected DSETypedName(DxEventInputStream in, String pAttributeName)
            throws IOException
    {
        this.attributeName = pAttributeName;
        syntax = 25;

        // These four reads must stay in this order, because each one consumes the next field of
        // the stream: entry ID, DN text, level, interval.
        long dnID = in.readEntryID();
        String dn = in.readString();
        setLevel(in.read_uint32());
        setInterval(in.read_uint32());
        try
        {
            // When the entry ID resolves, the name returned for form 16 replaces the DN text read
            // from the stream.
            dn = DDSIndirect.getLocalEntryName(dnID, 16);
        }
        catch (DSErr e)
        {
            // The entry ID could not be resolved; keep the DN read
            // from the stream.
        }
        // Whichever DN is kept goes through Driver.changeDNForm before it is stored, the same as
        // in the copy constructor.
        setEntryDN(Driver.changeDNForm(dn));
    }

    public DSETypedName(JCTypednameValue tnv)
    {
        // Operation, flags, timestamp, level and interval are passed through unchanged; only the
        // DN is converted with changeDNForm.
        super(tnv.attributeName,
              tnv.operation,
              tnv.flags,
              tnv.timestamp,
              Driver.changeDNForm(tnv.getEntryDN()),
              tnv.getLevel(),
              tnv.getInterval());
    }

    public String getAttrName()
    {
        return attributeName;
    }

    public void toXML(Element e) throws DOMException
    {
        // The names are written in the same order as strAllowed, so fromXML can read this output
        // back.
        String[] names =
        {
            "dn",
            "level",
            "interval"
        };
        String[] values = new String[3];

        values[0] = getEntryDN();
        values[1] = Integer.toString(getLevel());
        values[2] = Integer.toString(getInterval());

        // For example, DN "a.b", level 3 and interval 10 append a structured value with components
        // dn "a.b", level "3" and interval "10" to e.
        DSEUtil.createAggregateValueElement(e, names, values);
    }

    public boolean equals(Element e)
    {
        boolean result = false;

        try
        {
            String[] tmp = new String[3];
            int[] order = new int[3];
            // validate3 throws if the type is another non-empty type, if there are not exactly
            // three components, or if their names are not dn, level and interval.
            DSEUtil.validate3(e, strAllowed, order, tmp);
            // Values are looked up through order, so components given as interval, dn, level still
            // match. A non-numeric level, or any exception from validation, is caught and yields
            // false.
            result = tmp[order[0]].equals(getEntryDN())
                    && Integer.valueOf(tmp[order[1]]).intValue() == getLevel()
                    && Integer.valueOf(tmp[order[2]]).intValue() == getInterval();
        }
        catch (Exception ex)
        {
            result = false;
        }
        return result;
    }

    public void fromXML(Element e) throws DOMException, VRDException
    {
        try
        {
            String[] tmp = new String[3];
            int[] order = new int[3];
            // A VRDException from validate3 propagates unchanged; only a NumberFormatException
            // from level or interval is wrapped at the catch below.
            DSEUtil.validate3(e, strAllowed, order, tmp);
            // The setters run one after another, so if the level text fails to parse, the new DN
            // has already been stored.
            setEntryDN(tmp[order[0]]);
            setLevel(Integer.valueOf(tmp[order[1]]).intValue());
            setInterval(Integer.valueOf(tmp[order[2]]).intValue());
        }
        catch (NumberFormatException ex)
        {
            throw new VRDException(ex);
        }
    }

    public void encrypt(byte[] key) throws VRDException
    {
        // DSEUtil.encrypt(String, ...) returns Base64 text, so the entry DN holds that text until
        // decrypt runs; level and interval are left as they are.
        setEntryDN(DSEUtil.encrypt(getEntryDN(), key));
    }

    public void decrypt(byte[] key) throws VRDException
    {
        setEntryDN(DSEUtil.decrypt(getEntryDN(), key));
    }

    public int hashCode()
    {
        int result = 0;
        // A null DN adds 0. Level and interval are added to the upper-cased DN hash, so level 3
        // with interval 10 adds 13.
        String tmp = getEntryDN();
        if (tmp != null)
            result += tmp.toUpperCase().hashCode();
        return result += getLevel() + getInterval();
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

        // If the syntaxes differ, their difference is returned at once; for example, 25 against 0
        // gives 25.
        int tmp = this.syntax - ((JCValue) obj).syntax;

        // if not the same syntax then return (-)difference
        if (tmp != 0)
            return tmp;

        // cast Object to JCTypednameValue so we can access
        // typed names elements (entryDN, Level, Interval)
        JCTypednameValue o = (JCTypednameValue) obj;

        // compare string entry DNs
        tmp = this.getEntryDN().compareTo(o.getEntryDN());
        // The DN comparison is the case-sensitive String.compareTo. Level and interval are checked
        // by subtraction only while everything compared so far is equal.
        if (tmp == 0)
        {
            // if entry DNs are equal compare levels
            tmp = this.getLevel() - o.getLevel();
        }
        if (tmp == 0)
        {
            // if levels are equal compare intervals
            tmp = this.getInterval() - o.getInterval();
        }
        // The result is zero only when syntax, DN, level and interval all match.
        return tmp;
    }

}
