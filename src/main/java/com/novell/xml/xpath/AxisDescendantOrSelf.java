package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AxisDescendantOrSelf extends AxisDescendant
{

  public String toString()
  {
    return "descendant-or-self";
  }

  /**
   * Returns the context node first. child is left equal to it, which tells next() to start on its
   * children.
   */
  public Node first()
  {
    init();

    child = getContextNode();
    Node self = child;

    // An attribute is returned as itself but has no descendants
    if (self != null && self.getNodeType() == Node.ATTRIBUTE_NODE)
      child = null;

    return incPosition(self);
  }

  public Node next()
  {
    Node retVal;

    // child equals the context node only right after first(). For an attribute context first() set
    // child to null, so nothing follows.
    if (child == getContextNode())
    {
      child = child.getFirstChild();
      // A first child that whitespace stripping removes is passed over as next() does.
      if (child != null && stripNode(child))
        retVal = super.next();
      else
        retVal = incPosition(child);
    }
    else
    {
      retVal = super.next();
    }

    return retVal;
  }

}
