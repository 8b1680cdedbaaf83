/*
 * Base for resolved Java calls that holds an optional result wrapper and maps Java result types to
 * XPath value classes.
 */
package com.novell.xsl.extensions;

import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathUtil;

public abstract class JavaInstance extends Function
{
    protected JavaInstance(FunctionSignature signature) {
        super(signature);
    }

    public String toString() {
        return getSignature().getName().getQName();
    }

    /**
     * Gives the Java type behind a JavaObject wrapper, and otherwise the signature's return type.
     */
    public Class getWrappedResultType() {
        if (returnWrapper != null && returnWrapper instanceof JavaObject) {
            return ((JavaObject)returnWrapper).getWrappedType();
        } else {
            return getSignature().getReturnType();
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: ExpressionValue types map to
     * themselves, void to JavaVoid, boolean and Boolean to BooleanValue, any other primitive or
     * Number to NumberValue, String to StringValue, Node to NodeSet, and anything else to
     * JavaObject. For example, char is primitive but not boolean, so it maps to NumberValue.
     */
    public static Class getReturnType(Class realReturnType) {
        Class wrapperClass = null;
        if (interfaceExpressionValue.isAssignableFrom(realReturnType)) {
            wrapperClass = realReturnType;
        }
        else
            if (void.class.isAssignableFrom(realReturnType)) {
            wrapperClass = JavaVoid.getArgType();
        }
        else
            if (boolean.class.isAssignableFrom(realReturnType) || classBoolean.isAssignableFrom(realReturnType)) {
            wrapperClass = BooleanValue.getArgType();
        }
        else
            if (realReturnType.isPrimitive() || classNumber.isAssignableFrom(realReturnType)) {
            wrapperClass = NumberValue.getArgType();
        }
        else
            if (classString.isAssignableFrom(realReturnType)) {
            wrapperClass = StringValue.getArgType();
        }
        else
            if (interfaceNode.isAssignableFrom(realReturnType)) {
            wrapperClass = NodeSet.getArgType();
        }
        else {
            wrapperClass = JavaObject.getArgType();
        }

        return wrapperClass;
    }

    /**
     * Null when no conversion is needed; subclasses set it when the result must be wrapped.
     */
    protected ExpressionValue returnWrapper = null;

    protected final static Class interfaceExpressionValue = XPathUtil.doGetClass("com.novell.xml.xpath.ExpressionValue");
    protected final static Class interfaceNode = XPathUtil.doGetClass("org.w3c.dom.Node");
    protected final static Class classString = XPathUtil.doGetClass("java.lang.String");
    protected final static Class classNumber = XPathUtil.doGetClass("java.lang.Number");
    protected final static Class classBoolean = XPathUtil.doGetClass("java.lang.Boolean");

}
