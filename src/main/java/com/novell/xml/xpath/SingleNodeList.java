package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * A ContextNodeList implementation that contains a single node.  It
 * provides no marks; returning to a mark always yields the single node.
 */
public class SingleNodeList implements ContextNodeList
   {
   /**
    * Resetting firstCalled makes position() report 0 again until first() is called.
    */
   public void setNode(Node node)
      {
      this.node = node;
      firstCalled = false;
      }
   
   public Node first() throws XPathEvaluationException
      {
      firstCalled = true;
      return node;
      }
   
   public Node next() throws XPathEvaluationException
      {
      return null;
      }
   
   public int count() throws XPathEvaluationException
      {
      return 1;
      }
   
   /**
    * Returns 0 before first() and 1 after it, since next() never yields a second node.
    */
   public int position()
      {
      return firstCalled ? 1 : 0;
      }
   
   public int order()
      {
      return DOCUMENT_ORDER;
      }
   
   public ContextListMark getMark()
      {
      return null;
      }
   
   public Node returnToMark(ContextListMark mark)
      {
      return node;
      }
   
   private Node node;
   private boolean firstCalled;
   }
