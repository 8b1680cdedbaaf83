/*
 * Stores a set of DOM nodes for an owner node, reachable by node name, by namespace URI plus local
 * name, or by index. All nodes live in one list that is sorted by node name only when needed.
 * Appending a new node sets needSort, and the next name lookup or indexed read sorts the list
 * before using it. Every change first passes the owner's gateModify call. When the owner is an
 * element, addNode and removeNode keep each attribute's owning element, the document's ID registry
 * and the element's namespace check in step with the list.
 */
package com.novell.xml.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An implementation of {@link NamedNodeMap}.
 */
public class NamedNodeMapImpl implements NamedNodeMap
{
  /** Get an item by name. */
  public Node getNamedItem(String name)
  {
    // findItem returns the binary-search result, which is negative when the name is absent, so
    // only a non-negative value is a usable index.
    int idx = findItem(name);
    if (idx >= 0)
      return (Node) nodeList.get(idx);
    return null;
  }

  /** Set named item and return replaced item, if any. */
  public Node setNamedItem(Node arg) throws DOMException
  {
    // The owner-document check comes before gateModify, so a node from another document fails with
    // WRONG_DOCUMENT_ERR.
    if (arg.getOwnerDocument() != owner.getOwnerDocument()) {
      throw new DOMExceptionImpl(
        DOMException.WRONG_DOCUMENT_ERR, null);
    }
    owner.gateModify();
    // An attribute already attached to a different element is refused, while one this element
    // already owns falls through to normal replacement.
    if (arg.getNodeType() == Node.ATTRIBUTE_NODE &&
        ((AttrImpl)arg).isInUse() &&
        ((AttrImpl)arg).getOwnerElement() != owner)
    {
      throw new DOMExceptionImpl(
        DOMException.INUSE_ATTRIBUTE_ERR, null);
    }
    int idx = findItem(arg.getNodeName());
    if (idx >= 0) {
      // Replacing an existing node.
      Node ret = (Node) nodeList.get(idx);
      // The old node is detached before the new one takes its slot, so its owner link and any ID
      // entry are cleared before addNode registers the new node. The slot keeps its position
      // because both nodes have the searched name.
      removeNode(ret);
      nodeList.set(idx, arg);
      addNode(arg);
      return ret;
    }
    else {
      // New node
      nodeList.add(arg);
      addNode(arg);
      // Appending breaks name order, and sorting waits for the next findItem or item call. For
      // example, adding b then a leaves [b, a] until getNamedItem("a") sorts it to [a, b] and
      // finds index 0.
      needSort = true;
    }
    return null;
  }

  /** Remove the named item from the map.  Return the node for the removed item. */
  public Node removeNamedItem(String name) throws DOMException
  {
    owner.gateModify();
    int idx = findItem(name);
    if (idx >= 0) {
      // Removing one entry keeps the rest in order, so needSort is left unchanged.
      Node ret = (Node) nodeList.remove(idx);
      removeNode(ret);
      return ret;
    }
    else {
      // An absent name raises NOT_FOUND_ERR instead of returning null.
      throw new DOMExceptionImpl(
        DOMException.NOT_FOUND_ERR, null);
    }
  }

  /** Return an item in the map by index. */
  public Node item(int idx)
  {
    // Any negative index, or one equal to or above the length, returns null without sorting.
    if (0 <= idx && idx < nodeList.size())
    {
      // Indexes follow name order, so pending appends are sorted first.
      if (needSort)
        sort();
      return (Node) nodeList.get(idx);
    }
    return null;
  }

  /** Return the number of nodes in the map. */
  public int getLength()
  {
    return nodeList.size();
  }

  /** Get an item by local and namespace names. */
  public Node getNamedItemNS(String namespaceURI, String localName)
  {
    // Unlike findItem, this scans the list linearly and needs no sort.
    int idx = findItemNS(namespaceURI, localName);
    if (idx >= 0)
      return (Node) nodeList.get(idx);
    return null;
  }

  /** Set named item and return replaced item, if any. */
  public Node setNamedItemNS(Node arg) throws DOMException {
    if (arg.getOwnerDocument() != owner.getOwnerDocument()) {
      throw new DOMExceptionImpl(
        DOMException.WRONG_DOCUMENT_ERR, null);
    }
    owner.gateModify();
    if (arg.getNodeType() == Node.ATTRIBUTE_NODE &&
        ((AttrImpl)arg).isInUse() &&
        ((AttrImpl)arg).getOwnerElement() != owner)
    {
      throw new DOMExceptionImpl(
        DOMException.INUSE_ATTRIBUTE_ERR, null);
    }
    int idx = findItemNS(arg.getNamespaceURI(), arg.getLocalName());
    if (idx >= 0) {
      // Replacing an existing node.
      Node ret = (Node) nodeList.get(idx);
      removeNode(ret);
      nodeList.set(idx, arg);
      addNode(arg);
      return ret;
    }
    else {
      // New node
      nodeList.add(arg);
      addNode(arg);
      needSort = true;
    }
    return null;
  }

  /**
   * Remove the named item from the map.
   * Return the node for the removed item.
   */
  public Node removeNamedItemNS(String namespaceURI, String localName)
    throws DOMException
  {
    owner.gateModify();
    int idx = findItemNS(namespaceURI, localName);
    if (idx >= 0) {
      Node ret = (Node) nodeList.remove(idx);
      removeNode(ret);
      return ret;
    }
    else {
      throw new DOMExceptionImpl(
        DOMException.NOT_FOUND_ERR, null);
    }
  }

  /** Clone this node map. */
  public NamedNodeMapImpl cloneThis(NodeImpl owner)
  {
    NamedNodeMapImpl ret = new NamedNodeMapImpl(owner);

    int len = nodeList.size();
    // The clones are added in the source's order, so the copied needSort flag still matches them.
    ret.needSort = needSort;
    for (int i = 0; i < len; i++)
      ret.nodeList.add(((Node) nodeList.get(i)).cloneNode(true));
    return ret;
  }

  protected NamedNodeMapImpl(NodeImpl owner)
  {
    this.owner = owner;
  }

  protected void sort()
  {
    // Keep the nodes ordered by name so findItem can binary search.
    Collections.sort(nodeList, nameComparator);
    needSort = false;
  }

  protected int findItem(String name)
  {
    if (needSort)
      sort();
    // nameComparator accepts the String key on either side, so the search compares it directly
    // with each node's name.
    return Collections.binarySearch(nodeList, name, nameComparator);
  }

  protected int findItemNS(String namespaceURI, String localName)
  {
    int nodeCount = nodeList.size();
    for (int i=0; i<nodeCount; i++)
    {
      Node n = (Node) nodeList.get(i);
      String nLocalName = n.getLocalName();
      // Returns the index of the first node whose namespace URI and local name both match under
      // DOMUtil.stringsEqual, or -1 if none does.
      if (DOMUtil.stringsEqual(namespaceURI, n.getNamespaceURI()) &&
          DOMUtil.stringsEqual(localName, nLocalName))
      {
        return i;
      }
    }
    return -1;
  }

  protected void removeNode(Node n)
  {
    // This bookkeeping runs only when the owner is an element; for other owners only the list
    // changes.
    if (owner.getNodeType() == Node.ELEMENT_NODE)
    {
      short t = n.getNodeType();
      if (t == Node.ATTRIBUTE_NODE)
      {
        // An ID attribute is unregistered by its current value, which must match the value addNode
        // registered.
        if (((AttrImpl) n).isId() && owner.document != null) {
          owner.document.removeId(n.getNodeValue());
        }
        ((AttrImpl) n).setOwningElement(null);
        checkNamespaceAttr((AttrImpl)n);
      }
      else if (t == Namespace.NAMESPACE_NODE)
      {
        ((NamespaceImpl) n).setOwningElement(null);
      }
    }
  }

  protected void addNode(Node n)
  {
    if (owner.getNodeType() == Node.ELEMENT_NODE)
    {
      short t = n.getNodeType();
      if (t == Node.ATTRIBUTE_NODE)
      {
        if (((AttrImpl) n).isId() && owner.document != null) {
          owner.document.addId((ElementImpl)owner, n.getNodeValue());
        }
        ((AttrImpl) n).setOwningElement((Element) owner);
        checkNamespaceAttr((AttrImpl) n);
      }
      else if (t == Namespace.NAMESPACE_NODE)
      {
        ((NamespaceImpl) n).setOwningElement((Element) owner);
      }
    }
  }

  protected void checkNamespaceAttr(AttrImpl n)
  {
    ((ElementImpl)owner).checkNamespaceAttr(n.getNodeName());
  }


  private List nodeList = new ArrayList(1);

  /**
   * True after an append, until sort runs; while false, nodeList is in node-name order.
   */
  private boolean needSort = false;
  private NodeImpl owner = null;

  private static NameComparator nameComparator = new NameComparator();

  /**
   * Orders nodes by node name using String.compareTo, and treats a bare String on either side as a
   * name, so binarySearch can pass a name as its key.
   */
  private static class NameComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      if (o1 instanceof String) {
        return ((String)o1).compareTo(((Node)o2).getNodeName());
      } else if (o2 instanceof String) {
        return ((Node)o1).getNodeName().compareTo((String) o2);
      } else {
        return ((Node)o1).getNodeName().compareTo(((Node)o2).getNodeName());
      }
    }

    /**
     * Two comparators are equal only when they are the same instance.
     */
    public boolean equals(Object obj)
    {
      return this == obj;
    }
  }
}
