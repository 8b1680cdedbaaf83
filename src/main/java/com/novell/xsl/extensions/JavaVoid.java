package com.novell.xsl.extensions;

import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathConversionException;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

/**
* A class which represents an undefined Object.  This is used for
* instances where the return type of a function is "void".
*/
public class JavaVoid implements ExpressionValue {

    /**
     * Retrieve the underlying argument type.
     * @return the argument type.
     */
    public static Class getArgType() {
        synchronized(gate) {
            if (argType == null)
                argType = XPathUtil.doGetClass("com.novell.xsl.extensions.JavaVoid");
        }
        return argType;
    }

    /**
    * Get an indication of the data type contained in this expression value.
    * @return the type.
    */
    public int getValueType() {
        // Always a node-set, since nothing is ever stored that could change it.
        return NODE_SET;
    }

    /**
    * Cast a new value from the supplied data; ignored for an undefined object.
    *
    * @param data the data from which to cast or retain.
    */
    public void castFrom(Object data) throws XPathConversionException {
        // Nothing is stored, so every getter returns the same empty result whatever data arrives
        // here.
        return;
    }

    /**
    * Get a boolean representation of the undefined object.
    * @return the boolean value.
    * @throws XPathConversionException if the conversion is not possible.
    */
    public boolean getBooleanValue() throws XPathConversionException {
        // The empty value is false, just as a null JavaObject is.
        return false;
    }

    /**
    * Get a number representation of the undefined object.
    * @return NaN.
    * @throws XPathConversionException if the conversion is not possible.
    */
    public double getNumberValue() throws XPathConversionException {
        // NaN matches what a null JavaObject yields.
        return Double.NaN;
    }

    /**
    * Get a string representation of the enclosed object.
    * @return an empty string
    */
    public String getStringValue() {
        // The text is empty, unlike the "#null#" marker that JavaObject uses for null.
        return "";
    }

    /**
    * Return the empty nodeset which is this object.
    * @return the empty nodeset.
    * @throws XPathConversionException if the conversion is not possible.
    */
    public NodeSet getNodeSetValue() throws XPathConversionException {
        // A fresh empty set is built on each call, so callers never share one instance.
        return new NodeSet();
    }

    /**
     * Return the enclosed object element.
     * @return Null.
     */
    public Object getNativeValue() {
        // Null, with no wrapper to unwrap.
        return null;
    }

    /**
    * Send a representation of this object to the given stream.
    * @param w the stream.
    */
    public void dump(PrintWriter w) {
        w.print("{void}");
    }

    /**
     * The statically cached rep of the argument type.
     */
    private static Class argType = null;

    /** Object bound to synchronized block. */
    private static final Object gate = new Object();
}
