/*
 * Same upward walk as AxisAncestor, except that first() returns the context node itself before its
 * parents.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AxisAncestorOrSelf extends AxisAncestor
{

  public String toString()
  {
    return "ancestor-or-self";
  }

  public Node first()
  {
    init();

    this.ancestor = getContextNode();

    return incPosition(this.ancestor);
  }

}
