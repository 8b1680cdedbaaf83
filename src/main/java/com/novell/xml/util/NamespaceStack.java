package com.novell.xml.util;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Stack that remembers namespace name definitions for nested elements.
 */
public class NamespaceStack {

  /**
   * Create a NamespaceStack.
   *
   */
  public NamespaceStack() {
    // The xml prefix is bound at the bottom of the stack and is never popped.
    add("xml", NamespaceName.XML_NAMESPACE);
  }

  /**
   * Start a new scope in the NamespaceStack.
   *
   */
  public void push() {
		// Each push stores two ints, top and end; stackTop moves in steps of 2, so reaching
		// pointerStackSize means the array is full and is doubled.
		if (stackTop == pointerStackSize){
			int[] newStack = new int[pointerStackSize*2];
			System.arraycopy(pointerStack, 0, newStack, 0, pointerStackSize);
			pointerStack = newStack;
			pointerStackSize *= 2;
		}
    pointerStack[stackTop++] = top;
    pointerStack[stackTop++] = end;
  }

  /**
   * Pop the NamespaceStack to leave the current scope.
   *
   */
  public void pop() {
    end = pointerStack[--stackTop];
    top = pointerStack[--stackTop];
    // Removes every declaration added since the matching push, keeping the two parallel lists the
    // same length.
    while (end < namespaceList.size()) {
      int last = namespaceList.size() - 1;
      namespaceList.remove(last);
      prefixList.remove(last);
    }
  }

  /**
   * Add a namespace name declaration to the stack.
   * 
   * @param prefix the prefix being declared
   * @param namespaceName the namespace name the prefix is bound to
   * @returns true if the entry did not already exist
   */
  public boolean add(String prefix, NamespaceName namespaceName) {
    // skip the declaration if the prefix is already bound to this namespace name
    for (int i = end - 1; i >= 0; i--)
      if (prefix.equals(prefixList.get(i))) {
        if (namespaceName.equals(namespaceList.get(i)))
          return false;
        break;
      }
    // add prefix and namespaceName to NamespaceStack
    prefixList.add(prefix);
    namespaceList.add(namespaceName);
    ++end;
    return true;
  }

  /**
   * Find a namespace name for a prefix in the scope in the stack.
   * 
   * @param prefix the prefix to find the Namespace name for
   * @returns the prefix's namespace name, or null if not found
   */
  public NamespaceName getNamespaceName(String prefix) {
    // check for prefix in scope
    for (int i = end - 1; i >= 0; i--) {
      if (prefix.equals(prefixList.get(i)))
        return (NamespaceName)namespaceList.get(i);
    }
    // return NULL_NAMESPACE for prefix=="" (no default namespace declared)
    return prefix.length() == 0 ? NamespaceName.NULL_NAMESPACE : null;
  }

  // parallel lists of declared namespace names and their prefixes
  private final List namespaceList = new ArrayList(16);
  private final List prefixList = new ArrayList(16);

  private int pointerStack[]= new int[32];
  private int pointerStackSize = 32;
  private int stackTop;

  // pointers to the top and end of the current scope
  private int top = 0;
  private int end = 0;
}
