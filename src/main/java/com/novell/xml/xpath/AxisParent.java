/*
 * Yields at most one node, the context's parent; next() always returns null.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AxisParent extends AxisElement
{

  public String toString()
  {
    return "parent";
  }

  public Node first()
  {
    init();
    Node context = getContextNode();
    // Does not call incPosition; position() is derived from count() instead, so it reads 1
    // whenever a parent exists and 0 otherwise.
    return( (context == null) ? null: context.getParentNode());
  }

  public Node next()
  {
    return null;
  }

  public int count()
  {
    Node parentNode;
    Node contextNode;

    contextNode = getContextNode();
    parentNode = (contextNode == null) ? null : contextNode.getParentNode();

    return (parentNode == null) ? 0 : 1;
  }

  public int position()
  {
    return count();
  }

  public ContextListMark getMark()
  {
    return new AxisMark( this );
  }

  /**
   * Recomputes the parent from the restored context node, since this axis stores no cursor of its
   * own.
   */
  public Node returnToMark(ContextListMark mark)
  {
    ((AxisMark) mark).restoreState(this);
    Node context = getContextNode();
    return (context == null) ? null: context.getParentNode();
  }

}
