/*
 * Self axis: first() yields just the context node and next() always returns null, so the axis
 * holds exactly one node, and marks need no extra state beyond the base axis mark.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AxisSelf extends AxisElement
{
    public AxisSelf()
    {
    }

    public String toString()
    {
        return "self";
    }

    public Node first()
    {
        init();
        return incPosition(getContextNode());
    }

    public Node next()
    {
        return null;
    }

    public ContextListMark getMark()
    {
        return new Axis.AxisMark(this);
    }

    public Node returnToMark(ContextListMark mark)
    {
        ((Axis.AxisMark)mark).restoreState(this);
        return getContextNode();
    }
}
