package com.novell.xml.xpath;

import java.io.PrintWriter;

/**
 * The set of "value" types allowed in XPath 1.0.
 * A single ExpressionValue instance is used to 
 * handle all evaluation-based value encapsulation.
 * A single instance can represent any one type,
 * although the exact type of value represented may vary
 * during an evaluation.
 */
public interface ExpressionValue
{
    /**
     * Identifies the type of expression value
     * held by this instance.
     *
     * @see #BOOLEAN
     * @see #NUMBER
     * @see #STRING
     * @see #NODE_SET
     * @see #EXTENDED
     * @see #NATIVE
     */
    public abstract int getValueType();


    /**
     * The given value should be cast to an XPath value. 
     * That is, the object is just one of the package-provided
     * expression values, not an "extended" value.
     *
     * @exception com.novell.xml.xpath.XPathConversionException The 
     * given object cannot be represented as an XPath value.
     */
    public abstract void castFrom( Object value ) throws XPathConversionException;


    /**
     * Return a boolean representation of this instance.
     *
     * @exception com.novell.xml.xpath.XPathConversionException The 
     * given object cannot be converted to a boolean representation.
     */
    public abstract boolean getBooleanValue() throws XPathConversionException;


    /**
     * Return a double representation of this instance.
     *
     * @exception com.novell.xml.xpath.XPathConversionException The 
     * given object cannot be converted to a double representation.
     */
    public abstract double getNumberValue() throws XPathConversionException;


    /**
     * Return a string representation of this instance.
     */
    public abstract String getStringValue();


    /**
     * Return a dom-node set representation of this instance.
     *
     * @exception com.novell.xml.xpath.XPathConversionException The 
     * given object cannot be converted to a node-set representation.
     */
    public abstract NodeSet getNodeSetValue() throws XPathConversionException;


    /**
     * Return this instance without conversion.
     */
    public abstract Object getNativeValue();


    /**
     * Valid: boolean
     *
     * @see #getValueType
     */
    public static final int BOOLEAN		= 0;


    /**
     * Valid: double
     *
     * @see #getValueType
     */
    public static final int NUMBER		= 1;


    /**
     * Valid: String
     *
     * @see #getValueType
     */
    public static final int STRING		= 2;


    /**
     * Valid: NodeSet
     *
     * @see #getValueType
     */
    public static final int NODE_SET		= 3;


    /**
     * Valid: "extended"
     *
     * @see #getValueType
     */
    public static final int EXTENDED		= 4;


    /**
     * Valid: Native class value
     *
     * @see #getValueType
     */
    public static final int NATIVE		= 5;


    /**
     * Print a debug/diagnostic or other dump out of this expression
     * to the given writer.
     */
    public abstract void dump( PrintWriter writer );
}
