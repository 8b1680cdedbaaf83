package com.novell.xml.dom;

import com.novell.xml.util.NamespaceName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * For internal implementation use and specific methods required by DOM that
 * are not part of the DOM specification. This is considered private to the
 * developer.
 */
public class NamespaceImpl extends NodeImpl implements Namespace
{
  // Implement abstract methods inherited from Node.
  public short getNodeType()
  {
    return NAMESPACE_NODE;
  }

  public Node getParentNode()
  {
    // The parent is the owning element, null until setOwningElement is called by the attribute
    // map.
    return ownerElement;
  }

  /** 
   * Returns the namespace name as a string
   */
  public String getNodeValue() throws DOMException
  {
    return namespaceName.getString();
  }

  /** Set the owner element. */
  public void setOwningElement(Element owner)
  {
    this.ownerElement = owner;
  }

  /** Returns the namespace name */
  public NamespaceName getNamespaceName()
  {
    return namespaceName;
  }

  public String getBaseURI()
  {
    if (baseURI == null) 
    {
      // Use the nearest ancestor that has a base URI.
      NodeImpl node = (NodeImpl) ownerElement;
      // Walks up from the owning element until a node with a base URI is found; with no owner the
      // result is null.
      while (node != null && node.baseURI == null) {
        node = node.parentNode;
      }
      return node == null ? null : node.baseURI;
    } 
    return baseURI;
  }

  // The element owning this namespace node.
  protected Element ownerElement = null;
  
  // The Namespace's name
  protected NamespaceName namespaceName;

  protected NamespaceImpl(DocumentImpl doc, String name, String value)
  {
    super(doc, name, null);
    // The node value is kept only as the namespace name; getNodeValue reads it back as a string.
    namespaceName = new NamespaceName(value);
  }
}
