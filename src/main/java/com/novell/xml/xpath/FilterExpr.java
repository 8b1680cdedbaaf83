package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * A representation of X P a t h F i l t e r E x p r.
 * <blockquote><pre>
 * NodeSetExpr PredicateList
 * </pre></blockquote>
 * Note that the predicate applies to the node-set determined by
 * evaluating the contained expression.
 *
 * @see com.novell.xml.xpath.NodeSetExpr
 */
public class FilterExpr extends NodeSetExpr implements Expression
{
    public FilterExpr( Expression expr, Predicate predicate )
    {
        this.expr = expr;
        this.predicate = predicate;
    }


    public String toString()
    {
        return new StringBuffer().append( expr.toString() )
            .append( predicate.toString() ).toString();
    }




    public ExpressionValue evaluate( Node node, ExpressionContext context )
        throws XPathEvaluationException
    {
        // The inner expression must yield something convertible to a node set, or getNodeSetValue
        // throws before any context state is pushed.
        ExpressionValue value = expr.evaluate( node, context );
        NodeSet nodeSet = value.getNodeSetValue();

        // The push happens before the try so the finally block only pops a state that was actually
        // pushed.
        context.pushState();

        try
        {
            context.setContextNodeList( nodeSet );
            predicate.setup( context );
            
            NodeSet result = new NodeSet();
            for ( Node current = predicate.first(); current != null; 
                  current = predicate.next() ) 
            {
                result.add( current );
            }

            return result;
        }
        finally
        {
            // State is restored and the predicate released even when evaluation throws, so nested
            // filters leave the outer context unchanged.
            context.popState();
            predicate.done();
        }
    }


    private Expression expr;
    private Predicate predicate;
}
