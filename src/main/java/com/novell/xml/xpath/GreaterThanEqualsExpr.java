/*
 * Represents lhs >= rhs. evaluate computes the left and then the right operand against the same
 * node and context. It passes both, with operator code 1, to the inherited compareOperands and
 * wraps the boolean it returns in a new BooleanValue. toString prints the operands around " >= ".
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * A greater-than-or-equals comparison of two expressions.
 * <blockquote><pre>
 * lhs >= rhs
 * </pre></blockquote>
 */
public class GreaterThanEqualsExpr
    extends ComparisonExpr 
    implements Expression 
{
    
    public GreaterThanEqualsExpr( Expression lhs, Expression rhs )
    {
        super( lhs, rhs );
    }


    public String toString()
    {
        return new StringBuffer().append( lhs.toString() ).append( " >= " )
            .append(rhs.toString()).toString();
    }
    
    
    public ExpressionValue evaluate( Node node, ExpressionContext context )
        throws XPathEvaluationException
    {
        ExpressionValue lho = lhs.evaluate( node, context );
        ExpressionValue rho = rhs.evaluate( node, context );

        // 1: greater than or equals
        return new BooleanValue
	    ( compareOperands
	      ( lho, rho, 1 ) );
    }
    
}
