package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathEvaluationException;

/**
 * This class represents the true() method which returns an object
 * of type BooleanValue with the logical boolean value of "true".
 */
public class xpathTrue extends Function
{
	/**
	 * Creates a new xpathTrue function method
	 */
	public xpathTrue()
	{
		super(createSignature());
	}

	/**
	 * Invokes the xpathTrue function. This function ignores the
	 * given arguments and always returns a BooleanValue object
	 * with the logical value of "true"
	 *
	 * @param args an ignored list of ExpressionValue objects
	 * @exception com.novell.xml.xpath.XPathEvaluationException
	 *            the xpath processing engine
	 *            raises <CODE>XPathEvaluationException</CODE> if it
	 *            encounters any problems during the operation
	 */
	public ExpressionValue invoke(Object args[]) throws XPathEvaluationException
	{
		// args is never read, so any argument list yields true.
		return new BooleanValue(true);
	}

	/**
	 * Returns is this function can be flagged as a constant
	 *
	 * @return <CODE>true</CODE> or <CODE>false</CODE>
	 */
	public boolean isConstant()
	{
		// The result depends on neither the arguments nor the context, which is why this reports
		// itself as constant.
		return true;
	}

	/**
	 * Returns the String representation of this function in xpath syntax
	 *
	 * @return a String representing this function in xpath syntax
	 */
	public String toString()
	{
		return "true";
	}

	/**
	 * This signature lists no arguments, and its result type is boolean.
	 */
	private static FunctionSignature createSignature()
	{
		return new FunctionSignature(new ExpandedQName("","true"), BooleanValue.getArgType());
	}
}
