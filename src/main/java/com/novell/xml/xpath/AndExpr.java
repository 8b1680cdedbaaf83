/*
 * Boolean "and" of two subexpressions, converting each result to a boolean.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AndExpr extends BooleanExpr implements Expression
{

  public AndExpr(Expression lhs, Expression rhs)
  {
    super(lhs, rhs);
  }

  public String toString()
  {
    return lhs.toString() + " and " + rhs.toString();
  }

  public ExpressionValue evaluate(Node ctxt, ExpressionContext exCtxt) throws XPathEvaluationException
  {
    // Java's && short-circuits, so rhs is never evaluated when lhs is false.
    return new BooleanValue(lhs.evaluate(ctxt, exCtxt).getBooleanValue() && rhs.evaluate(ctxt, exCtxt).getBooleanValue());
  }
}
