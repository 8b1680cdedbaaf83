/*
 * Pairs an axis with a node test to form one location step. The constructors build the axis from a
 * token and pick the test, and setup() supplies the context node and expression context. first()
 * hands these to the axis, and first() and next() then pull axis nodes until the test accepts one,
 * counting accepted nodes in index. count() and marks let callers look ahead and rewind: a Mark
 * snapshots this step's fields together with the axis's own mark, and done() drops the context and
 * releases the axis.
 */
package com.novell.xml.xpath;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;

import org.w3c.dom.Node;

public class Basis implements ContextNodeList
{
    public Basis(Axis axis, NodeTest nodeTest)
    {
        this.axis = axis;
        this.nodeTest = nodeTest;
        // A wildcard name test is told which node type this axis mainly yields, so its match can
        // depend on the axis.
        if (this.nodeTest instanceof WildcardName)
            ((WildcardName)this.nodeTest).setPrincipalNodeType(this.axis.principalNodeType());
    }

    public Basis(AxisNameToken axisNameToken, NodeTest nodeTest)
    {
        createAxis(axisNameToken);
        this.nodeTest = nodeTest;
        if (nodeTest instanceof WildcardName)
            ((WildcardName)nodeTest).setPrincipalNodeType(axis.principalNodeType());
    }

    public Basis(AxisNameToken axisNameToken, NodeTypeToken nodeTypeToken)
    {
        createAxis(axisNameToken);
        nodeTest = new NodeType(nodeTypeToken);
    }

    public Basis(AxisNameToken axisNameToken, NodeTypeToken nodeTypeToken, String piData)
    throws XPathException, Exception
    {
        createAxis(axisNameToken);
        // Node type PI is the only one that accepts a literal argument, as the message states.
        if (nodeTypeToken.getNodeType() != NodeTypeToken.PI)
            throw new Exception("Only pi() may have a literal argument");
        nodeTest = new NodeTypePI(piData);
    }

    public Basis(AxisNameToken axisNameToken, WildcardNameToken wildcardNameToken, NamespaceContext namespaceContext)
    throws XPathException
    {
        createAxis(axisNameToken);
        nodeTest = new WildcardName(wildcardNameToken, namespaceContext);
        ((WildcardName)nodeTest).setPrincipalNodeType(axis.principalNodeType());
    }

    public String toString()
    {
        return (new StringBuffer()).append(axis.toString()).append("::").append(nodeTest.toString()).toString();
    }

    public void setup(Node node, ExpressionContext expressionContext)
    {
        contextNode = node;
        context = expressionContext;
    }

    public void done()
    {
        contextNode = null;
        context = null;
        axis.done();
    }

    public Node first()
    throws XPathEvaluationException
    {
        // Resets index to 0 and the cached count to -1, so each traversal numbers its nodes from 1
        // again.
        init();
        if (contextNode == null)
            return null;
        axis.setup(contextNode, context);
        // Axis nodes the test rejects are skipped; e.g. for child::b over children a, b, a, b, the
        // call returns the second child with position 1.
        for (currentNode = axis.first(); currentNode != null && !nodeTest.evaluate(currentNode);)
        {
            currentNode = axis.next();
        }
        return incPosition(currentNode);
    }

    public Node next()
    throws XPathEvaluationException
    {
        for (currentNode = axis.next(); currentNode != null && !nodeTest.evaluate(currentNode);)
            currentNode = axis.next();
        return incPosition(currentNode);
    }

    public int count()
    throws XPathEvaluationException
    {
        if (count != -1)
            return count;
        // When the test is an attribute node-type test, the axis's own count is used instead of
        // scanning.
        if ((nodeTest instanceof NodeType) && ((NodeType)nodeTest).getNodeType() == Node.ATTRIBUTE_NODE)
            count = axis.count();
        else
        {
            // Otherwise scan ahead: index already counts the nodes consumed before the scan, so
            // its value at the end is the total. E.g. after first() index is 1; three more matches
            // leave it at 4, so count is 4.
            ContextListMark mark = getMark();
            while (next() != null) ;
            int pos = position();
            returnToMark(mark);
            // Assigned after returnToMark because restoring the mark puts back the earlier count
            // (usually -1), which would wipe the cached value.
            count = pos;
        }
        return count;
    }

    public int position()
    {
        return index;
    }

    public int order()
    {
        return axis.order();
    }

    public ContextListMark getMark()
    {
        return new Mark(this);
    }

    public Node returnToMark(ContextListMark mark)
    {
        ((Mark)mark).restoreState(this);
        return currentNode;
    }

    public NamespaceName getNamespaceName(String prefix)
    {
        // A null or empty prefix, or no context node yet, maps to the null namespace; otherwise
        // the prefix is resolved from the context node through DOMUtil.
        if (prefix != null && prefix.length() > 0 && contextNode != null)
            return new NamespaceName(DOMUtil.getURIforNSPrefix(prefix, contextNode));
        else
            return NamespaceName.NULL_NAMESPACE;
    }

    public ExpandedQName getExpandedName(String prefixedQName)
    {
        // The prefix is resolved against the current context node, so the result depends on
        // setup() having supplied one.
        return new ExpandedQName(prefixedQName, contextNode);
    }

    /**
     * Maps axis token ids to axis objects; any unlisted id, including CHILD, becomes the child axis.
     */
    protected void createAxis(AxisNameToken token)
    {
        switch (token.getId())
        {
        case AxisNameToken.ANCESTOR:
            axis = new AxisAncestor();
            break;

        case AxisNameToken.ANCESTOR_OR_SELF:
            axis = new AxisAncestorOrSelf();
            break;

        case AxisNameToken.ATTRIBUTE:
            axis = new AxisAttribute();
            break;

        case AxisNameToken.PRECEDING:
            axis = new AxisPreceding();
            break;

        case AxisNameToken.PRECEDING_SIBLING:
            axis = new AxisPrecedingSibling();
            break;

        case AxisNameToken.FOLLOWING:
            axis = new AxisFollowing();
            break;

        case AxisNameToken.FOLLOWING_SIBLING:
            axis = new AxisFollowingSibling();
            break;

        case AxisNameToken.NAMESPACE:
            axis = new AxisNamespace();
            break;

        case AxisNameToken.SELF:
            axis = new AxisSelf();
            break;

        case AxisNameToken.DESCENDANT:
            axis = new AxisDescendant();
            break;

        case AxisNameToken.DESCENDANT_OR_SELF:
            axis = new AxisDescendantOrSelf();
            break;

        case AxisNameToken.PARENT:
            axis = new AxisParent();
            break;

        default:
            axis = new AxisChild();
            break;
        }
    }

    protected void init()
    {
        index = 0;
        count = -1;
    }

    protected Node incPosition(Node node)
    {
        // A null node marks the end of the step and leaves the position unchanged.
        if (node != null)
            index++;
        return node;
    }

    private Node contextNode = null;
    private ExpressionContext context = null;
    private Node currentNode = null;
    private Axis axis;
    private NodeTest nodeTest;
    /**
     * Position of the last node returned, counted from 1; 0 before any node.
     */
    private int index;
    /**
     * Cached result of count(); -1 means it has not been computed for this traversal.
     */
    private int count;

    /**
     * Snapshot for rewinding: restoring puts back this step's fields and also rewinds the axis
     * through its own mark, so the step and its axis stay at the same place.
     */
    private class Mark
    implements ContextListMark
    {

        public Mark(Basis expr)
        {
            contextNode = expr.contextNode;
            currentNode = expr.currentNode;
            axisMark = expr.axis.getMark();
            index = expr.index;
            count = expr.count;
        }

        public void restoreState(Basis expr)
        {
            expr.contextNode = contextNode;
            expr.currentNode = currentNode;
            expr.axis.returnToMark(axisMark);
            expr.index = index;
            expr.count = count;
        }

        private Node contextNode;
        private Node currentNode;
        private ContextListMark axisMark;
        private int index;
        private int count;
    }
}
