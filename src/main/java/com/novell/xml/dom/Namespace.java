/*
 * Adds to Node a namespace node type with code -1 and an accessor for the node's NamespaceName.
 */
package com.novell.xml.dom;

import com.novell.xml.util.NamespaceName;

import org.w3c.dom.Node;

public interface Namespace extends Node
{
  public static final short NAMESPACE_NODE = -1;

  public NamespaceName getNamespaceName();
}
