package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.xml.dom.DOMUtil;
import com.novell.xsl.util.Util;

import java.util.ArrayList;
import java.util.Date;

import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class XdsUtil
{
    /**
     * Synonym for the XPath string-value() function.  Gets all text within a
     * parent node and combines it into a single string.
     * <b>This should be used when an element contains both text and children
     * elements and you need the text only.</b>
     * Otherwise, use getChildText().
     *@param parent parent of nodes with text.
     *@return combined text of all text nodes under the parent.
     */
    // XPath spec.
    public static String getNodeText(Node parent)
    {
        return Util.getXSLStringValue(parent);
    }

    /**
     * Returns all text DOM nodes (CDATASection, Text) within the passed in
     * node as a composite <code>String</code>.
     * <b>This should be used only when an element contains no children
     * elements</b>. Otherwise, use getNodeText()<br>
     * @param parent parent of nodes with text.
     * @return combined text of all text nodes of <b>the immediate children
     * only</b>
     */
    public static String getChildText(Node parent)
    {
        String ret = "";
        Node n = parent.getFirstChild();

        // A node with no children gives "", never null.
        if (n == null)
            return ret;

        StringBuffer sb = new StringBuffer(256);
        do
        {
            // Only direct text and CDATA children are joined; text inside child elements, comments
            // and processing instructions is skipped.
            switch(n.getNodeType())
            {
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                {
                    String text = n.getNodeValue();
                    sb.append(text);
                    break;
                }

                default:
                    break;
            }
        }
        while((n = n.getNextSibling()) != null);

        ret = sb.toString();
        return ret;
    }

    /**
     * Sets text node value(s) within node based on specified <code>String</code>.
     * @param node the node who's children should be stripped of their values
     * @param value the text to insert.
     */
    public static void setNodeText(Node node, String value)
    {
        removeAllChildren(node);
        // The old children are always removed first, so null or "" leaves the node empty rather
        // than adding an empty text node.
        if (value != null && value.length() != 0)
        {
            Document ownerDoc = node.getOwnerDocument();
            Text text = ownerDoc.createTextNode(value);
            node.appendChild(text);
        }
    }

    /**
     * Returns the first child element of an element.  This is useful when
     * trying isolate element nodes and throw out text nodes (like whitespace).
     * @param parent parent element.
     * @return the first child element of the parent element.
     */
    public static Element getFirstChildElement(Node parent)
    {
        Node node = parent.getFirstChild();
        // Text, comment and processing-instruction nodes are skipped; null is returned when no
        // child is an element.
        for (; (node != null) && !(node instanceof Element); node = node.getNextSibling());
        return (Element)node;
    }

    /**
     * Returns the first child element of the parent element with the
     * specified namesapce URI and local name.  The matching is case
     * sensitive.  Either the name or the URI can be passed as the wildcard
     * character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @return the first matching child element.  Null if no match.
     */
    public static Element getFirstChildElementByTagNameNS(Node parent,
        String nsURI, String localName)
    {
        Node node = parent.getFirstChild();
        // A null localName throws here, while nsURI may be null; a null nsURI matches only
        // elements that have no namespace.
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        // The wildcard "*" skips the namespace test completely, so it matches elements with any
        // namespace or none.
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        // The loop stops on the first element that passes every test, or when it runs out of
        // siblings. A null result therefore means no match.
        for(; (node != null) &&
            !(
                (node instanceof Element) &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName()))
            );
            node = node.getNextSibling());

        return (Element)node;
    }

    /**
     * Returns the first child element of the parent element matching the
     * specifications supplied.  The matching is case sensitive.  Either the
     * name or the URI can be passed as the wildcard character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute
     * @param attrname name of attribute
     * @param value string that must match value of specified attribute
     * @return the first matching child element.  Null if no match.
     */
    public static Element getFirstChildElementByTagNameWithAttrValueNS(
        Node parent, String nsURI, String localName,
        String attrNSURI, String attrname,
        String value)
    {
        Node node = parent.getFirstChild();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(; (node != null) &&
            !(
                (node instanceof Element) &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName())) &&
                ((Element)node).getAttributeNS(attrNSURI, attrname).
                    equals(value)
            );
            node = node.getNextSibling());

        return (Element)node;
    }

    /**
     * Returns the first child element of the parent element matching the
     * specifications supplied.  The matching is NOT case sensitive.
     * Either the name or the URI can be passed as the wildcard character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute
     * @param attrname name of attribute
     * @param value string that must match value of specified attribute
     * @return the first matching child element.  Null if no match.
     */
    public static Element getFirstChildElementByTagNameWithAttrValueIgnoreCaseNS(
        Node parent, String nsURI, String localName,
        String attrNSURI, String attrname, String value)
    {
        Node node = parent.getFirstChild();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(; (node != null) &&
            !(
                (node instanceof Element) &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName())) &&
                ((Element)node).getAttributeNS(attrNSURI, attrname).
                    equalsIgnoreCase(value)
            );
            node = node.getNextSibling());

        return (Element)node;
    }

    /**
     * Returns all the child elements of an element.  This is useful when
     * trying isolate element nodes and throw out text nodes (like whitespace).
     * @param parent parent element.
     * @return all child elements of the parent element.
     */
    public static Element[] getChildElements(Node parent)
    {
        Node node = parent.getFirstChild();
        ArrayList elemList = new ArrayList();
        // The result keeps the elements in document order, and an element with no child elements
        // gives an empty array rather than null.
        for(; node != null; node = node.getNextSibling())
        {
            if(node instanceof Element)
                elemList.add(node);
        }
        return elementArrayListToElementArray(elemList); // return array of elements
    }

    /**
     * Returns all the child elements of the parent element with the
     * specified namesapce URI and local name.  The matching is case sensitive.
     * Either the name or the URI can be passed as the wildcard character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @return list of matching child elements.
     */
    public static Element[] getChildElementsByTagNameNS(Node parent,
        String nsURI, String localName)
    {
        ArrayList elemList = new ArrayList();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName())))
            {
                elemList.add(node);
            }
        }
        return elementArrayListToElementArray(elemList); // return array of elements
    }

    /**
     * Returns all the child elements of the parent element with the
     * specified namesapce URI, local name, and namespace URI for the given
     * attribute.  The matching is case sensitive.  Either the name or
     * the URI can be passed as the wildcard character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute (or null)
     * @param attrname name of attribute
     * @return list of matching child elements.
     */
    public static Element[] getChildElementsByTagNameWithAttrNS(Node parent,
        String nsURI, String localName,
        String attrNSURI, String attrname)
    {
        ArrayList elemList = new ArrayList();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName())) &&
                ((Element)node).getAttributeNS(attrNSURI, attrname).length() != 0)
            {
                elemList.add(node);
            }
        }
        return elementArrayListToElementArray(elemList); // return array of elements
    }

    /**
     * Returns all the child elements of the parent element with the
     * specified namespace URI, local name, namespace URI of the given
     * attribute, and attribute value.  The matching is case sensitive.
     * Either the name or the URI can be passed as the wildcard character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute (or null)
     * @param attrname name of attribute
     * @param attrvalue value of attribute
     * @return list of matching child elements.
     */
    public static Element[] getChildElementsByTagNameWithAttrValueNS(Node parent,
        String nsURI, String localName,
        String attrNSURI, String attrname, String attrvalue)
    {
        ArrayList elemList = new ArrayList();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName())) &&
                ((Element)node).getAttributeNS(attrNSURI, attrname).equals(attrvalue))
            {
                elemList.add(node);
            }
        }
        return elementArrayListToElementArray(elemList); // return array of elements
    }

    /**
     * Returns all the child elements of the parent element with the specified
     * namesapce URI, local name, namespace URI for the given attribute, and
     * attribute value.  The matching is NOT case sensitive.
     * Either the name or the URI can be passed as the wildcard character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute (or null)
     * @param attrname name of attribute
     * @param attrvalue value of attribute
     * @return list of matching child elements.
     */
    public static Element[] getChildElementsByTagNameWithAttrValueIgnoreCaseNS(
        Node parent, String nsURI, String localName, String attrNSURI,
        String attrname, String attrvalue)
    {
        ArrayList elemList = new ArrayList();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName())) &&
                ((Element)node).getAttributeNS(attrNSURI, attrname).
                    equalsIgnoreCase(attrvalue))
            {
                elemList.add(node);
            }
        }
        // return array of elements
        return elementArrayListToElementArray(elemList);
    }

    /**
     * Returns all elements within a parent that belong to a namespace and have
     * a certain tag name.  The matching is case sensitive.
     * @param parent parent of elements to match.
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @return <code>NodeList</code> of matching elements.  These elements may
     * not necessarily be immediate descendants of the parent
     */
    public static NodeList getElementsByTagNameNS(Node parent,  String nsURI,
        String localName)
    {
        // Documents and elements supply their own descendant search. Other parents, such as a
        // document fragment, are walked by hand below.
        if(parent instanceof Document)
        {
            // Optimization: Call on the document object created directly by the parser
            return ((Document)parent).getElementsByTagNameNS(nsURI, localName);
        }
        else if(parent instanceof Element)
        {
            // Optimization: Call on the element object created directly by the parser
            return ((Element)parent).getElementsByTagNameNS(nsURI, localName);
        }
        else
        {
            ArrayList nodeList = new ArrayList();
            Node node = parent.getFirstChild();
            boolean localNameMatches = localName.equals(TAG_WILDCARD);
            boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

            for(; node != null; node = node.getNextSibling())
            {
                if(node instanceof Element)
                {
                    // Check if it matches the specified tag
                    if ((nsURIMatches || DOMUtil.stringsEqual(nsURI,
                            node.getNamespaceURI())) &&
                        (localNameMatches || DOMUtil.stringsEqual(localName,
                            node.getLocalName())))
                    {
                        // Each matching child is added before its descendants, so the list stays
                        // in document order.
                        nodeList.add(node);
                    }
                    // check element's children
                    NodeList list = ((Element)node).getElementsByTagNameNS(nsURI, localName);
                    for(int i = 0; i < list.getLength(); i++)
                        nodeList.add(list.item(i));
                }
            }
            // The result is a list captured at this moment, not a live view, so it does not track
            // later changes to the tree.
            return new ArrayListNodeList(nodeList);
        }
    }

    /**
     * Returns all the elements matching a tag name and with an attribute
     * belonging to a certain namespace.  The matching is case sensitive.
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute (or null)
     * @param attrname name of attribute
     * @return list of matching child elements.
     */
    public static Element[] getElementsByTagNameWithAttrNS(Node parent, String nsURI,
        String localName, String attrNSURI, String attrname)
    {
        NodeList nl = getElementsByTagNameNS(parent, nsURI, localName);

        ArrayList elemList = new ArrayList();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Element element = (Element)nl.item(i);
            // Filter on the attribute name
            if (element.getAttributeNS(attrNSURI, attrname).length() != 0)
            {
                elemList.add(nl.item(i));
            }
        }
        // return array of elements
        return elementArrayListToElementArray(elemList);
    }

    /**
     * Returns all the elements matching a tag name and with a certain
     * attribute value and attribute namespace.  The matching is case sensitive.
     * Either the name or the URI can be passed as the wildcard character "*".
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute (or null)
     * @param attrname name of attribute
     * @param attrvalue value of attribute
     * @return list of matching child elements.
     * @see getElementsByTagNameNS
     */
    public static Element[] getElementsByTagNameWithAttrValueNS(Node parent,
            String nsURI, String localName, String attrNSURI,
            String attrname, String attrvalue)
    {
        NodeList nl = getElementsByTagNameNS(parent, nsURI, localName);

        ArrayList elemList = new ArrayList();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Element element = (Element)nl.item(i);
            // Filter on the attribute value
            if (element.getAttributeNS(attrNSURI, attrname).equals(attrvalue))
                elemList.add(nl.item(i));
        }
        // return array of elements
        return elementArrayListToElementArray(elemList);
    }

    /**
     * Removes the child elements of a node that match the given namespace
     * URI and local name (deeper descendants are NOT examined).
     * @param parent parent node.
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     */
    public static void removeChildElementsByTagNameNS(Node parent, String nsURI,
        String localName)
    {
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        Node node = parent.getFirstChild();
        while(node != null)
        {
            // The next sibling is read before the node may be removed, because a removed node has
            // no sibling left to continue the walk from.
            Node next = node.getNextSibling();
            if (node instanceof Element &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI())) &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName())))
            {
                parent.removeChild(node);
            }
            node = next;
        }
    }

    /**
     * Returns the first element's image within a parent that belongs to a
     * namespace and has a certain tag name.  The matching is case sensitive.
     * @param parent parent of elements to match.
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @return first matching element.
     */
    public static Element getFirstElementByTagNameNS(Node parent, String nsURI,
        String localName)
    {
        // item(0) on an empty result gives null, so null means there was no match.
        return (Element)getElementsByTagNameNS(parent, nsURI, localName).item(0);
    }

    /**
     * Returns the first element with a tag name and with a certain
     * attribute value and with an attribute belonging to a certain namespace.
     * The matching is case sensitive.
     * @param parent parent node
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @param attrNSURI namespace URI of attribute (or null)
     * @param attrname name of attribute
     * @param attrvalue value of attribute
     * @return first matching element.
     * @see getElementsByTagNameWithAttrValueNS
     */
    public static Element getFirstElementByTagNameWithAttrValueNS(Node parent,
            String nsURI, String localName, String attrNSURI,
            String attrname, String attrvalue)
    {
        NodeList nl = getElementsByTagNameNS(parent, nsURI, localName);

        // return matching element
        int i = 0;
        Element element;
        // item() gives null past the end, and that ends the scan; a list that holds nulls would
        // stop it early.
        while ((element = (Element)nl.item(i)) != null)
        {   // Filter on the attribute value
            if (element.getAttributeNS(attrNSURI, attrname).equals(attrvalue))
                return (Element)nl.item(i);
            i++;
        }
        return null;
    }

    /**
     * Returns a clone of the passed in subtree rooted at <code>Node</code>
     * that belongs to the passed in <code>Document</code>.  Uses importNode
     * when the document supports DOM Core 2.0, otherwise copies the nodes
     * by hand.
     * @param toDoc the document to import the node into.
     * @param templateRootNode the node to be imported.
     */
    public static Node cloneSubtree(Document toDoc, Node templateRootNode)
    {
        try
        {
            // importNode needs DOM Level 2 Core; the branch below copies nodes by hand for older
            // implementations.
            if(toDoc.getImplementation().hasFeature("Core", "2.0"))
                return toDoc.importNode(templateRootNode, true);
            else
                switch (templateRootNode.getNodeType())
                {
                    case Node.ELEMENT_NODE: {
                        Element oldElem = (Element)templateRootNode;
                        Element newElem = toDoc.createElement(oldElem.getNodeName());

                        // copy the attributes
                        NamedNodeMap attrs = oldElem.getAttributes();
                        for (int i = 0; i < attrs.getLength(); i++)
                        {
                            Attr at = (Attr)attrs.item(i);
                            // This fallback copies attributes with no namespace and creates the
                            // element by node name only, so namespace information is not carried
                            // over on this path.
                            newElem.setAttributeNS(null, at.getName(), at.getValue());
                        }

                        NodeList kids = oldElem.getChildNodes();
                        for (int i = 0; i < kids.getLength(); i++)
                            newElem.appendChild(cloneSubtree(toDoc, kids.item(i)));
                        return newElem;
                    }
                    case Node.ATTRIBUTE_NODE: {
                        Attr a = toDoc.createAttribute(((Attr)templateRootNode).getName());
                        a.setValue(((Attr)templateRootNode).getValue());
                        return a;
                    }
                    case Node.TEXT_NODE:
                        return toDoc.createTextNode(((Text)templateRootNode).getData());
                    case Node.CDATA_SECTION_NODE:
                        return toDoc.createCDATASection(((CDATASection)templateRootNode).getData());
                    case Node.ENTITY_REFERENCE_NODE:
                        return toDoc.createEntityReference(templateRootNode.getNodeName());
                    case Node.PROCESSING_INSTRUCTION_NODE:
                        return toDoc.createProcessingInstruction(templateRootNode.getNodeName(), templateRootNode.getNodeValue());
                    case Node.COMMENT_NODE:
                        return toDoc.createComment(templateRootNode.getNodeValue());
                    case Node.DOCUMENT_FRAGMENT_NODE: {
                        DocumentFragment clonedFragment = toDoc.createDocumentFragment();
                        NodeList kids = templateRootNode.getChildNodes();
                        for (int i = 0; i < kids.getLength(); i++)
                            clonedFragment.appendChild(cloneSubtree(toDoc, kids.item(i)));
                        return clonedFragment;
                    }
                    // Node types without a case here, such as a Document, give null; a
                    // DOMException during copying also gives null, so callers must check the
                    // result.
                    default:
                        return null;
                }
        }
        catch (DOMException e)
        {
            return null;
        }
    }
    
    /**
     * Graft/Copy a subtree in this document.
     * Namespace declarations are then added to the grafted node.
     * @param parent node to graft into.
     * @param subtree the node to copy.
     */
    public static void graftSubtree(Node parent, Node subtree)
    {
        Document targetDoc = null;

        if(parent instanceof Document)
        {
            targetDoc = (Document)parent;
        }
        else
        {
            targetDoc = parent.getOwnerDocument();
        }

        // A Document parent owns itself and has no owner document, so it is used directly as the
        // target.
        parent.appendChild(cloneSubtree(targetDoc, subtree));
        // The grafted copy is the last child just appended, and it gets namespace declarations for
        // the names it uses.
        DOMUtil.addNamespaceDecls(parent.getLastChild());
    }

    /**
     * Clone a Document object.
     * @param template document to clone
     * @return cloned document
     */
    public static Document cloneDocument(Document template)
    {
        return DOMUtil.cloneDocument(template);
    }

    /**
     * Rename the element.  It creates a new element and deletes the old one.
     * @param oldElem old element to rename
     * @param nsuri namespace URI
     * @param qname qualified name
     * @return renamed element
     */
    public static Element renameElementNS(Element oldElem, String nsuri, String qname)
    {
        Element newElem = oldElem.getOwnerDocument().createElementNS(nsuri, qname);

        // set the namespace attributes
        NamedNodeMap attrs = oldElem.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Attr at = (Attr)attrs.item(i);
            // The qualified name is kept so each attribute keeps its prefix in the new element.
            newElem.setAttributeNS(at.getNamespaceURI(), at.getName(), at.getValue());
        }

        // move the kids
        while (oldElem.hasChildNodes())
            newElem.appendChild(oldElem.removeChild(oldElem.getFirstChild()));

        Node parent = oldElem.getParentNode();
        if(parent != null)
        {
            // The swap happens only after the attributes and children are in place. A detached
            // element is still renamed and returned, but nothing is replaced.
            parent.replaceChild(newElem, oldElem);
        }
        return newElem;
    }

    /**
     * Removes all children from a node.
     * @param parent parent node that needs its children cleaned out.
     */
    public static void removeAllChildren(Node parent)
    {
        Node child;
        // The first child is read again on every pass, because removing it makes its sibling the
        // new first child.
        while ((child = parent.getFirstChild()) != null)
            parent.removeChild(child);
    }

    /**
     * Given a node, find the node's nearest ancestor that belongs to a
     * particular namespace and has a certain tag name.  The matching is case
     * sensitive.
     * @param node node with ancestor.
     * @param nsURI namespace URI (or wildcard)
     * @param localName local name (or wildcard)
     * @return <code>Element</code> of nearest matching ancestor.
     */
    public static Element getFirstAncestorElementByTagNameNS(Node node,
        String nsURI, String localName)
    {
        node = node.getParentNode();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(;
            (node != null)
            &&
            !(
                (node instanceof Element)
                &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI()))
                &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName()))
             );
            node = node.getParentNode()
        );

        return (Element)node;
    }

    // Nearest matching ancestor that also carries a non-empty value for the given attribute.
    public static Element getFirstAncestorElementByTagNameWithAttrNS(Node node,
        String nsURI, String localName,
        String attrNSURI, String attrname)
    {
        node = node.getParentNode();
        boolean localNameMatches = localName.equals(TAG_WILDCARD);
        boolean nsURIMatches = nsURI != null && nsURI.equals(TAG_WILDCARD);

        for(;
            (node != null)
            &&
            !(
                (node instanceof Element)
                &&
                (nsURIMatches || DOMUtil.stringsEqual(nsURI,
                    node.getNamespaceURI()))
                &&
                (localNameMatches || DOMUtil.stringsEqual(localName,
                    node.getLocalName()))
                &&
                ((Element)node).getAttributeNS(attrNSURI, attrname).length() != 0
             );
            node = node.getParentNode()
        );

        return (Element)node;
    }

    public static Node[] nodeListToNodeArray(NodeList list)
    {
        Node[] array = new Node[list.getLength()];
        for(int i = 0; i < array.length; i++)
            array[i] = list.item(i);
        return array;
    }

    /**
     * Converts an ArrayList containing Element objects to an Element array.
     * The order of elements in the array is the order in which they are
     * iterated through while constructing the array.  This should be ordered
     * the same way as a NodeList from a DOM implementation.
     * @param list <code>ArrayList</code> to convert.  The <code>ArrayList</code>
     * must have <code>Element</code> object.
     * @return <code>Element</code> array version of list.
     */
    public static Element[] elementArrayListToElementArray(ArrayList list)
    {
        // The array is sized exactly to the list, so toArray fills it in place; any entry that is
        // not an Element throws ArrayStoreException.
        Element[] array = new Element[list.size()];
        list.toArray(array);
        return array;
    }

    public static String getAssociationValue(Element object)
    {
        // This looks for an "association" child element with no namespace, and only the first one
        // found is used.
        Element assocElem = getFirstChildElementByTagNameNS(object, null,
            "association");
        String value = "";
        if(assocElem != null)
            value = getChildText(assocElem);
        return value;
    }

    public static String getAssociationState(Element object)
    {
        Element assocElem = getFirstChildElementByTagNameNS(object, null,
            "association");
        // "not-associated" is returned only when there is no association element. An element that
        // has no state attribute gives "".
        String state = "not-associated";
        if(assocElem != null)
            state = assocElem.getAttributeNS(null, "state");
        return state;
    }

    private static class ArrayListNodeList implements NodeList
    {
        private ArrayList arrayList;

        ArrayListNodeList(ArrayList list)
        {
            arrayList = list;
        }

        public Node item(int index)
        {
            try
            {
                return (Node)arrayList.get(index);
            }
            // out of range indexes yield null, as NodeList requires
            catch(IndexOutOfBoundsException e)
            {
                return null;
            }
        }

        public int getLength()
        {
            return arrayList.size();
        }
    }

    public static final String
        TAG_WILDCARD = "*";

    public static boolean compareValues(String attrName, Element value1,
        Element value2)
    {
        // Any value the factory cannot parse counts as not equal, rather than raising an error.
        // The attrName argument is not used here.
        try
        {
            DSEAttributeValue val = DSEAttributeValueFactory.createValue(value1);
            return val.equals(value2);
        }
        catch (VRDException e)
        {
        }

        return false;
    }

    public static Element getFirstMatchingChildValue(Node parent,
        String attrName, Element value)
    {
        try
        {
            DSEAttributeValue val = DSEAttributeValueFactory.createValue(attrName, value);
            return getFirstMatchingChildValue(parent, val);
        }
        catch (VRDException e)
        {
         }

        return null;
    }

    public static Element getFirstMatchingChildValue(Node parent, Element value)
    {
        try
        {
            DSEAttributeValue val = DSEAttributeValueFactory.createValue(value);
            return getFirstMatchingChildValue(parent, val);
        }
        catch (VRDException e)
        {
         }

        return null;
    }

    public static Element getFirstMatchingChildValue(Node parent, DSEAttributeValue compareValue)
    {
        for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                // Only direct children named exactly "value" are compared, whatever their
                // namespace.
                if (child.getNodeName().equals("value"))
                {
                    if (compareValue.equals((Element) child))
                        return (Element)child;
                }
            }
        }
        return null;
    }

    public static Element getFirstMatchingValue(Node parent,
        String attrName, Element value)
    {
        try
        {
            DSEAttributeValue val = DSEAttributeValueFactory.createValue(attrName, value);
            return getFirstMatchingValue(parent, val);
        }
        catch (VRDException e)
        {
           }

        return null;
    }

    public static Element getFirstMatchingValue(Node parent, Element value)
    {
        try
        {
            DSEAttributeValue val = DSEAttributeValueFactory.createValue(value);
            return getFirstMatchingValue(parent, val);
        }
        catch (VRDException e)
        {
           }

        return null;
    }

    public static Element getFirstMatchingValue(Node parent, DSEAttributeValue compareValue)
    {
        NodeList nl = getElementsByTagNameNS(parent, null, "value");

        int i = 0;
        Element value;
        // compareValue must be a JCValue, or this cast throws ClassCastException.
        String compareName = ((JCValue)compareValue).attributeName;

        // For each matching value in the operation document...
        while ((value = (Element)nl.item(i)) != null)
        {
			// Each value is tied to the nearest ancestor that carries attr-name, whatever that
			// ancestor's tag. Values with no such ancestor are skipped.
			Element input = getFirstAncestorElementByTagNameWithAttrNS(value, null, TAG_WILDCARD, null, "attr-name");
			if (input != null)
			{
				String paramName = input.getAttributeNS(null, "attr-name");
				// Attribute names are compared without regard to case.
				if (paramName.equalsIgnoreCase(compareName))
				{
					if(compareValue.equals(value))
						return value;
				}
			}
            i++;
        }

        return null;
    }

    public static Element getFirstValue(Node parent, String attrName)
	{
		NodeList nl = getElementsByTagNameNS(parent, null, "value");

		int i = 0;
		Element value;

		// For each matching value in the operation document...
		while ((value = (Element)nl.item(i)) != null)
		{
			Element input = getFirstAncestorElementByTagNameWithAttrNS(value, null, TAG_WILDCARD,
																		null, "attr-name");
			if (input != null)
			{
				String paramName = input.getAttributeNS(null, "attr-name");
				// The first value in document order under a matching attr-name is returned, even
				// if it is empty.
				if (paramName.equalsIgnoreCase(attrName))
				{
					return value;
				}
			}
			i++;
		}

		return null;
	}


	public static Entry getSrcEntry (Element elem) throws VRDException
	{
		return getEntry(elem, "src-dn", "src-entry-id");
	}

	public static Entry getDestEntry (Element elem) throws VRDException
	{
		return getEntry(elem, "dest-dn", "dest-entry-id");
	}


	private static Entry getEntry (Element elem, String dnName, String entryIDName) throws VRDException
	{
		Object ret = null;
		String dn = elem.getAttributeNS(null, dnName);
		if(dn.length() == 0)
			dn = null;

		long entryId = Entry.INVALID_ID;
		String entryIDString = elem.getAttributeNS(null, entryIDName);
		if(entryIDString.length() > 0)
		{
			try
			{
				entryId = Long.parseLong(entryIDString);
			}
			catch(NumberFormatException e)
			{
				// A non-numeric entry ID is reported as a VRDException carrying the bad text
				// rather than being ignored.
				throw new VRDException(9036, entryIDString);
			}
		}


		// An Entry is built only when at least one of the DN or the entry ID is present; with
		// neither, null is returned. The value -1 marks an absent ID, so an attribute that
		// literally holds "-1" is treated as absent too.
		if(dn != null || entryId != Entry.INVALID_ID)
		{
			ret = new Entry(dn, entryId);
		}

		return((Entry)ret);
	}

	public static void setSrcEntry (Element elem, Entry entry)
	{
		setEntry(elem, entry, "src-dn", "src-entry-id");
	}

	public static void setDestEntry (Element elem, Entry entry)
	{
		setEntry(elem, entry, "dest-dn", "dest-entry-id");
	}


	private static void setEntry (Element elem, Entry entry, String dnName, String entryIDName)
	{
		String dn = entry.getDN();
		// Empty or null values remove the attribute instead of writing it, so a later getEntry
		// sees the same absent state it would read here.
		if(dn == null || dn.length() == 0)
			elem.removeAttributeNS(null, dnName);
		else
			elem.setAttributeNS(null, dnName, dn);

		long entryID = entry.getEntryID();
		// -1 is the "no entry ID" marker that getEntry also uses, so it is never written out.
		if(entryID != Entry.INVALID_ID)
			elem.setAttributeNS(null, entryIDName, String.valueOf(entryID));
		else
			elem.removeAttributeNS(null, entryIDName);
	}


    public static Date getTimestamp (Element elem)
    {
		Date ret = null;
		String timeStamp = elem.getAttributeNS(null, "timestamp");

		// Only the part before the first '#' is the time; for "1000#3" the time is "1000" and the
		// event count is 3.
		int index = timeStamp.indexOf('#');
		if(index != -1)
		{
			timeStamp = timeStamp.substring(0, index);
        }

		if(timeStamp.length() > 0)
		{
			try
			{
				long lTime = Long.parseLong(timeStamp);
				// The attribute holds whole seconds before any '#', so it is scaled to
				// milliseconds for Date; "1000" gives a Date 1,000,000 ms after the epoch. A value
				// that does not parse as a long yields null rather than an exception.
				ret = new Date(lTime * 1000);
			}
			catch(NumberFormatException e)
			{
			}
		}
		return(ret);
	}


	public static int getTimestampEventCount(Element elem)
	{
		int ret = 0;

		String timeStamp = elem.getAttributeNS(null, "timestamp");
		int index = timeStamp.indexOf('#');

		// A '#' that is the last character, as in "1000#", leaves no count to parse, so the count
		// stays 0.
		if (index != -1 && index != timeStamp.length() - 1)
		{
			timeStamp = timeStamp.substring(index + 1);

			if(timeStamp.length() > 0)
			{
				try
				{
					ret = Integer.parseInt(timeStamp);
				}
				catch(NumberFormatException e)
				{
				}
			}
		}
		return(ret);
	}


    public static JCTimestamp getJCTimestamp (Element elem)
    {
		JCTimestamp ret = null;
        Date date = getTimestamp(elem);

		// A zero time is treated like a missing timestamp, so no JCTimestamp is built for "0" or
		// "0#5".
		if (date != null && date.getTime() != 0)
			ret = new JCTimestamp(date, 0, getTimestampEventCount(elem));

        return ret;
	}


    public static boolean copyAttributeNS(Element srcElem, String namespaceURI, String attrName,
        Element destElem)
    {
        String val = srcElem.getAttributeNS(namespaceURI, attrName);
        // getAttributeNS returns "" for a missing attribute, so both missing and empty values are
        // left uncopied and give false.
        if(val != null && val.length() > 0)
        {
            destElem.setAttributeNS(namespaceURI,
                srcElem.getAttributeNodeNS(namespaceURI, attrName).getNodeName(), val);
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean copyAttributeNS(Element srcElem, String namespaceURI,
        String attrName, Element destElem,
        String destNamespaceURI, String destAttrName)
    {
        String val = srcElem.getAttributeNS(namespaceURI, attrName);
        if(val != null  &&  val.length() > 0)
        {
            destElem.setAttributeNS(destNamespaceURI, destAttrName, val);
            return true;
        }
        else
        {
            return false;
        }
    }

    // Returns the DN in slash form with the tree name and in qualified slash form without it.
    public static String[] getDNForms(String origDN)
    {
        String[] ret = new String[2];
        // The input is read as qualified-slash form. The slash form is taken while the tree name
        // is still present, and removeTreeName then changes xdsDN before the second form is taken,
        // so the order of these steps matters.
        XdsDN xdsDN = new XdsDN(origDN, NdsConstants.QSLASH_DELIMS_ARRAY);
        ret[0] = xdsDN.getDN(NdsConstants.SLASH_DELIMS_ARRAY);
        xdsDN.removeTreeName();
        ret[1] = xdsDN.getDN(NdsConstants.QSLASH_DELIMS_ARRAY);
        return(ret);
    }

}
