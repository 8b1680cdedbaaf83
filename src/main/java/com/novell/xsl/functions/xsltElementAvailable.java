/*
 * Implements XSLT element-available(). The string argument is resolved to an expanded name through
 * the expression context's namespace bindings. The result is true only when that name is an XSLT
 * instruction listed in the static set, or one of two NXSL extension elements. A name in any other
 * namespace yields false.
 */
package com.novell.xsl.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.Stylesheet;

import java.util.HashSet;
import java.util.Set;

/**
 * <code>xsltElementAvailable</code> implements the XSLT element-available
 * function.  It takes a string and returns a boolean.
 *
 * @exclude
 */
public class xsltElementAvailable extends Function
{
    public xsltElementAvailable()
    {
	super(createSignature());
    }

    public ExpressionValue invoke(Object[] args)
	throws XPathEvaluationException
    {
	    try
	    {
		// The two context arguments occupy args[0] and args[1], so the element name supplied by
		// the stylesheet arrives in args[2].
		ExpressionContext expCtx = (ExpressionContext)args[1];
		String elemName = ((ExpressionValue)args[2]).getStringValue();
		// Get the expanded name of the element
		ExpandedQName exName = expCtx.getExpandedName(elemName);

		boolean bAvail = false;
		NamespaceName nmSpcName = exName.getNamespaceName();

		// Example: with the xsl prefix bound to the XSLT namespace, 'xsl:for-each' has local part
		// for-each, which is in the set, so the result is true. 'xsl:template' is not in the set,
		// so the result is false.
		if (nmSpcName.equals(Stylesheet.NAMESPACE)) {
		    // See if the local name matches an instruction name
		    bAvail = xsltInstructions.contains(exName.getLocalPart());
		}
		else if (nmSpcName.equals(Stylesheet.NXSL_NAMESPACE)) {
		    // Check for the nxsl:assign-variable and nxsl:trace-message elements
		    String localPart = exName.getLocalPart();
		    // In the NXSL namespace only these two local names count; every other NXSL element
		    // reports false.
		    if (localPart.equals("assign-variable") ||
			localPart.equals("trace-message"))
		    {
			bAvail = true;
		    }
		}

		return new BooleanValue(bAvail);
	    }

	    catch (ClassCastException e)
	    {
		// Casting failures map to pe11 and missing arguments to pe9, as in the other built-in
		// functions.
		throw new XPathEvaluationException("pe11");
	    }
	    catch (ArrayIndexOutOfBoundsException e)
	    {
		throw new XPathEvaluationException("pe9");
	    }

    }

    public String toString()
    {
	return "element-available";
    }


    private static FunctionSignature createSignature()
    {
	    Class[] requiredArgTypes = new Class[] {
		FunctionSignature.getContextArgTypes()[0],
		FunctionSignature.getContextArgTypes()[1],
		StringValue.getArgType() };

	    return new FunctionSignature(
		new ExpandedQName("", "element-available"),
		BooleanValue.getArgType(), requiredArgTypes);
    }

    // A set of available XSLT instructions - Used by element-available
    private static Set   xsltInstructions = new HashSet();
    static {
	// The set holds local names only, without a prefix. element-available reports an XSLT element
	// as available exactly when its local name has been added here.
	xsltInstructions.add("apply-templates");
	xsltInstructions.add("call-template");
	xsltInstructions.add("apply-imports");
	xsltInstructions.add("for-each");
	xsltInstructions.add("value-of");
	xsltInstructions.add("copy-of");
	xsltInstructions.add("number");
	xsltInstructions.add("choose");
	xsltInstructions.add("if");
	xsltInstructions.add("text");
	xsltInstructions.add("copy");
	xsltInstructions.add("variable");
	xsltInstructions.add("message");
	xsltInstructions.add("fallback");
	xsltInstructions.add("processing-instruction");
	xsltInstructions.add("comment");
	xsltInstructions.add("element");
	xsltInstructions.add("attribute");
    }


}
