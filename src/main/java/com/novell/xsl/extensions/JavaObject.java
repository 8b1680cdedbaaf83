package com.novell.xsl.extensions;

import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathConversionException;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

/**
* This class "wraps" a java object so that it can be returned from one
* extension function and passed as an argument to another.
*/
public class JavaObject implements ExpressionValue {

    /**
     * Constructor that takes the object to wrap.
     * @param object  The object being tracked.
     */
    public JavaObject(Object object) {
        this.object = object;
    }

    /** Constructor with no arguments for the null object. */
    public JavaObject() {
        object = null;
    }

    /** Retrieve the underlying argument type.
     * @return the argument type.
     */
    public static Class getArgType() {
        // The class is loaded lazily under the lock, so every caller sees the same value.
        synchronized(gate) {
            if (argType == null)
                argType = XPathUtil.doGetClass("com.novell.xsl.extensions.JavaObject");
        }
        return argType;
    }

    /**
    * Get the wrapped value object.
    */
    public Object getObject() {
        return object;
    }

    /**
    * Retrieve the Class of the underlying object, or semblance thereof.
    * @return the distinguished Class.
    */
    public Class getWrappedType() {
        // With content present, the runtime class wins. For null content it is the declared type
        // if one was set, else void.class.
        if (object == null)
            return (wrappedType == null) ? void.class : wrappedType;
        else
            return object.getClass();
    }

    /**
    * Set the wrapped type.
    * This is ignored if there is an encapsulated object.
    */
    public void setWrappedType(Class type) {
        // This only takes effect while the holder is empty; once castFrom stores content, the
        // runtime class is reported instead.
        if (object == null)
            wrappedType = type;
    }

    /**
    * Get an indication of the data type contained in this expression value.
    * @return the type.
    */
    public int getValueType() {
        if (object != null && object instanceof ExpressionValue)
            return ((ExpressionValue)object).getValueType();
        // Content that is an ExpressionValue reports its own type; anything else, including null,
        // reports NATIVE.
        return NATIVE;
    }

    /**
    * Cast a new value from the supplied data, or assign a pointer and allow
    * it to be cast when needed.
    * @param data the data from which to cast or retain.
    */
    public void castFrom(Object data) throws XPathConversionException {
        // A held ExpressionValue converts the data in place. Any other content, or none, is
        // replaced outright, even by null.
        if (object != null && object instanceof ExpressionValue)
            ((ExpressionValue)object).castFrom(data);
        else
            object = data;
    }

    /**
    * Get a boolean representation of the enclosed object.
    * @return the boolean value.
    * @throws XPathConversionException if the conversion is not possible.
    */
    public boolean getBooleanValue() throws XPathConversionException {
        // Null content is false. A plain Java object has no boolean form and throws vce3.
        if (object == null)
            return false;
        else if (object instanceof ExpressionValue)
            return ((ExpressionValue)object).getBooleanValue();
        else
            throw new XPathConversionException("vce3", object.getClass().getName());
    }

    /**
    * Get a number representation of the enclosed object.
    * @return the double value.
    * @throws XPathConversionException if the conversion is not possible.
    */
    public double getNumberValue() throws XPathConversionException {
        // A plain object goes through its text form; for example, an Integer 42 becomes "42" and
        // is then converted to 42.0.
        if (object == null)
            return Double.NaN;
        else if (object instanceof ExpressionValue)
            return ((ExpressionValue)object).getNumberValue();
        else
            return NumberValue.convertToNumber(getStringValue());
    }

    /**
    * Get a string representation of the enclosed object.
    * @return the string value.
    */
    public String getStringValue() {
        // Null content is shown as the marker "#null#", not as an empty string.
        if (object == null)
            return NULL_TEXT;
        else if (object instanceof ExpressionValue)
            return ((ExpressionValue)object).getStringValue();
        else
            return object.toString();
    }

    /**
    * Return the nodeset which is this object.
    * @return the nodeset.
    * @throws XPathConversionException if the conversion is not possible.
    */
    public NodeSet getNodeSetValue() throws XPathConversionException {
        // Only held ExpressionValue content can yield nodes; null and plain objects throw vce1.
        if (object == null || !(object instanceof ExpressionValue))
            throw new XPathConversionException("vce1");
        else
            return ((ExpressionValue)object).getNodeSetValue();
    }

    /**
     * Return the enclosed object element.
     */
    public Object getNativeValue() {
        return object;
    }

    /**
    * Send a representation of this object to the given stream.
    * @param w the stream.
    */
    public void dump(PrintWriter w) {
        if (object == null)
            w.print(NULL_TEXT);
        else if (object instanceof ExpressionValue)
            ((ExpressionValue)object).dump(w);
        else
            w.print(getStringValue());
    }

    /**
     * The actual object being held.
     */
    private Object object;

    /**
     * The wrapped Class to pass back as a view of the content.
     */
    private Class wrappedType = null;

    private static final String NULL_TEXT = "#null#";

    /**
     * The statically cached object argument type.
     */
    private static Class argType = null;

    /** Object bound to by a synchronized block. */
    private static final Object gate = new Object();
}
