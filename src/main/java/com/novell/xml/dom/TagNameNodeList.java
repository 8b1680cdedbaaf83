package com.novell.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that implements a view of nodes with the same element name
 * within a subtree, in document order.  The cached nodes are
 * rebuilt whenever the subtree changes.
 *
 * This view does not include the top element of the subtree.
 */
public class TagNameNodeList
    implements NodeList 
{
    /**
     * Nodes are found lazily, only as far as ix, and cached. The cache is cleared whenever the
     * root's change count differs from the one recorded when it was filled.
     */
    public Node item(int ix) {
        // if root is changed, then rebuild node list
        if (rootState != rootNode.getChangeCount()) {
            nodeList.clear();
            rootState = rootNode.getChangeCount();
        }

        int last_cached = nodeList.size();
        if (ix >= last_cached) {
            // The walk resumes after the last cached match, or from the root when nothing is
            // cached yet.
            Node start_node = (last_cached > 0)
                ? (Node)nodeList.get(last_cached-1)
                : null;
            if (start_node == null) {
                start_node = rootNode;
            }
            Node next = start_node;
            while ((next != null) && (ix >= last_cached)) {
                next = next(next);
                if (next != null) {
                    nodeList.add(next);
                    ++last_cached;
                }
            }
        }

        return (ix < last_cached)
            ? (Node)nodeList.get(ix)
            : null;
    }

    /**
     * Forces a walk of the whole subtree.
     */
    public int getLength() {
        // force everything to be pulled in
        item(Integer.MAX_VALUE);
        return nodeList.size();
    }

    /**
     * Creates a view corresponding to a node or subtree
     *
     * @param root the subtree root
     * @param tag the tag name for matching nodes
     */
    protected TagNameNodeList(NodeImpl root, String tag) {
        tagName = tag;
        rootNode = root;
        wild = tag.equals("*");
        nodeList = new ArrayList();
        rootState = rootNode.getChangeCount();
    }

    /**
     * Pre-order walk that never leaves rootNode's subtree. Returns the next element after node
     * whose name matches, or null when the subtree is exhausted.
     */
    protected Node next(Node node) {
        Node next = null;
        while (node != null) {
            // Get first child if element
            next = node.getFirstChild();
            if (next == null) {
                // no children: stop at the root, otherwise try the next sibling
                if (node == rootNode)
                    return null;
                next = node.getNextSibling();
            }
            // At this point there is no children or next sibling, so go back up until a parent has
            // a next sibling
            while (next == null) {
                node = node.getParentNode();
                // Climbing back to the root means every node below it has been seen.
                if (node == rootNode)
                    return null;
                next = node.getNextSibling();
            } // while next is null
            // Matching uses the node name, which includes any prefix, unless the tag is "*".
            if (next.getNodeType() == Node.ELEMENT_NODE && (wild || tagName.equals(next.getNodeName()))) {
                break;
            }
            node = next;
        } // while node != null
        return next;
    } // next()

    private List nodeList;
    private final NodeImpl rootNode;
    private final String tagName;
    private final boolean wild;
    /**
     * The root's change count at the time the cache was last valid.
     */
    private int rootState;

} // TagNameNodeList
