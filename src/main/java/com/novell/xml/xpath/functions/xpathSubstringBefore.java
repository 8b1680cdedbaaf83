package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

/**
 * This class represents the substring-before() method which is one of
 * the XPath functions.  This function returns the portion of the first
 * argument string before the first occurrence of the second argument string
 */
public class xpathSubstringBefore extends Function
{
	/**
	 * Creates a new xpathSubstringBefore function method
	 */
	public xpathSubstringBefore ()
	{
		// Registers the two-string-argument, string-result signature built by createSignature.
		super(createSignature());
	}

	/**
	 * Invokes the xpathSubstringBefore function
	 *
	 * @param args a list of ExpressionValue objects
	 * @exception com.novell.xml.xpath.XPathEvaluationException
	 *            the xpath processing engine
	 *            raises <CODE>XPathEvaluationException</CODE> if it
	 *            encounters any problems during the operation
	 */
	public ExpressionValue invoke(Object args[]) throws XPathEvaluationException {
		try
		{
			String argStr1 = ((ExpressionValue)args[0]).getStringValue();
			String argStr2 = ((ExpressionValue)args[1]).getStringValue();
			// An empty second argument matches at 0, so the result is empty. Example: "1999/04/01"
			// and "/" give idx 4, result "1999".
			int idx = argStr1.indexOf(argStr2);
			if (idx != -1)
				return new StringValue(argStr1.substring(0, idx));
			// No occurrence gives a StringValue built with no argument.
			return new StringValue();
		}
		catch(java.lang.ClassCastException e) {
			// Any argument that is not an ExpressionValue is reported as "pe11". Fewer than two
			// arguments is reported as "pe9".
			throw new XPathEvaluationException("pe11");
		}
		catch(java.lang.ArrayIndexOutOfBoundsException e) {
			throw new XPathEvaluationException("pe9");
		}
	}

	/**
	 * Returns the String representation of this function in xpath syntax
	 *
	 * @return a String representing this function in xpath syntax
	 */
	public String toString()
	{
		return "substring-before";
	}

	/**
	 * Both arguments and the result are string types, and the name has an empty namespace URI.
	 */
	private static FunctionSignature createSignature()
	{
		Class args[] = new Class[2];
		args[0] = StringValue.getArgType();
		args[1] = StringValue.getArgType();

		return new FunctionSignature(new ExpandedQName("","substring-before"),
									 StringValue.getArgType(),
									 args);
	}
}
