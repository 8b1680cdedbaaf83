/*
 * Holds the argument expressions of a function call; a null array stands for an empty list, which
 * count() reports as 0 and getArgument answers with null.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class ArgumentList
{

  private Expression[] expressions;

  public ArgumentList(Expression[] set)
  {

    expressions = set;

  }

  public ArgumentList()
  {

    expressions = null;

  }

  public String toString()
  {

    if (expressions != null)
    {

      // Joins the arguments with "," and no spaces, e.g. three arguments print as "a,b,c".
      String retVal = expressions[0].toString();

      for (int i = 1; i < expressions.length; i++)
      {
        retVal += ("," + expressions[i].toString());
      }

      return retVal;
    }

    else
      return "";
  }

  /**
   * Evaluates every argument against the same context node, left to right, so values[i] belongs to
   * argument i.
   */
  ExpressionValue[] evaluate(Node ctxt, ExpressionContext exCtxt) throws XPathEvaluationException
  {

    ExpressionValue[] values = new ExpressionValue[expressions.length];

    for (int i = 0; i < expressions.length; i++)
    {
      values[i] = expressions[i].evaluate(ctxt, exCtxt);
    }

    return values;
  }

  public int count()
  {
    return (expressions != null) ? expressions.length : 0;
  }

  public Expression getArgument(int index)
  {
    return (expressions != null) ? expressions[index] : null;
  }

}
