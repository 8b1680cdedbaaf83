package com.novell.xml.xpath;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;

import java.util.Stack;

import org.w3c.dom.Node;

/**
 * The context used during expression
 * evaluation or anaylsis. This object is not thread safe.
 */
public class ExpressionContext
    implements NamespaceContext, ContextNodeList, WhitespaceStripper
{
    /**
     * Create a new empty context
     */
    public ExpressionContext()
    {
    }


    /**
     * Create a new context with the same context node
     * list and namespace context as another context.
     */
    public ExpressionContext( ExpressionContext context )
    {
        // The copy shares the source's node list and namespace node but starts with an empty state
        // stack and no current node.
        namespaceContext = context.namespaceContext;
        contextNodeList = context.contextNodeList;
    }


    /**
     * Evaluate the given expression in the given node context.
     */
    public ExpressionValue evaluate( Node currentNode, Expression expression )
        throws XPathEvaluationException
    {
        // The current node is only set for the duration of this call; the finally block clears it
        // even when evaluation throws, so getCurrentNode returns null outside evaluate.
        this.currentNode = currentNode;
        try
        {
            return expression.evaluate( currentNode, this );
        }
        finally
        {
            this.currentNode = null;
        }
    }


    /**
     * Save evaluation-relevant state that
     * may later be restored on the stack in support of
     * recursive or reentrant call sequences
     */
    public void pushState()
    {
        // Only the node list and namespace context are saved; the current node and the stack
        // itself are not part of the saved state.
        ExpressionContext.State state = new State( this );
        stack.push( state );
    }


    /**
     * Change all evaluation-relevant state
     * back to the values they had at the last call to
     * pushState()
     */
    public void popState()
    {
        // Each popState must pair with an earlier pushState; popping an empty stack throws
        // EmptyStackException.
        ExpressionContext.State state = ( State )stack.pop();
        state.restoreState( this );
    }


    /**
     * Store the current node list in the context.
     */
    public void setContextNodeList( ContextNodeList contextNodeList )
    {
        this.contextNodeList = contextNodeList;
    }


    /**
     * Store the current dom context for namespace
     * resolution in the context.
     */
    public void setNamespaceContext( org.w3c.dom.Node namespaceContext )
    {
        this.namespaceContext = namespaceContext;
    }


    /**
     * Return the current dom node during
     * expression evaluation.
     */
    public Node getCurrentNode()
    {
        return currentNode;
    }


    /**
     * Get the expanded namespace name for the given dom
     * prefix considering the current namespace context.
     */
    public NamespaceName getNamespaceName( String prefix )
    {
        Node namespaceContext = getNamespaceContext();
        // A null or empty prefix, or no namespace context, maps to the null namespace rather than
        // failing.
        if ( prefix == null 
             || prefix.length () <= 0 
             || namespaceContext == null )
        {
            return NamespaceName.NULL_NAMESPACE;
        }
        else
        {
            String uri = DOMUtil.getURIforNSPrefix
                ( prefix, namespaceContext );
            // An undeclared prefix also yields the null namespace instead of an error.
            if ( uri == null )
            {
                return NamespaceName.NULL_NAMESPACE;
            }
            else
            {
                return new NamespaceName( uri );
            }
        }
    }


    /**
     * Return the expanded name for the given qualified
     * name in the current namespace context.
     */
    public ExpandedQName getExpandedName( String qName )
    {
        return new ExpandedQName( qName, getNamespaceContext() );
    }

    /**
     * With no node list set, the list behaves as empty: first and next give null, count and
     * position give 0.
     */
    public org.w3c.dom.Node first() throws XPathEvaluationException
    {
        return ( contextNodeList == null ? null : contextNodeList.first() );
    }

    public org.w3c.dom.Node next() throws XPathEvaluationException
    {
        return ( contextNodeList == null ? null : contextNodeList.next() );
    }

    public int count() throws XPathEvaluationException
    {
        return ( contextNodeList == null ? 0 : contextNodeList.count() );
    }

    public int position()
    {
        return ( contextNodeList == null ? 0 : contextNodeList.position() );
    }

    public int order()
    {
        // With no node list, order defaults to DOCUMENT_ORDER.
        return ( contextNodeList == null ? DOCUMENT_ORDER : contextNodeList.order() );
    }

    public ContextListMark getMark()
    {
        return ( contextNodeList == null ? 
                 null : contextNodeList.getMark() );
    }

    public Node returnToMark(ContextListMark mark)
    {
        if ( contextNodeList != null )
        {
            return  ( contextNodeList.returnToMark(mark) );
        }
        else
        {
            return null;
        }
    }


    /**
     * No nodes are stripped by this context.
     */
    public boolean stripNode( Node node )
    {
        return false;
    }


    /**
     * Return the current namespace context for 
     * this expression.
     */
    protected org.w3c.dom.Node getNamespaceContext()
    {
        return namespaceContext;
    }


    private Stack stack = new Stack();

    private
        org.w3c.dom.Node currentNode;

    private
        ContextNodeList contextNodeList;

    private
        org.w3c.dom.Node namespaceContext;


    /**
     * The current evaluation state for a context
     */
    protected class State
    {
        /**
         * State captures references, not copies, so later changes made inside the saved objects
         * are not undone by restoreState.
         */
        public State( ExpressionContext context )
        {
            contextNodeList = context.contextNodeList;
            namespaceContext = context.namespaceContext;
        }

        public void restoreState( ExpressionContext context )
        {
            context.contextNodeList = contextNodeList;
            context.namespaceContext = namespaceContext;
        }

        private
            ContextNodeList contextNodeList;

        private
            org.w3c.dom.Node namespaceContext;
    }
}
