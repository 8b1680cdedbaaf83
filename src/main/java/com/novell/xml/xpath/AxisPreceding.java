package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * Walks the XPath preceding axis in reverse document order, skipping the context node's ancestors
 * by tracking the next ancestor to step over.
 */
public class AxisPreceding extends AxisElement
{
    public AxisPreceding()
    {
    }

    public String toString()
    {
        return "preceding";
    }

    public void done()
    {
        super.done();
        preceding = null;
        ancestor = null;
    }

    /**
     * Restarts the walk from the context node; a null context leaves both cursors null so next()
     * returns null.
     */
    public Node first()
    {
        init();

        preceding = getContextNode();
        if (null != preceding)
        {
            // The parent is the first ancestor to be skipped when the walk climbs back up.
            ancestor = preceding.getParentNode();
        }
        else
        {
            ancestor = null;
        }
        return next();
    }

    /**
     * Each call yields the deepest last descendant of the previous sibling, or climbs to a parent
     * that is not an ancestor, repeating while stripNode rejects the candidate.
     */
    public Node next()
    {
        Node startNode;
        do
        {
            if (preceding != null)
            {
                startNode = preceding;
                preceding = XPathUtil.getPreviousSibling(preceding);

                if (null != preceding)
                {
                    // Returns the last descendant of the previous sibling
                    // without popping it back up to this parent
                    startNode = preceding;
                    // Descends to the last leaf so children come before their parent in reverse
                    // order.
                    preceding = getLastDescendant(preceding);

                    if (null == preceding)
                    {
                        // A sibling with no children is itself the next node.
                        preceding = startNode;
                    }
                }
                else
                {

                    // No more previous siblings, return the parent unless
                    // it has started to move up to the parent's ancestor
                    // axis.
                    do
                    {
                        preceding = startNode.getParentNode();
                        startNode = preceding;

                        // Reaching the tracked ancestor means the climb is on the context node's
                        // ancestor chain, which is not part of this axis.
                        if ((null != preceding) && (preceding == ancestor))
                        {
                            // Gone too far.  Instead of returning the 'ancestor node',
                            // go to its previous sibling to continue things.
                            ancestor = preceding.getParentNode();
                            // Moves the tracked ancestor one level up before stepping sideways, so
                            // the next climb recognises the grandparent.
                            preceding = XPathUtil.getPreviousSibling(preceding);
                        }
                    }
                    while ((null == preceding) && (null != startNode));
                }
            }

        }
        while (preceding != null && stripNode(preceding));

        // incPosition counts only non-null nodes, so the end of the axis leaves the position
        // unchanged.
        return incPosition(preceding);
    }

    public int order()
    {
        return ContextNodeList.REVERSE_DOCUMENT_ORDER;
    }

    /**
     * Returns the deepest last descendant of parent, or null when parent has no children.
     */
    private Node getLastDescendant(Node parent)
    {
        if (parent == null)
            return null;

        Node descendant = parent.getLastChild();
        Node tmp        = descendant;

        while (null != tmp)
        {
            descendant = tmp;
            tmp = tmp.getLastChild();
        }

        // Step back to the first of a run of adjacent text nodes
        if (descendant != null && XPathUtil.getNodeType(descendant) == Node.TEXT_NODE)
        {
            // When the leaf is text, backs up to the first of adjacent text nodes so a run of text
            // is visited once, from its start.
            while (descendant.getPreviousSibling() != null &&
                   XPathUtil.getNodeType(descendant.getPreviousSibling()) == Node.TEXT_NODE)
                descendant = descendant.getPreviousSibling();
        }
        return descendant;
    }

    public ContextListMark getMark()
    {
        return new Mark(this);
    }

    /**
     * Restores both cursors and returns the node that was current when the mark was taken.
     */
    public Node returnToMark(ContextListMark mark)
    {
        ((Mark)mark).restoreState(this);
        return preceding;
    }

    /**
     * Snapshot of both cursors plus the base axis state, so a list can be rewound after a
     * look-ahead such as counting.
     */
    protected class Mark extends Axis.AxisMark
    {
        public Mark(AxisPreceding list)
        {
            super(list);
            preceding = list.preceding;
            ancestor = list.ancestor;
        }

        public void restoreState(AxisPreceding list)
        {
            super.restoreState(list);
            list.preceding = preceding;
            list.ancestor = ancestor;
        }

        private Node preceding;
        private Node ancestor;
    }

    private Node preceding;
    private Node ancestor;
}
