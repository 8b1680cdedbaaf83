/*
 * Negates the numeric value of another expression: evaluate converts the operand's result to a
 * number and wraps its negation in a new NumberValue, so the result type is a number whatever the
 * operand yields. The expression is constant exactly when its operand is.
 */
package com.novell.xml.xpath;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A unary negation expression.
 *
 * @see Expression
 * @see ExpressionValue
 */
public class UnaryExpr implements Expression
   {
   /**
    * Construct a unary negation expression.
    *
    * @param expr the expression to be negated
    */
   public UnaryExpr(Expression expr)
      {
      operand = expr;
      }
   
   public String toString()
      {
      // The operand is printed without surrounding parentheses.
      return "-" + operand.toString();
      }
   
   public ExpressionValue evaluate(Node node, ExpressionContext context)
                       throws XPathEvaluationException
      {
      return new NumberValue(-operand.evaluate(node, context).getNumberValue());
      }
   
   public boolean isConstant()
      {
      return operand.isConstant();
      }

   public void dump(PrintWriter writer, int depth)
      {
      XPathUtil.dump(this, writer, depth);
      }

   public Class getResultType()
      {
      return NumberValue.getArgType();
      }

   public void registerForReset(XPathResetRegistrar registrar)
      {
      }

   private Expression operand;
   }
