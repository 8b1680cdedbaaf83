/*
 * Implements XSLT current() by returning a node-set that holds the expression context's current
 * node. The signature asks only for the two context arguments that FunctionSignature supplies, so
 * invoke reads its data from the context alone.
 */
package com.novell.xsl.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

/**
 * <code>xsltCurrent</code> implements the XSLT current function.  It returns
 * a node-set for the current node.
 *
 * @exclude
 */
public class xsltCurrent extends Function
{
    public xsltCurrent()
    {
	super(createSignature());
    }

    public ExpressionValue invoke(Object[] args)
	throws XPathEvaluationException
    {
	    try
	    {
		// args[1] is the second context argument. args[0] is declared in the signature but not
		// read here.
		ExpressionContext   exprCtx = (ExpressionContext)args[1];
		Node currentNode = exprCtx.getCurrentNode();

		NodeSet ns = new NodeSet();
		// Without a current node the node-set stays empty
		if (currentNode != null)
		    ns.add(currentNode);

		return ns;
	    }

	    catch (ClassCastException e)
	    {
		// A context argument of the wrong type maps to pe11, and too few arguments map to pe9.
		throw new XPathEvaluationException("pe11");
	    }
	    catch (ArrayIndexOutOfBoundsException e)
	    {
		throw new XPathEvaluationException("pe9");
	    }

    }

    public String toString()
    {
	return "current";
    }


    private static FunctionSignature createSignature()
    {
	    Class[] requiredArgTypes = new Class[] {
		FunctionSignature.getContextArgTypes()[0],
		FunctionSignature.getContextArgTypes()[1] };

	    // An empty namespace string registers the function under its bare name, current.
	    return new FunctionSignature(
		new ExpandedQName("", "current"),
		NodeSet.getArgType(), requiredArgTypes);
    }
}
