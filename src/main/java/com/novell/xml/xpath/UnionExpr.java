/*
 * Computes the node-set union by evaluating the left and then the right operand at the same
 * context node. Both results are converted to node sets, which throws when either is not one, and
 * the right set is merged into the left.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

/**
 * Expr for the XPath '|' operator.
 */
public class UnionExpr extends BinaryExpr implements Expression
   {
   public UnionExpr(Expression lhs, Expression rhs)
       {
       super(lhs, rhs);
       }

   public String toString()
      {
      return lhs.toString() + " | " + rhs.toString();
      }

   public ExpressionValue evaluate(Node contextNode, ExpressionContext context)
                      throws XPathEvaluationException
      {
      NodeSet lhsSet = lhs.evaluate(contextNode, context).getNodeSetValue();
      NodeSet rhsSet = rhs.evaluate(contextNode, context).getNodeSetValue();

      // union modifies lhsSet, and that same set object is returned.
      lhsSet.union(rhsSet);
      return lhsSet;
      }

   public Class getResultType()
      {
      return NodeSet.getArgType();
      }
   }
