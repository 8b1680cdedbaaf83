package com.novell.xml.xpath;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.Namespace;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * XPath utilities
 * XPath includes a broader selection of node types than the corresponding
 * DOM interfaces.  The DOM node types are implemented by Nodes.
 * These utility methods add logic to translate between some of the
 * missing detail
 */

public final class XPathUtil {
    /**
     * Translates DOM-2 node types into the broader list used by XPath.
     * 
     * Since XPath includes namespace types in its information set, and
     * these are implemented by decorators, only XPathNamespaceNode will
     * get the NAMESPACE node type.  DOM nodes never should.
     * 
     * @param n
     * @return type code derived from DOM Node type
     */
    public static short getNodeType(Node n) {
        // CDATA sections count as text here, so every caller treats text and CDATA alike when
        // merging adjacent nodes.
        short nodeType = n.getNodeType();
        if (nodeType == Node.CDATA_SECTION_NODE) {
            return Node.TEXT_NODE;
        } else {
            return nodeType;
        }
    }

    /**
     * To be compliant with XPath specs string value for non-root elements
     * is the sum of the string values of its children and other keys as
     * defined in section 5 of the XPath spec. Adjacent text and cdata
     * nodes are treated as one logical text node.
     * 
     * @param theNode
     *            the node to be read
     * @return String the node's value, never null
     */
    public static String getNodeValue(Node theNode) {
        String jcsResult = null;
        if (theNode == null) {
            return "";
        }
        switch (getNodeType(theNode)) {
        case Node.ATTRIBUTE_NODE:
            jcsResult = theNode.getNodeValue();
            break;
        case Node.DOCUMENT_NODE:
            jcsResult = getStringValue(theNode);
            break;
        case Node.DOCUMENT_FRAGMENT_NODE:
            // Uses only the first child's value, not the concatenation of all children. An empty
            // fragment gives "".
            jcsResult = getNodeValue(theNode.getFirstChild());
            break;
        case Node.ELEMENT_NODE:
            jcsResult = getStringValue(theNode);
            break;
        case Node.TEXT_NODE:
            /*
             * A logical text node consists of all adjacent text nodes and
             * cdata nodes.
             */
            Node prevNode = theNode.getPreviousSibling();
            // Moves back to the first text node of the run, so any node in the run gives the same
            // full value.
            while ((prevNode != null) && (getNodeType(prevNode) == Node.TEXT_NODE)) {
                theNode = prevNode;
                prevNode = theNode.getPreviousSibling();
            }
            Node nextNode = theNode.getNextSibling();
            // The common case of a lone text node avoids building a buffer.
            if ((nextNode == null) || (getNodeType(nextNode) != Node.TEXT_NODE)) {
                jcsResult = theNode.getNodeValue();
            } else {
                StringBuffer sbResult = new StringBuffer();
                do {
                    sbResult.append(theNode.getNodeValue());
                    theNode = theNode.getNextSibling();
                } while ((theNode != null) && (getNodeType(theNode) == Node.TEXT_NODE));
                jcsResult = sbResult.toString();
            }
            break;
        case Node.COMMENT_NODE:
        case Node.PROCESSING_INSTRUCTION_NODE:
            jcsResult = theNode.getNodeValue();
            break;
        default:
            jcsResult = theNode.getNodeValue();
            break;
        }
        // Null DOM values, such as an element's getNodeValue, are normalised to "", so callers
        // never see null.
        if (jcsResult == null) {
            return "";
        } else {
            return jcsResult;
        }
    }

    /**
     * Gets the string value of a node acording to the xpath spec It is the
     * concatenation of all child nodes
     * 
     * @param theNode
     *            Node
     * @return String The string value of theNode
     */
    private static String getStringValue(Node theNode) {
        // A childless node skips allocating the buffer.
        if (theNode.getFirstChild() == null) {
            return "";
        }
        StringBuffer sbResult = new StringBuffer(256);
        getStringValue(theNode, sbResult);
        return sbResult.toString();
    }

    private static void getStringValue(Node theNode, StringBuffer result) {
        Node childNode = theNode.getFirstChild();
        while (childNode != null) {
            // Comments and processing instructions are skipped, so they add nothing to an
            // element's string value.
            switch (getNodeType(childNode)) {
            case Node.ELEMENT_NODE:
                getStringValue(childNode, result);
                break;
            case Node.TEXT_NODE:
                // Add the text data to the string value. (Section 5.7 of
                // the XPath Recommendation)
                result.append(childNode.getNodeValue());
                break;
            }
            childNode = childNode.getNextSibling();
        }
    }

    /**
     * Returns the next sibling of a node. Since xpath allows only have one
     * text node, getNextSibling on a text node has to return the next sibling
     * different from a text node.
     * 
     * @param theNode
     *            Node
     * @return Node
     */
    public static Node getNextSibling(Node theNode) {
        short nt = XPathUtil.getNodeType(theNode);
        Node retVal = theNode.getNextSibling();
        if (nt == Node.TEXT_NODE) {
            // A text node's next sibling skips the rest of its run. For text, text, element, the
            // first text node gives the element.
            while ((retVal != null) && (XPathUtil.getNodeType(retVal) == Node.TEXT_NODE)) {
                retVal = retVal.getNextSibling();
            }
        }
        return retVal;
    }

    /**
     * Returns the previous sibling of a node. Since xpath allows only have one
     * text node, getPreviousSibling on a text node has to return the previous
     * sibling different from a text node.
     * 
     * @param theNode
     *            Node
     * @return Node
     */
    public static Node getPreviousSibling(Node theNode) {
        short nt = XPathUtil.getNodeType(theNode);
        Node retVal = theNode.getPreviousSibling();
        if (nt == Node.TEXT_NODE) {
            while ((retVal != null) && (XPathUtil.getNodeType(retVal) == Node.TEXT_NODE)) {
                retVal = retVal.getPreviousSibling();
            }
        } else if ((retVal != null) && (XPathUtil.getNodeType(retVal) == Node.TEXT_NODE)) {
            while ((retVal.getPreviousSibling() != null)
                    && (XPathUtil.getNodeType(retVal.getPreviousSibling()) == Node.TEXT_NODE)) {
                retVal = retVal.getPreviousSibling();
            }
        }
        return retVal;
    }

    /**
     * @param qnameParam
     *            fully qualified name of the class to load.
     * @return Class the loaded class.
     */
    public static Class doGetClass(String qnameParam) {
        Class result = null;
        try {
            result = Class.forName(qnameParam);
        } catch (ClassNotFoundException cnf) {
            // The checked exception is wrapped unchecked. Only the message is kept, not the cause.
            throw new RuntimeException(cnf.getMessage());
        }
        return result;
    }

    /**
     * A convemience method to get a printable description. Calls
     * DOMUtil.describeNode for normal nodes, then special cases for XPath
     * namespace nodes.
     * 
     * @param n
     * @return String description
     */
    public static String describeNode(Node n) {
        // A namespace node, as XPathNamespaceNode reports it, is printed like the declaration that
        // defined it, for example <xmlns:p="uri">.
        if (n.getNodeType() == Namespace.NAMESPACE_NODE) {
            StringBuffer sb = new StringBuffer();
            sb.append("<xmlns");
            sb.append((n.getNodeName().length() > 0) ? ":" : "");
            sb.append(n.getNodeName());
            sb.append("=\"");
            sb.append(n.getNodeValue());
            sb.append("\">");
            return sb.toString();
        } else {
            return DOMUtil.describeNode(n);
        }
    }

    public static void dump(Object n, PrintWriter out, int depth) {
        for (int i = 0; i < depth; i++) {
            out.print("\t");
        }
        out.println(n.toString());
    }

    private XPathUtil() {
    }
}
