/*
 * Yields the siblings after the context node in order, skipping text and CDATA nodes that the
 * whitespace stripper removes.
 */
package com.novell.xml.xpath;

import com.novell.xml.dom.Namespace;

import org.w3c.dom.Node;

public class AxisFollowingSibling extends AxisElement
{

  private Node sibling;

  public String toString()
  {
    return "following-sibling";
  }

  public void done()
  {
    super.done();

    sibling = null;
  }

  public Node first()
  {
    short siblingType;
    init();

    sibling = getContextNode();

    // Attributes and namespace nodes have no siblings on this axis, so they, like a null context,
    // give an empty axis.
    siblingType = (sibling == null) ? 0 : sibling.getNodeType();

    // -1 is the namespace node type
    if ((sibling == null) || (siblingType == Node.ATTRIBUTE_NODE) || (siblingType == Namespace.NAMESPACE_NODE))
    {
      sibling = null;
    }
    else
    {
      do
      {
        sibling = XPathUtil.getNextSibling(sibling);
      }while( sibling != null && stripNode( sibling ));
    }

    return incPosition(sibling);
  }

  public Node next()
  {
    // Once sibling is null the axis stays exhausted.
    if (sibling != null)
    {
      do
      {
        sibling = XPathUtil.getNextSibling(sibling);
      }while( sibling != null && stripNode( sibling ));
    }
    return incPosition(sibling);
  }

  public ContextListMark getMark()
  {
    return new Mark(this);
  }

  public Node  returnToMark(ContextListMark mark)
  {
    ((Mark) mark).restoreState(this);
    // Returns the sibling that was current when the mark was taken.
    return sibling;
  }

  protected class Mark extends AxisMark
  {

    private Node sibling;

    public Mark(AxisFollowingSibling axis)
    {
      super(axis);

      this.sibling = axis.sibling;
    }

    public void restoreState(AxisFollowingSibling axis)
    {
      super.restoreState(axis);

      axis.sibling = this.sibling;
    }
  }
}
