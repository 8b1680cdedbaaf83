package com.novell.xml.dom;

import java.util.Comparator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Compares the order of nodes in Document (in document order).
 */
public class DocumentOrderComparator implements Comparator {

    /**
     * Compares the order of the parameters.
     *     @return a negative value to indicate that the first node precedes the
     * second, a positive value to indicate that the first node should be sorted
     * after the second node, and 0 to indicate that the two nodes are at the same
     * position in the document order
     */
    public int compare(Object obj1, Object obj2) {
        // Nodes of this implementation use their own ordering. Only other DOM nodes go through the
        // walk below.
        if (obj1 instanceof NodeImpl) {
            return ((NodeImpl) obj1).compareTo(obj2);
        }

        Node n1 = (Node) obj1;
        Node n2 = (Node) obj2;

        Document d1 = n1.getOwnerDocument();

        // Only a document has no owner document, so the node itself is used as its document.
        if (d1 == null) // n1 is a document
        {
            d1 = (Document) n1;
        }

        Document d2 = n2.getOwnerDocument();

        if (d2 == null) // n2 is a document
        {
            d2 = (Document) n2;
        }

        // Nodes from different documents are ordered by comparing the documents themselves. This
        // keeps the result consistent across calls.
        if (d1 != d2) {
            // We can't determine order between nodes in different docs, but
            // return a consistent result.
            return compareDocs(d1, d2);
        }

        if (n1.equals(n2)) {
            return 0;
        }

        // Determine the depth of each node in (n1) and (n2)

        int depth1 = 0;
        int depth2 = 0;

        for (Node n = parentOf(n1); n != null; n = parentOf(n)) {
            depth1++;
        }

        for (Node n = parentOf(n2); n != null; n = parentOf(n)) {
            depth2++;
        }

        // Bring the deeper node up to the depth of the other one; if it
        // then equals the other node, that node is its ancestor.

        if (depth1 > depth2) {
            while (depth1 > depth2) {
                n1 = parentOf(n1);
                depth1--;
            }

            if (n1.equals(n2)) {
                return 1;
            }
        } else if (depth2 > depth1) {
            while (depth2 > depth1) {
                n2 = parentOf(n2);
                depth2--;
            }

            if (n2.equals(n1)) {
                return -1;
            }
        }

        // Climbs both nodes in step until they are children of the same parent.
        while (true) {
            Node p1 = parentOf(n1);
            Node p2 = parentOf(n2);

            if (p1 == p2) {
                break;
            }

            n1 = p1;
            n2 = p2;
        }

        Node parent = parentOf(n1);

        // The nodes reached separate roots without ever sharing a parent.
        if (parent == null) {
            throw new IllegalArgumentException("nodes do not have a common " + "ancestor");
        }

        short type1 = n1.getNodeType();
        short type2 = n2.getNodeType();

        // attributes (and negative node types) precede other nodes
        if ((type1 != Node.ATTRIBUTE_NODE) && (type1 >= 0)) {
            if ((type2 != Node.ATTRIBUTE_NODE) && (type2 >= 0)) {
                // compare other node types in child order of parent
                for (Node n = parent.getFirstChild(); n != n1; n = n.getNextSibling()) {
                    if (n == n2) {
                        return 1;
                    }
                }

                return -1;
            }

            return 1;
        } else if ((type2 != Node.ATTRIBUTE_NODE) && (type2 >= 0)) {
            return -1;
        }

        // both are attributes, sort alphabetically
        return n1.getNodeName().compareTo(n2.getNodeName());
    }

    /**
     * Returns the parent of a node, using the owner element for attributes. An attribute
     * wrapper such as XPathAttributeNode already returns its owner element as its parent.
     */
    private static Node parentOf(Node n) {
        if (n instanceof Attr) {
            return ((Attr) n).getOwnerElement();
        }
        return n.getParentNode();
    }

    /**
     * Compares the root Elements of the two specified documents.
     */
    protected static int compareDocs(Document d1, Document d2) {
        // Walks the element structure of both documents side by side and returns the first name
        // difference. The walk descends only when both sibling chains end at the same time. The
        // document whose walk runs out later sorts first. If the shapes and names match, the hash
        // codes decide.
        Node n1, n2;
        n1 = d1.getDocumentElement();
        n2 = d2.getDocumentElement();

        while ((n1 != null) || (n2 != null)) {
            if ((n1 != null) && (n2 == null)) {
                return -1;
            } else if ((n1 == null) && (n2 != null)) {
                return +1;
            }

            int i = n1.getNodeName().compareTo(n2.getNodeName());

            if (i != 0) {
                return i;
            }

            Node n1s = n1.getNextSibling();
            Node n2s = n2.getNextSibling();

            if ((n1s == null) && (n2s == null)) {
                n1 = n1.getFirstChild();
                n2 = n2.getFirstChild();
            } else {
                n1 = n1s;
                n2 = n2s;
            }
        }

        return d1.hashCode() - d2.hashCode();
    }
}
