/*
 * Walks the preceding-sibling axis: first() starts at the context node and steps backwards with
 * XPathUtil.getPreviousSibling, passing over any node stripNode rejects, and next() keeps stepping
 * back from the last node returned. The current position lives in the sibling field, which a Mark
 * captures and restores along with the base axis state, and done() clears it. Nodes come out
 * nearest-first, so the axis reports reverse document order.
 */
package com.novell.xml.xpath;

import com.novell.xml.dom.Namespace;

import org.w3c.dom.Node;

public class AxisPrecedingSibling extends AxisElement
{
    public AxisPrecedingSibling()
    {
    }

    public String toString()
    {
        return "preceding-sibling";
    }

    public void done()
    {
        super.done();
        sibling = null;
    }

    public Node first()
    {
        init();

        sibling = getContextNode();
        short type = sibling.getNodeType();
        // Attribute and namespace nodes have no siblings
        if ((sibling != null) && (type != Node.ATTRIBUTE_NODE) && (type != Namespace.NAMESPACE_NODE))
        {
            do
            {
                // The loop repeats so that a stripped node is skipped rather than returned;
                // reaching null ends the axis.
                sibling = XPathUtil.getPreviousSibling(sibling);
            }
            while (sibling != null && stripNode(sibling));
        }
        else
        {
            sibling = null;
        }
        return incPosition(sibling);
    }

    public Node next()
    {
        // Once the walk has gone past the first sibling, every later call keeps returning null.
        if (sibling != null)
            do
                sibling = XPathUtil.getPreviousSibling(sibling);
            while (sibling != null && stripNode(sibling));
        return incPosition(sibling);
    }

    public int order()
    {
        return ContextNodeList.REVERSE_DOCUMENT_ORDER;
    }

    public ContextListMark getMark()
    {
        return new Mark(this);
    }

    public Node returnToMark(ContextListMark mark)
    {
        ((Mark)mark).restoreState(this);
        return sibling;
    }

    protected class Mark extends Axis.AxisMark
    {
        public Mark(AxisPrecedingSibling list)
        {
            super(list);
            sibling = list.sibling;
        }

        public void restoreState(AxisPrecedingSibling list)
        {
            super.restoreState(list);
            list.sibling = sibling;
        }

        private Node sibling;
    }

    /**
     * Last node returned; null before first() or after the axis has run out.
     */
    private Node sibling;
}
