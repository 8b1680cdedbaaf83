/*
 * Holds DOM nodes in a set kept sorted in document order by one shared comparator, and serves at
 * once as an XPath node-set value, a constant expression and a context node list. Conversions to
 * string, number and native value all go through the first node in document order. Iteration state
 * (an iterator, a 1-based position and the current node) lives in the set itself. Call first()
 * before next(), and use getMark() and returnToMark() to save and restore that state.
 */
package com.novell.xml.xpath;

import com.novell.xml.dom.DocumentOrderComparator;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Node;

public class NodeSet
    implements ExpressionValue, Expression, ContextNodeList
{
    /**
     * Every set built here is a TreeSet ordered by nodeComparator, so adding a node that is
     * already present leaves the set unchanged.
     */
    public NodeSet() {
        set = new TreeSet(nodeComparator);
    }

    public NodeSet(Collection values) throws Exception {
        if (values.isEmpty()) {
            set = new TreeSet(nodeComparator);
        } else {
            Iterator it = values.iterator();
            // Only the first element's type is checked
            if (it.hasNext() && !(it.next() instanceof Node)) {
                throw new Exception("Cannot convert arbitrary type"
                    + " to node-set");
            }

            set = new TreeSet(nodeComparator);
            // Elements are placed by document position as they are added, and duplicates collapse
            // into one entry.
            set.addAll(values);
        }
    }

    //Copy constructor
    public NodeSet(NodeSet that) {
        // A TreeSet built from a SortedSet keeps that set's comparator, so the copy stays in
        // document order; the nodes themselves are shared, not cloned.
        this.set = new TreeSet(that.set);
    }

    public static Class getArgType() { return NodeSet.argType; }

    public void add(Node node) {
        set.add(node);
    }

    public void remove(Node node) {
        set.remove(node);
    }

    public boolean contains(Node node) {
        return set.contains(node);
    }

    /**
     * Merges ns2 into this set in place; ns2 itself is not modified, and nodes present in both
     * sets appear once.
     */
    public void union(NodeSet ns2) {
        //Ultra-easy case for empty sets
        if (ns2.isEmpty()) {
            //Do nothing
            return;
        }
        if (this.isEmpty()) {
            // Copying rather than aliasing ns2's set keeps later changes to either set from
            // showing up in the other.
            this.set = new TreeSet(ns2.set);
            return;
        }

        for (Iterator i = ns2.set.iterator(); i.hasNext(); ) {
            this.set.add((Node) i.next());
        }
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public String toString() {
        return getStringValue();
    }

    /**
     * A node set evaluates to itself whatever the context node is, which is why isConstant reports
     * true.
     */
    public ExpressionValue evaluate(Node node, ExpressionContext context) {
        return this;
    }

    public boolean isConstant() {
        return true;
    }

    public Class getResultType() {
        return getArgType();
    }

    public void registerForReset(XPathResetRegistrar reg) {
    }

    public void dump(PrintWriter writer, int indentLevel) {
        XPathUtil.dump(this, writer, indentLevel);
    }

    public int getValueType() {
        return NODE_SET;
    }

    /**
     * Replaces the contents rather than merging: null gives an empty set, another value
     * contributes its node-set conversion (which may throw), and a single Node gives a one-node
     * set.
     */
    public void castFrom(Object o) throws XPathConversionException {
        if (o == null) {
            // The sets built here use the document-order comparator.
            this.set = new TreeSet(nodeComparator);
        } else if (o instanceof ExpressionValue) {
            ExpressionValue ev = (ExpressionValue) o;
            this.set = new TreeSet(ev.getNodeSetValue().set);
        } else if (o instanceof Node) {
            Node result = (Node) o;
            this.set = new TreeSet(nodeComparator);
            this.set.add(result);
        } else {
            throw new XPathConversionException(XPathConversionException.TO_NODE_SET);
        }
    }

    public boolean getBooleanValue() throws XPathConversionException {
        return ! set.isEmpty();
    }

    /**
     * Uses the string-value of the first node, so an empty set gives "" and then NaN.
     */
    public double getNumberValue() throws XPathConversionException {
        return NumberValue.convertToNumber(getStringValue());
    }

    public String getStringValue() {
        return set.isEmpty()
            ? ""
            : XPathUtil.getNodeValue((Node) set.first());
    }

    public NodeSet getNodeSetValue() throws XPathConversionException {
        return this;
    }

    public Object getNativeValue() {
        //Return just the first one.
        return set.isEmpty() ? null : set.first();
    }

    /**
     * Walks the set through first() and next(), so calling it resets the shared iteration cursor
     * and leaves position() equal to count().
     */
    public void dump(PrintWriter writer) {
        writer.println("Node set:");
        Node currentNode = first();
        if (currentNode != null) {
            do {
                writer.println("\t" + XPathUtil.describeNode(currentNode));
            } while ((currentNode = next()) != null);
        } else {
            writer.println("\tEmpty");
        }
    }

    //ContextNodeList methods

    public Node first() {
        // Starts a fresh iterator on each call; position() is 0 for an empty set and 1 after the
        // first node, so a three-node set reports 1, 2, 3 over first() and two next() calls.
        Node result = null;
        currentNode = null;
        setIt = set.iterator();
        index = 0;

        if (setIt.hasNext()) {
            index++;
            result = currentNode = (Node) setIt.next();
        }

        return result;
    }

    /**
     * Returns null, without changing position(), when first() was never called or the iterator is
     * exhausted; currentNode is cleared in both cases.
     */
    public Node next() {
        Node result = null;
        currentNode = null;

        if (setIt != null && setIt.hasNext()) {
            index++;
            result = currentNode = (Node) setIt.next();
        }

        return result;
    }

    public int count() {
        return set.size();
    }

    public int position() {
        return index;
    }

    public int order() {
        return DOCUMENT_ORDER;
    }

    /**
     * The mark copies the iterator reference, index and current node; returnToMark writes them
     * back and returns the saved current node, which is null if the mark was taken after iteration
     * ended.
     */
    public ContextListMark getMark() {
        return new Mark(this);
    }

    public Node returnToMark(ContextListMark m) {
        Mark mark = (Mark) m;
        mark.restoreState(this);
        return currentNode;
    }

    /**
     * Backing store whose order defines what first(), getStringValue() and getNativeValue() treat
     * as the first node.
     */
    private SortedSet set;

    //ContextNodeList state variables
    private Iterator setIt;
    private int index;
    private Node currentNode;

    /**
     * Snapshot of the three iteration fields; returnToMark casts its argument to Mark, so any
     * other ContextListMark type causes a ClassCastException.
     */
    protected class Mark implements ContextListMark {

        Mark(NodeSet owner) {
            index = owner.index;
            setIt = owner.setIt;
            currentNode = owner.currentNode;
        }

        void restoreState(NodeSet owner) {
            owner.index = this.index;
            owner.setIt = this.setIt;
            owner.currentNode = this.currentNode;
        }

        private Iterator setIt;
        private int index;
        private Node currentNode;
    }

    private static Class argType;
    static {
        // Resolved once at class load and returned by getArgType() and getResultType().
        argType = XPathUtil.doGetClass("com.novell.xml.xpath.NodeSet");
    }

    /**
     * One comparator instance shared by every NodeSet; it is what makes the set's first element
     * the earliest node in the document.
     */
    protected static DocumentOrderComparator nodeComparator
        = new DocumentOrderComparator();
}
