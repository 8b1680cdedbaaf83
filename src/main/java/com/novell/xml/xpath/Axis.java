/*
 * Base cursor for XPath axes: setup() binds a context node and a whitespace stripper, first()
 * restarts the walk, and next() advances, with index counting the nodes returned so far. Marks
 * snapshot the cursor so count() can scan ahead and rewind, and done() drops the node references.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public abstract class Axis implements ContextNodeList
{

  private Node contextNode;
  private int index;
  /**
   * -1 means the total is not yet known; init() resets it, so each first() makes count() compute
   * it again lazily.
   */
  private int count;
  protected WhitespaceStripper stripper;

  public void setup(Node ctxt, WhitespaceStripper stripper)
  {
    contextNode = ctxt;
    this.stripper = stripper;
  }

  public void done()
  {
    contextNode = null;
    stripper = null;
  }

  public abstract int principalNodeType();

  public abstract String toString();

  public int count() throws XPathEvaluationException
  {

    // Walks ahead to the end and rewinds through a mark; e.g. with four nodes on the axis,
    // position() ends at 4, the mark restores the index, and 4 is cached.
    if (count == -1)
    {
      int total;

      ContextListMark mark = getMark();

      count = position();
      while (next() != null)
        ;
      total = position();
      returnToMark(mark);
      count = total;
    }

    return count;
  }

  public int position()
  {
    return index;
  }

  public int order()
  {
    return DOCUMENT_ORDER;
  }

  protected Axis()
  {
    init();
  }

  protected void init()
  {
    index = 0;
    count = -1;
  }

  /**
   * Counts only non-null results, so position() equals the number of nodes returned since the last
   * init(); e.g. after first() and one next() it is 2.
   */
  protected Node incPosition(Node retVal)
  {
    if (retVal != null)
      index++;
    return retVal;
  }

  protected Node getContextNode()
  {
    return contextNode;
  }

  protected boolean stripNode(Node node)
  {
    boolean retVal;
    switch (node.getNodeType())
    {
      // Only text and CDATA nodes are candidates for whitespace stripping
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
          retVal =  stripper.stripNode(node);
        break;
      default:
        retVal = false;
    }
    return retVal;
  }

  /**
   * Saves the base cursor state. Subclasses extend it and declare restoreState taking their own
   * axis type, which overloads this one, so the call through a subclass reference picks the
   * subclass version.
   */
  protected class AxisMark implements ContextListMark
  {
    private int index;
    private int count;
    private Node contextNode;

    public AxisMark(Axis axis)
    {
      this.contextNode = axis.contextNode;
      this.index = axis.index;
      this.count = axis.count;
    }
    public void restoreState(Axis axis)
    {
      axis.contextNode = this.contextNode;
      axis.index = this.index;
      axis.count = this.count;
    }
  }

}
