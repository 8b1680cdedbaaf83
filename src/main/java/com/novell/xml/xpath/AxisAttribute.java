/*
 * Yields the context element's attributes one by one from its NamedNodeMap, passing over namespace
 * declarations. Nodes of this DOM implementation are switched into XPath behaviour in place; other
 * nodes are wrapped with the context node as their parent.
 */
package com.novell.xml.xpath;

import com.novell.xml.dom.NodeImpl;
import com.novell.xml.util.XMLUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AxisAttribute extends Axis
{

  NamedNodeMap nodeMap;
  Node         lastNode;
  /**
   * Index of the last map entry examined; it starts at -1 so the first increment reads item 0.
   */
  int          mapIndex;

  public String toString()
  {
    return "attribute";
  }

  public Node first()
  {
    init();

    if (getContextNode() != null)
    {
      nodeMap = getContextNode().getAttributes();
      mapIndex = -1;
    }
    return next();
  }

  public void done()
  {
    super.done();

    nodeMap = null;
    lastNode = null;
  }

  public Node next()
  {
    Node retVal = null;

    if (nodeMap != null)
    {
      do
      {
        // NamedNodeMap.item returns null past the end, which ends both the skip loop and the axis.
        retVal = nodeMap.item(++mapIndex);
      } while (retVal != null && !isAttributeNode(retVal));

      if (retVal != null)
      {
        if( retVal instanceof NodeImpl ){
            ((NodeImpl) retVal).setXPathBehavior(true);
        } else {
            retVal = new XPathAttributeNode(retVal, getContextNode());
        }
      }
    }

    // Kept so that returnToMark can give back the node last returned, wrapper nodes included.
    lastNode = retVal;

    return incPosition(retVal);
  }

  public int principalNodeType()
  {
    return Node.ATTRIBUTE_NODE;
  }

  public ContextListMark getMark()
  {
    return new Mark(this);
  }

  public Node returnToMark(ContextListMark mark)
  {
    ((Mark) mark).restoreState(this);
    return lastNode;
  }

  private boolean isAttributeNode( Node node ){
      // Names that XMLUtil.isNamespaceDecl recognises as declarations belong on the namespace
      // axis, not here.
      return (! XMLUtil.isNamespaceDecl( node.getNodeName()));
  }

  protected class Mark extends AxisMark
  {

    int  index;
    Node lastNode;

    public Mark(AxisAttribute axis)
    {
      super(axis);

      this.index = axis.mapIndex;
      this.lastNode = axis.lastNode;
    }

    public void restoreState(AxisAttribute axis)
    {
      super.restoreState(axis);

      axis.mapIndex = this.index;
      axis.lastNode = lastNode;
    }
  }

}
