/*
 * Implements XSLT function-available(). The name string is resolved to an expanded name with the
 * processing context's namespace bindings. That name is then looked up in the context's function
 * library, so the answer covers exactly the functions that were added to that library.
 */
package com.novell.xsl.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.process.Context;

/**
 * <code>xsltFunctionAvailable</code> implements the XSLT function-available
 * function.  It takes a string and returns a boolean.
 *
 * @exclude
 */
public class xsltFunctionAvailable extends Function
{
    public xsltFunctionAvailable()
    {
	super(createSignature());
    }

    public ExpressionValue invoke(Object[] args)
	throws XPathEvaluationException
    {
	    try
	    {
		// Unlike element-available, this casts args[1] to the full processing Context. It needs
		// the function library as well as name resolution, so a plain ExpressionContext here fails
		// with pe11.
		Context context = (Context)args[1];
		String   fnName = ((ExpressionValue)args[2]).getStringValue();
		// Get the expanded name of the function
		ExpandedQName exName = context.getExpandedName(fnName);

		boolean bAvail =
		    context.getFunctionLibrary().isFunctionAvailable(exName);

		return new BooleanValue(bAvail);
	    }

	    catch (ClassCastException e)
	    {
		throw new XPathEvaluationException("pe11");
	    }
	    catch (ArrayIndexOutOfBoundsException e)
	    {
		throw new XPathEvaluationException("pe9");
	    }

    }

    public String toString()
    {
	return "function-available";
    }


    private static FunctionSignature createSignature()
    {
	    Class[] requiredArgTypes = new Class[] {
		FunctionSignature.getContextArgTypes()[0],
		FunctionSignature.getContextArgTypes()[1],
		StringValue.getArgType() };

	    // The return and argument types here must match what invoke reads: a string in args[2] and
	    // a BooleanValue result.
	    return new FunctionSignature(
		new ExpandedQName("", "function-available"),
		BooleanValue.getArgType(), requiredArgTypes);
    }

}
