/*
 * Holds an ordered list of nodes with one cursor and serves as a context node list whose position
 * can be saved and restored through marks.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.ContextListMark;
import com.novell.xml.xpath.ContextNodeList;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

public class CurrentNodeList implements ContextNodeList
{
    public void add(Node node)
    {
        list.add(node);
    }

    public void clear()
    {
        list.clear();
    }

    public Node first()
    {
        index = 0;
        return next();
    }

    public Node next()
    {
        // index counts the nodes already returned, so after first() returns the first node,
        // position() is 1. Past the end, next() returns null and index stays at the size.
        return index < list.size() ? (Node) list.get(index++) : null;
    }

    public int count()
    {
        return list.size();
    }

    public int position()
    {
        return index;
    }

    public int order()
    {
        return UNKNOWN_ORDER;
    }

    public ContextListMark getMark()
    {
        return new Mark(this);
    }

    public Node returnToMark(ContextListMark mark)
    {
        ((Mark)mark).restoreState(this);
        // Restoring a mark resets the cursor and returns the node at that index without advancing
        // it. That node is the one after the node last returned when the mark was taken.
        return index < list.size() ? (Node) list.get(index) : null;
    }

    private List list = new LinkedList();
    private int index;

    protected class Mark implements ContextListMark
    {
        Mark(CurrentNodeList list)
        {
            index = list.index;
        }

        void restoreState(CurrentNodeList list)
        {
            list.index = index;
        }

        private int index;
    }
}
