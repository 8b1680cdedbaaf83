/*
 * Fixes the principal node type at element for every axis that extends it.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public abstract class AxisElement extends Axis
{

  public int principalNodeType()
  {
    return Node.ELEMENT_NODE;
  }

}
