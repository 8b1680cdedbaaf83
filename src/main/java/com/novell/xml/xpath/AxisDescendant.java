package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * Walks the subtree below the context node in document order, excluding the context node itself.
 */
public class AxisDescendant extends AxisElement
{

  protected Node child;

  public String toString()
  {
    return "descendant";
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

    if (child.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      child = null;
    }
    else
    {
      child = child.getFirstChild();
      // A first child that whitespace stripping removes is passed over as next() does.
      if (child != null && stripNode(child))
        return next();
    }

    return incPosition(child);
  }

  public Node next()
  {

    if (child != null)
    {
      Node top = child;
      do
      {
        // Depth first: a node's children come before its next sibling.
        if (child.hasChildNodes())
        {
          child = child.getFirstChild();
          top = child;
        }
        else
        {
          child = XPathUtil.getNextSibling(child);

          // When no sibling is left, climb toward the context node and try each ancestor's next
          // sibling. Reaching the context node or the top ends the walk, so nodes outside the
          // subtree are never returned.
          while (child == null && top != null)
          {
            child = top.getParentNode();
            top = child;

            if (child == getContextNode() || child == null)
            {
              child = null;
              top = null;
            }
            else
            {
              child = XPathUtil.getNextSibling(child);
            }
          }

        }

        // Filter out white space
      } while ((child != null) && (stripNode(child)));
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

    public Mark(AxisDescendant axis)
    {
      super(axis);

      this.child = axis.child;
    }

    public void restoreState(AxisDescendant axis)
    {
      super.restoreState(axis);

      axis.child = this.child;
    }
  }
}
