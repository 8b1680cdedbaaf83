package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import org.w3c.dom.Node;

/**
 * This class represents the sum() method which returns sum total of
 * a set of nodes being converted to numbers.
 */
public class xpathSum extends Function
{
	/**
	 * Creates a new xpathSum function method
	 */
	public xpathSum ()
	{
		super(createSignature());
	}

	/**
	 * Invokes the xpathSum function. 
	 *
	 * @param args a list containing a NodeSet object.
	 * @exception com.novell.xml.xpath.XPathEvaluationException
	 *            the xpath processing engine
	 *            raises <CODE>XPathEvaluationException</CODE> if it
	 *            encounters any problems during the operation
	 */
	public ExpressionValue invoke(Object args[]) throws XPathEvaluationException {
		try
		{
			// The single argument must be a NodeSet. Any other value becomes "pe11", and a missing
			// argument becomes "pe9".
			NodeSet ns = (NodeSet)args[0];
			Node node = ns.first();
			// Starting at 0 means an empty node-set sums to 0.
			double sum = 0;
			while (node != null) {
				String nodevalue = XPathUtil.getNodeValue(node);
				// A node whose value is null or not numeric is skipped rather than making the
				// total NaN. Example: values "2", "x", "3" sum to 5.
				if (nodevalue != null && !Double.isNaN(NumberValue.convertToNumber(nodevalue)))
					sum += Double.valueOf(nodevalue).doubleValue();
				// Iteration relies on the node-set's cursor, so first() must come before any
				// next().
				node = ns.next();
			}
			return new NumberValue(sum);
		}
		catch(java.lang.ClassCastException e) {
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
		return "sum";
	}

	/**
	 * One node-set argument and a number result.
	 */
	private static FunctionSignature createSignature()
	{
		Class args[] = new Class[1];
		args[0] = NodeSet.getArgType();

		return new FunctionSignature(new ExpandedQName("","sum"),
									 NumberValue.getArgType(),
									 args);
	}
}
