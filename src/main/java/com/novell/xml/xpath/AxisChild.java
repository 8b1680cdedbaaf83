/*
 * Yields the children of the context node in sibling order, skipping text and CDATA nodes that the
 * whitespace stripper removes.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AxisChild extends AxisElement
{

  private Node child;

  public String toString()
  {
    return "child";
  }

  public void done()
  {
    super.done();

    child = null;
  }

  public Node first()
  {
    init();

    child = getContextNode();

    // An attribute's DOM children, such as its text, are not XPath children, so an attribute gives
    // an empty axis.
    if (child.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      child = null;
    }

    if( child != null ){
        child = child.getFirstChild();
        while( child != null && stripNode( child )){
            child = XPathUtil.getNextSibling( child );
        }
    }
    return incPosition(child);
  }

  public Node next()
  {
    // Once child is null the axis stays exhausted, so further next() calls return null without
    // moving position.
    if( child != null ){
        child = XPathUtil.getNextSibling( child );
        while( child != null && stripNode( child )){
            child = XPathUtil.getNextSibling( child );
        }
    }

    return incPosition(child);
  }

  public ContextListMark getMark()
  {
    return new Mark(this);
  }

  public Node returnToMark(ContextListMark mark)
  {
    ((Mark) mark).restoreState(this);
    return child;
  }

  protected class Mark extends AxisMark
  {

    private Node child;

    public Mark(AxisChild axis)
    {
      super(axis);

      this.child = axis.child;
    }

    public void restoreState(AxisChild axis)
    {
      super.restoreState(axis);

      axis.child = this.child;
    }
  }

}
