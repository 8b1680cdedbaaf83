/*
 * Walks from the context node's parent up to the top of the tree, one parent per next(), never
 * returning the context node itself.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AxisAncestor extends AxisElement
{

  protected Node ancestor;

  public String toString()
  {
    return "ancestor";
  }

  public void done()
  {
    super.done();

    ancestor = null;
  }

  public Node first()
  {
    // first() reuses next(): seeding ancestor with the context makes the first step yield its
    // parent, so a node without a parent gives an empty axis.
    init();

    ancestor = getContextNode();

    return next();
  }

  public Node next()
  {
    if (ancestor != null)
    {
      ancestor = ancestor.getParentNode();
    }
    return incPosition(ancestor);
  }

  /**
   * Reports REVERSE_DOCUMENT_ORDER where forward axes report DOCUMENT_ORDER, because this axis runs
   * in reverse document order.
   */
  public int order()
  {
    return REVERSE_DOCUMENT_ORDER;
  }

  public ContextListMark getMark()
  {
    return new Mark(this);
  }

  /**
   * Gives back the node that was current when the mark was taken.
   */
  public Node returnToMark(ContextListMark mark)
  {
    ((Mark) mark).restoreState(this);
    return ancestor;
  }

  protected class Mark extends AxisMark
  {

    private Node ancestor;

    public Mark(AxisAncestor axis)
    {
      super(axis);

      this.ancestor = axis.ancestor;
    }

    public void restoreState(AxisAncestor axis)
    {
      super.restoreState(axis);

      axis.ancestor = this.ancestor;
    }
  }

}
