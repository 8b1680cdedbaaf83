/*
 * Mutable XPath boolean that also acts as a constant expression: evaluate() returns the instance
 * itself and isConstant() is always true. It converts to the number 1.0 or 0.0 and to "true" or
 * "false", refuses conversion to a node-set, and can be overwritten from another value through
 * castFrom() or flipped in place through not().
 */
package com.novell.xml.xpath;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class BooleanValue implements ExpressionValue, Expression {
	public BooleanValue(boolean newValue) {
		value = newValue;
	}

	public BooleanValue() {
		value = false;
	}

	public static Class getArgType() {
		return argType;
	}

	public String toString() {
		return getStringValue();
	}

	public ExpressionValue evaluate(Node context, ExpressionContext eContext) {
		return this;
	}

	public boolean isConstant() {
		return true;
	}

	public Class getResultType() {
		return getArgType();
	}

	public void registerForReset(XPathResetRegistrar xpathresetregistrar) {
	}

	public void dump(PrintWriter out, int indent) {
		XPathUtil.dump(this, out, indent);
	}

	public int getValueType() {
		return BOOLEAN;
	}

	public void castFrom(Object argument) throws XPathConversionException {
		// Takes another expression value's boolean conversion or unwraps a Boolean; any other type
		// throws, naming its class.
		if (argument instanceof ExpressionValue)
			value = ((ExpressionValue) argument).getBooleanValue();
		else if (argument instanceof Boolean)
			value = ((Boolean) argument).booleanValue();
		else
			throw new XPathConversionException(XPathConversionException.TO_BOOLEAN, argument.getClass()
					.getName());
	}

	public boolean getBooleanValue() throws XPathConversionException {
		return value;
	}

	public double getNumberValue() throws XPathConversionException {
		return !value ? 0.0D : 1.0D;
	}

	public String getStringValue() {
		return ((value) ? "true" : "false");
	}

	public NodeSet getNodeSetValue() throws XPathConversionException {
		throw new XPathConversionException(XPathConversionException.TO_NODE_SET);
	}

	public Object getNativeValue() {
		return new Boolean(value);
	}

	public void dump(PrintWriter out) {
		try {
			out.println(getStringValue());
		} catch (Exception exception) {
		}
	}

	/**
	 * Changes this very instance, and evaluate() hands out this same object, so only a caller that
	 * owns the value should flip it.
	 */
	public void not() {
		value = !value;
	}

	public int hashCode() {
		// Same codes Boolean.hashCode uses, so a true BooleanValue and Boolean.TRUE hash alike.
		return value ? 1231 : 1237;
	}

	public boolean equals(Object o) {
		if (o instanceof BooleanValue)
			return value == ((BooleanValue) o).value;
		if (o instanceof Boolean)
			return value == ((Boolean) o).booleanValue();
		else
			return false;
	}

	private boolean value;
	/**
	 * Looked up by class name through XPathUtil and shared by getArgType() and getResultType().
	 */
	private static final Class argType = XPathUtil
			.doGetClass("com.novell.xml.xpath.BooleanValue");

}
