/*
 * Implements the XPath mod operator: both operands are evaluated against the same node and
 * context, converted to numbers, and the remainder is returned as a NumberValue.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class ModExpr extends NumberExpr implements Expression {
    public ModExpr(Expression lhs, Expression rhs) {
        super(lhs, rhs);
    }

    public String toString() {
        return lhs.toString() + " mod " + rhs.toString();
    }

    public ExpressionValue evaluate(Node node, ExpressionContext context)
        throws XPathEvaluationException
    {
        // Java's % on doubles truncates, so the sign follows the dividend: 5 mod -2 gives 1, -5
        // mod 2 gives -1, and any value mod 0 gives NaN.
        return new NumberValue(lhs.evaluate(node, context).getNumberValue()
            % rhs.evaluate(node, context).getNumberValue());
    }
}
