package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * An interface that provides a way to filter the results of predicates
 * and steps according to the XSLT white space stripping rules.  This
 * allows the XPath and DOM layers to remain ignorant of the filtering
 * while providing hooks for the definition of what nodes are filtered
 * in/out of the XPath node set.
 */
public interface WhitespaceStripper
   {
   /**
    * Returns a flag indicating whether this node is eligible
    * for stripping from a node set.
    *
    * @param node the node to test
    * @return true if this node should be filtered from the node set.
    */
   public boolean stripNode(Node node);
   }
