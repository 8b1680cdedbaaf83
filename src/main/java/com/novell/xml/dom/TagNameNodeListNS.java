package com.novell.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Live <code>NodeList</code> of the descendant elements of a root node
 * whose namespace URI and local name match; either may be the wildcard
 * <code>"*"</code>. The list is filled lazily in document order.
 **/
public class TagNameNodeListNS implements NodeList
{
    /**
     * Cache of matches found so far, always a prefix of the full match sequence in document order;
     * it is cleared whenever the root's change count moves.
     */
    private List nodeList;

    private int rootState; // Change count of rootNode when the list was last valid
    private final String namespaceURI, localName;

    // Hoisted wildcard checks for the local name and namespace URI
    private final boolean wildLocalName;
    private final boolean wildNamespaceURI;

    private final NodeImpl rootNode;

    // Return the node at the given index in document order.
    public Node item(int index)
    {

        // If the current state of the tree does not match our initial state
        // then rebuild our internal list.
        if (rootState != rootNode.getChangeCount())
        {
            // Any change under the root may shift or remove earlier matches, so the whole cache is
            // dropped rather than patched.
            nodeList.clear();
            rootState = rootNode.getChangeCount();
        }

        int size = nodeList.size();

        if (index >= size)
        {

            // Try to get the last known reference. This takes advantage
            // of the fact that it is often accessed item-by-item starting
            // at 0.
            Node prev = (size > 0) ? (Node) nodeList.get(size - 1) : null;
            // An empty cache restarts the walk at the root itself, which is never added because
            // next() only returns nodes after it.
            if (prev == null)
                prev = rootNode;

            // If we have to get further reference
            while (prev != null && index >= size)
            {
                // Each step resumes from the last match, so reading items 0,1,2... in turn costs
                // one traversal overall instead of one per call.
                prev = next(prev);

                if (prev != null)
                {
                    nodeList.add(prev);
                    size++;
                }

            }
        }
        if (index < size)
            return (Node) nodeList.get(index);
        else
            return null;
    }

    /**
    * Return the count of nodes.
    */
    public int getLength()
    {
        // No index can reach Integer.MAX_VALUE, so this walks the whole subtree and fills the
        // cache completely.
        item(Integer.MAX_VALUE); // makes sure that list has all of the info
        return nodeList.size();
    }

    /**
     * Construct a node list reference for nodes with matching local names
     * and namespace URIs starting with (but not including) rootNode.
     **/
    protected TagNameNodeListNS(
        NodeImpl rootNode,
        String namespaceURI,
        String localName)
    {
        this.namespaceURI = namespaceURI;
        this.localName = localName;

        this.rootNode = rootNode;
        // localName must not be null here or this throws; namespaceURI may be null and then only
        // matches elements without a namespace.
        this.wildLocalName = localName.equals("*");
        this.wildNamespaceURI = namespaceURI != null && namespaceURI.equals("*");

        this.nodeList = new ArrayList();

        // Taken after the cache is created, so the first item() call sees a matching state and
        // keeps the empty cache.
        rootState = rootNode.getChangeCount();
    }

    /**
     * Return the next matching element after the given node in document
     * order, staying below the root node. A null return value indicates
     * completion of the traversal.
     **/
    protected Node next(Node node)
    {
        // Outer loop to get nodes until we match a name.
        while (node != null)
        {
            // Depth-first: children first, then siblings.
            Node next = node.getFirstChild();
            if (next == null)
            {
                // A childless root ends the walk at once; without this check the walk would step
                // to the root's siblings.
                if (node == rootNode)
                    return null; // Do not go beyond root node

                // Try next sibling
                next = node.getNextSibling();
            }

            // Climb up until an ancestor has a next sibling.
            while (next == null)
            {
                node = node.getParentNode();

                // Climbing back to the root means the subtree is exhausted, so the root's own
                // siblings are never visited.
                if (node == rootNode)
                    return null; // Do not go beyond root node

                next = node.getNextSibling();
            }
            node = next;

            // Only elements are tested; text, comments and other node types are stepped through
            // but never returned.
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {

                // Accept this node if the local name and namespace match.
                if (((wildLocalName
                    || DOMUtil.stringsEqual(localName, node.getLocalName()))
                    && (wildNamespaceURI
                        || DOMUtil.stringsEqual(
                            namespaceURI,
                            node.getNamespaceURI()))))
                {
                    return node;
                }
            }
        }
        return null;
    }

}
