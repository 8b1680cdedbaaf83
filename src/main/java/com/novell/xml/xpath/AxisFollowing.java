/*
 * Yields the nodes after the context in document order, excluding its descendants: each following
 * sibling, then that sibling's descendants through an inner AxisDescendant, climbing to the parent
 * when siblings run out.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AxisFollowing extends AxisElement
{

  protected class Mark extends AxisMark
  {

    private Node        sibling;
    private Node        following;
    private ContextListMark mark;

    public Mark(AxisFollowing axis)
    {
      super(axis);

      this.sibling = axis.sibling;
      this.following = axis.following;

      // Also marks the inner descendant walk, so a rewind resumes inside a sibling's subtree.
      mark = axis.descendants.getMark();
    }

    public void restoreState(AxisFollowing axis)
    {
      super.restoreState(axis);

      axis.sibling = this.sibling;
      axis.following = this.following;
      axis.descendants.returnToMark( mark );
    }
  }

  private Node              sibling;
  private Node              following;
  private AxisDescendant    descendants = new AxisDescendant();

  public String toString()
  {
    return "following";
  }

  public void done()
  {
    super.done();

    sibling = null;
    following = null;
    descendants.done();
  }

  public Node first()
  {
    init();

    sibling = getContextNode();

    following = null;

    return next();
  }

  public Node next()
  {
    // E.g. for context B in <A><B/><C><D/></C></A>, first() finds sibling C and returns it; the
    // next call sees following == sibling and starts descendants on C, giving D; then descendants
    // end, C has no next sibling, and the loop climbs through A to the top and returns null.
    do
    {
      if (following != null)
      {
        if (following != sibling) // Sibling isn't included in descendants
          following = descendants.next();
        else
        {
          // Search through the children of the sibling for a following node
          descendants.setup(sibling, stripper );
          following = descendants.first();
        }
      }

      // With no pending node, moves to the next sibling, or to the parent when none is left; the
      // climb ends when the parent is null.
      while (following == null && sibling != null)
      {
        following = XPathUtil.getNextSibling(sibling);

        if (following == null)
        {
          sibling = sibling.getParentNode();
        }
        else
        {
          sibling = following;
        }
      }

    } while( following != null && stripNode( following ));

    return incPosition(following);
  }

  public ContextListMark getMark()
  {
    return new Mark(this);
  }

  public Node  returnToMark(ContextListMark mark)
  {
    ((Mark) mark).restoreState(this);
    return following;
  }

}
