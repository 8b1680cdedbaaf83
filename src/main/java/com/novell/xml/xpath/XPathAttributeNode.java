package com.novell.xml.xpath;

import com.novell.xml.dom.NodeDecorator;

import org.w3c.dom.Node;

/**
 * An XPath-specific attribute node that returns its owner element as its
 * parent, so that the attribute can be located in the document for
 * comparison purposes.
 */
public class XPathAttributeNode extends NodeDecorator implements Comparable
   {
   public XPathAttributeNode(Node impl, Node ownerElement)
      {
      super(impl);
      this.ownerElement = ownerElement;
      }

   /**
    * In DOM an attribute has no parent node; returning the owner element lets the attribute be
    * placed in the document for comparison.
    */
   public final Node getParentNode()
      {
      return ownerElement;
      }

   public int compareTo(Object obj)
      {
      XPathAttributeNode otherNodeData = (XPathAttributeNode)obj;
      // Orders by node name only, so two attributes with the same name compare as 0; any other
      // type throws ClassCastException.
      return node.getNodeName().compareTo(otherNodeData.node.getNodeName());
      }

   public boolean equals(Object obj)
      {
      boolean isEqual = false;
      
      // Equality holds only when the node fields are the same object, not when they are merely
      // equal in content.
      if (obj instanceof XPathAttributeNode && obj != null)
         isEqual = node == ((XPathAttributeNode)obj).node;
         
      return isEqual;
      }
      
   private final Node ownerElement;
   }
