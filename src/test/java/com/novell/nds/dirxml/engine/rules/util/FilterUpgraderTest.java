/*
 * Checks that FilterUpgrader merges a subscriber and a publisher channel filter into one document
 * that Filter can read. Each channel is written back in the older form and flattened to text for
 * comparison. v1Filter treats root's first child's children as classes and their children as
 * attributes, giving text such as "User: Surname Title;". A class with no attributes gives
 * "Class:;".
 */
package com.novell.nds.dirxml.engine.rules.util;

import static org.junit.Assert.assertEquals;

import com.novell.nds.dirxml.engine.rules.Filter;
import com.novell.xml.dom.DocumentFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FilterUpgraderTest {

    /** The channel's filter written back in the older form, as "class:attr attr;" text. */
    private static String v1Filter(Filter filter, int side) {
        Document doc = DocumentFactory.newDocument();
        Element root = doc.createElementNS(null, "root");
        doc.appendChild(root);
        filter.toV1FilterXML(root, side);
        StringBuffer sb = new StringBuffer();
        // Relies on toV1FilterXML appending a single element under root, with class elements
        // beneath it and attribute elements beneath each class.
        for (Node c = root.getFirstChild().getFirstChild(); c != null; c = c.getNextSibling()) {
            sb.append(((Element) c).getAttributeNS(null, "class-name")).append(':');
            for (Node a = c.getFirstChild(); a != null; a = a.getNextSibling()) {
                sb.append(' ').append(((Element) a).getAttributeNS(null, "attr-name"));
            }
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void channelFiltersBecomeOneDriverFilter() throws Exception {
        byte[] sub = ("<driver-filter><allow-class class-name='User'>"
            + "<allow-attr attr-name='Surname'/><allow-attr attr-name='Title'/></allow-class>"
            + "<allow-class class-name='Group'/></driver-filter>").getBytes("UTF-8");
        // The publisher names are lower case, while the expected text shows them as User and
        // Surname. Names shared with the subscriber side are therefore reported in the
        // subscriber's spelling.
        byte[] pub = ("<driver-filter><allow-class class-name='user'>"
            + "<allow-attr attr-name='surname'/><allow-attr attr-name='Telephone Number'/>"
            + "</allow-class></driver-filter>").getBytes("UTF-8");

        Document upgraded = new FilterUpgrader().upgradeFilters(sub, pub);
        Filter filter = new Filter(upgraded, null);

        // Group comes first even though the subscriber listed it second, and with no attributes it
        // gives "Group:;".
        assertEquals("Group:;User: Surname Title;", v1Filter(filter, Filter.SUB));
        assertEquals("User: Surname Telephone Number;", v1Filter(filter, Filter.PUB));
        // With null for both channels, the upgraded filter has no publisher classes, so the text
        // is empty.
        assertEquals("", v1Filter(new Filter(new FilterUpgrader().upgradeFilters(null, null), null),
            Filter.PUB));
    }
}
