package com.novell.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
* A ChildNodeList is implementation of NodeList for
* ParentNode.getChildNodes().
*/
public class ChildNodeList implements NodeList {
    
    /**
    * Returns the child node at the given index, or null if there is none.
     * @param index the position of the child.
     * @return the child node, or null.
     */
    public Node item(int index) {
        
        // If node list in parent node has changed...
        if (parentState != parentNode.getChangeCount()) {
            // Any change to the parent makes the cached children stale, so the list is rebuilt
            // lazily from the first child.
            nodeList.clear(); // Force resychronization
            parentState = parentNode.getChangeCount();
        }
        
        int lastIndex = nodeList.size();
        if (index >= lastIndex) {
            // The walk resumes from the last cached child so that repeated calls do not rescan
            // from the start.
            Node n = (lastIndex > 0) ? (Node)
            nodeList.get(lastIndex - 1) : null;
            if (n == null) {
                n = parentNode.getFirstChild();
                if (n != null) {
                    nodeList.add(n);
                    ++lastIndex;
                }
            }
            while (n != null && index >= lastIndex) {
                n = n.getNextSibling();
                if (n != null) {
                    nodeList.add(n);
                    ++lastIndex;
                }
            }
        }
        return index < lastIndex ? (Node) nodeList.get(index) : null;
    }
    
    /**
    * Returns the length of the list.
    * @return the length of the list.
    */
    public int getLength() {
        // force expansion of nodeList to index
        item(Integer.MAX_VALUE);
        // After expansion to the end, the cached size is the child count.
        return nodeList.size();
    }
    
    // ChildNodeList methods
    protected ChildNodeList(NodeImpl parentNode) {
        this.parentNode = parentNode;
        this.parentState = parentNode.getChangeCount();
        this.nodeList = new ArrayList();
    }
    
    private final NodeImpl parentNode;
    private int parentState;
    private List nodeList;
}
