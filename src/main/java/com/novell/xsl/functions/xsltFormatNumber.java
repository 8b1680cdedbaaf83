/*
 * Implements XSLT format-number(). The number and pattern follow the two context arguments, and an
 * optional third string names a decimal-format declared in the stylesheet. The stylesheet's
 * DecimalFormatSymbols for that name drive a java.text.DecimalFormat, and the formatted text is
 * returned as a StringValue.
 */
package com.novell.xsl.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.process.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * <code>xsltFormatNumber</code> implements the XSLT format-number function.
 *
 * @exclude
 */
public class xsltFormatNumber extends Function
{

    public xsltFormatNumber()
    {
	super(createSignature());
    }

    public ExpressionValue invoke(Object[] args)
	throws XPathEvaluationException
    {
	    try
	    {
		Context context = (Context)args[1];
		double toBeFmtd = ((ExpressionValue)args[2]).getNumberValue();
		String pattern  = ((ExpressionValue)args[3]).getStringValue();
		ExpandedQName qname = null;

		// A prefixed format name is resolved against the context's namespace bindings, so two
		// prefixes bound to the same URI select the same decimal-format.
		if (args.length > 4 && args[4] != null) {
		    qname = context.getExpandedName(((ExpressionValue)args[4]).getStringValue());
		}

		// Get the decimal format
		DecimalFormatSymbols dfs =
		    context.getStylesheet().getDecimalFormat(qname);

		// If qname is null, then its using the default format
		// Otherwise, see if it exist
		if (dfs == null) {
		    // The resource text for DECIMAL_FORMAT_NOT_FOUND is filled in with the requested name
		    // through MessageFormat. If the bundle lacks the key, the bare code is used instead.
		    throw new XPathEvaluationException(toString() + ": " +
			    XSLTBuiltIns.constructMessage(XSLTBuiltIns.DECIMAL_FORMAT_NOT_FOUND, new String[] {qname.getQName()}));
		}

		// The symbols are installed first with an empty pattern, so applyLocalizedPattern reads
		// the stylesheet pattern using those symbols. Example: with ',' as the decimal separator
		// and '.' for grouping, the pattern '#,00' means two decimal places, and 12.5 formats as
		// "12,50".
		DecimalFormat df = new DecimalFormat("", dfs);
		df.applyLocalizedPattern(pattern);
		String finalStr = df.format(toBeFmtd);

		return new StringValue(finalStr);
	    }

	    catch (ClassCastException e)
	    {
		throw new XPathEvaluationException("pe11");
	    }
	    catch (ArrayIndexOutOfBoundsException e)
	    {
		throw new XPathEvaluationException("pe9");
	    }
	    catch (IllegalArgumentException e)
	    {
		// A pattern that DecimalFormat rejects raises IllegalArgumentException. Its message is
		// reported prefixed with the function name.
		throw new XPathEvaluationException(toString() + ": " + e.getMessage());
	    }

    }

    public String toString()
    {
	return "format-number";
    }


    private static FunctionSignature createSignature()
    {
	    Class[] requiredArgTypes = new Class[] {
		FunctionSignature.getContextArgTypes()[0],
		FunctionSignature.getContextArgTypes()[1],
		NumberValue.getArgType(),
		StringValue.getArgType() };

	    Class[] optionalArgTypes = new Class[] {
		StringValue.getArgType() };

	    return new FunctionSignature(
		new ExpandedQName("", "format-number"),
		StringValue.getArgType(), requiredArgTypes, optionalArgTypes);
    }

}
