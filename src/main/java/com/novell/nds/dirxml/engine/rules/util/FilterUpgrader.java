package com.novell.nds.dirxml.engine.rules.util;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.dom.DocumentFactory;

import java.util.ArrayList;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Upgrades the older per-channel filters into one driver filter.
 * <p>
 * An older filter, kept on the subscriber and the publisher object, lists what passes on its
 * channel:
 * <pre>
 *   &lt;driver-filter&gt;
 *     &lt;allow-class class-name="User"&gt;
 *       &lt;allow-attr attr-name="Surname"/&gt;
 *     &lt;/allow-class&gt;
 *   &lt;/driver-filter&gt;
 * </pre>
 * The driver filter names each class and attribute once, with its mode on each channel: "sync"
 * where the channel's filter allows it, "ignore" where it does not.
 * <pre>
 *   &lt;filter&gt;
 *     &lt;filter-class class-name="User" subscriber="sync" publisher="ignore"&gt;
 *       &lt;filter-attr attr-name="Surname" subscriber="sync" publisher="ignore"/&gt;
 *     &lt;/filter-class&gt;
 *   &lt;/filter&gt;
 * </pre>
 * Names are compared without regard to case, as the driver filter does.
 */
public class FilterUpgrader
{
    private static final int SUB = 0;
    private static final int PUB = 1;

    private static final String[] SIDE_NAMES = { "subscriber", "publisher" };

    public FilterUpgrader()
    {
    }

    /**
     * Builds the driver filter from the older filters.
     *
     * @param subscriberFilter the subscriber's filter document, or null if it has none
     * @param publisherFilter the publisher's filter document, or null if it has none
     * @return a document whose root is the driver filter
     * @throws Exception a filter is not a well formed document or has no driver-filter element
     */
    public Document upgradeFilters(byte[] subscriberFilter, byte[] publisherFilter)
        throws Exception
    {
        // classes in first-seen order, looked up by name ignoring case
        ArrayList classList = new ArrayList();
        TreeMap classMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        // Index 0 is the subscriber and 1 the publisher, matching SUB, PUB and SIDE_NAMES.
        byte[][] filters = new byte[][] { subscriberFilter, publisherFilter };
        for (int side = SUB; side <= PUB; side++) {
            // A missing or empty filter sets no allowed flags, so that channel gets "ignore" for
            // every class and attribute.
            if (filters[side] == null || filters[side].length == 0) {
                continue;
            }
            Element driverFilter = getDriverFilter(filters[side]);
            for (Node c = driverFilter.getFirstChild(); c != null; c = c.getNextSibling()) {
                // Text, comments and elements other than allow-class in no namespace are skipped.
                if (!isElement(c, "allow-class")) {
                    continue;
                }
                Element allowClass = (Element) c;
                // An allow-class without class-name aborts the whole upgrade, not just that class.
                String className = getRequiredAttr(allowClass, "class-name");
                // A class listed on both channels, or twice on one, maps to one item that keeps
                // the first spelling seen, e.g. "user" then "User" gives one item named "user".
                ClassItem classItem = (ClassItem) classMap.get(className);
                if (classItem == null) {
                    classItem = new ClassItem(className);
                    classMap.put(className, classItem);
                    classList.add(classItem);
                }
                classItem.allowed[side] = true;

                for (Node a = allowClass.getFirstChild(); a != null; a = a.getNextSibling()) {
                    if (!isElement(a, "allow-attr")) {
                        continue;
                    }
                    String attrName = getRequiredAttr((Element) a, "attr-name");
                    AttrItem attrItem = (AttrItem) classItem.attrMap.get(attrName);
                    if (attrItem == null) {
                        attrItem = new AttrItem(attrName);
                        classItem.attrMap.put(attrName, attrItem);
                        classItem.attrList.add(attrItem);
                    }
                    // Example: the subscriber lists Surname under User and the publisher lists
                    // User alone; User gets sync on both channels, Surname gets subscriber sync
                    // and publisher ignore.
                    attrItem.allowed[side] = true;
                }
            }
        }

        Document doc = DocumentFactory.newDocument();
        Element filter = doc.createElementNS(null, "filter");
        doc.appendChild(filter);
        // Output follows first-seen order: subscriber classes first, then classes only the
        // publisher lists.
        for (int i = 0; i < classList.size(); i++) {
            ClassItem classItem = (ClassItem) classList.get(i);
            Element filterClass = doc.createElementNS(null, "filter-class");
            filter.appendChild(filterClass);
            filterClass.setAttributeNS(null, "class-name", classItem.name);
            setModes(filterClass, classItem.allowed);
            for (int j = 0; j < classItem.attrList.size(); j++) {
                AttrItem attrItem = (AttrItem) classItem.attrList.get(j);
                Element filterAttr = doc.createElementNS(null, "filter-attr");
                filterClass.appendChild(filterAttr);
                filterAttr.setAttributeNS(null, "attr-name", attrItem.name);
                setModes(filterAttr, attrItem.allowed);
            }
        }
        return doc;
    }

    /**
     * Parses an older filter and returns its driver-filter element (the root or the first one
     * below it).
     */
    private static Element getDriverFilter(byte[] filterBytes)
        throws Exception
    {
        XmlDocument xmlDoc = new XmlDocument(filterBytes);
        Document doc = xmlDoc.getDocumentNS();
        if (doc == null) {
            // A parse failure yields a null document; the parser's message becomes the exception
            // text.
            throw new Exception(xmlDoc.getParserErrorMsgString());
        }
        Element root = doc.getDocumentElement();
        // The root is used when it is a no-namespace driver-filter; otherwise the first
        // no-namespace driver-filter below it in document order.
        if (isElement(root, "driver-filter")) {
            return root;
        }
        NodeList list = root.getElementsByTagNameNS("*", "driver-filter");
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNamespaceURI() == null) {
                return (Element) list.item(i);
            }
        }
        throw new Exception("no driver-filter element in filter <" + root.getNodeName() + ">");
    }

    private static void setModes(Element elem, boolean[] allowed)
    {
        for (int side = SUB; side <= PUB; side++) {
            // Both channels are always written, e.g. allowed {true, false} gives subscriber="sync"
            // publisher="ignore".
            elem.setAttributeNS(null, SIDE_NAMES[side], allowed[side] ? "sync" : "ignore");
        }
    }

    private static boolean isElement(Node node, String localName)
    {
        return node.getNodeType() == Node.ELEMENT_NODE
            && node.getNamespaceURI() == null
            && localName.equals(node.getLocalName());
    }

    private static String getRequiredAttr(Element elem, String attrName)
        throws Exception
    {
        String value = elem.getAttributeNS(null, attrName);
        // An empty value counts as missing, since DOM returns an empty string for an absent
        // attribute.
        if (value.length() == 0) {
            throw new Exception("missing attribute " + attrName + " on <" + elem.getNodeName() + ">");
        }
        return value;
    }

    /** A class of the older filters and what each channel allows. */
    private static class ClassItem
    {
        String name;
        /**
         * Indexed by SUB and PUB; false until that channel's filter lists the item.
         */
        boolean[] allowed = new boolean[2];
        ArrayList attrList = new ArrayList();
        /**
         * Attribute names are matched ignoring case within one class only, so the same attribute
         * under two classes gets two items.
         */
        TreeMap attrMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        ClassItem(String name)
        {
            this.name = name;
        }
    }

    /** An attribute of a class of the older filters and what each channel allows. */
    private static class AttrItem
    {
        String name;
        boolean[] allowed = new boolean[2];

        AttrItem(String name)
        {
            this.name = name;
        }
    }
}
