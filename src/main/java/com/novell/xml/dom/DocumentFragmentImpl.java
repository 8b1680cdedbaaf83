package com.novell.xml.dom;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Document fragment: a parentless container of nodes. It keeps document order numbers of its own
 * subtree, so a fragment used as a node-set can be walked in order.
 */
public class DocumentFragmentImpl extends NodeImpl
    implements DocumentFragment
{
    public String getNodeName()
        { return "#document-fragment"; }

    public short getNodeType()
        { return DOCUMENT_FRAGMENT_NODE; }

    /**
     * Order numbers are current while orderChangeCount equals changeCount. A value of -1 forces
     * them to be treated as stale.
     */
    public boolean isOrderCurrent() {
        return (orderChangeCount == changeCount);
    }

    public void setOrderCurrent(boolean isCurrent) {
        if (isCurrent) {
            orderChangeCount = changeCount;
        } else {
            orderChangeCount = -1;
        }
    }

    /**
     * Numbers every node of the fragment in a preorder walk, the fragment itself 0, as
     * DocumentImpl.updateDocumentOrder does for a whole document. Nothing is renumbered when the
     * fragment has not changed since the last run.
     */
    public void updateDocumentOrder() {
        if (isOrderCurrent()) {
            return;
        }

        // The walk is preorder from the fragment, which gets 0. A fragment holding two text nodes
        // gets 0, 1 and 2.
        NodeImpl curNode = this;
        int index = 0;

        while (curNode != null) {
            // The node takes its number first. ElementImpl.updateDocumentOrder then gets the next
            // free index, and its result becomes the next index, so whatever it numbers lies
            // between the element and its first child.
            curNode.setDocumentOrder(index++);

            if (curNode.getNodeType() == Node.ELEMENT_NODE) {
                index = ((ElementImpl) curNode).updateDocumentOrder(index);
            }

            if (curNode.hasChildNodes()) {
                curNode = (NodeImpl) curNode.getFirstChild();
                continue;
            }

            // Climbs back up to the nearest ancestor that has a next sibling, stopping at the
            // fragment itself.
            while (curNode != this && curNode.getNextSibling() == null) {
                curNode = (NodeImpl) curNode.getParentNode();
            }
            // Reaching the fragment again ends the walk.
            curNode = (curNode == this) ? null : (NodeImpl) curNode.getNextSibling();
        }

        // The order is marked current only after the whole walk. An exception part-way leaves it
        // stale and renumbered on the next call.
        setOrderCurrent(true);
    }

    // constructor

    protected DocumentFragmentImpl(DocumentImpl document)
    {
        super(document, "#document-fragment", null);
    }

    /**
     * -1 means the nodes have never been numbered.
     */
    private int orderChangeCount = -1;
}
