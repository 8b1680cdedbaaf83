/*
 * Evaluates an absolute location path by finding the document root from the context node and
 * passing it to the optional relative path; a bare "/" yields a node set holding only the root.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class AbsoluteLocationPath extends NodeSetExpr implements Expression
{

  private RelativeLocationPath relativeLocationPath;

  public AbsoluteLocationPath()
  {
    relativeLocationPath = null;
  }

  public AbsoluteLocationPath(RelativeLocationPath loc)
  {
    relativeLocationPath = loc;
  }

  public String toString()
  {
    return "/" + relativeLocationPath;
  }

  public ExpressionValue evaluate(Node ctxt, ExpressionContext exCtxt) throws XPathEvaluationException
  {
    Node root;

    // DOM returns null as the owner document of a Document node, so in that case the context node
    // itself is taken as the root.
    root = ctxt.getOwnerDocument();

    if (root == null)
    {
      root = ctxt;
    }

    if (relativeLocationPath == null)
    {
      NodeSet set = new NodeSet();
      set.add(root);
      return set;
    }

    return relativeLocationPath.evaluate(root, exCtxt);
  }

  public void registerForReset(XPathResetRegistrar registrar)
  {
  }
}
