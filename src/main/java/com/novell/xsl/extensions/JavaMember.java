/*
 * Scores how well an XPath argument expression fits a Java parameter type, giving subclasses one
 * weight scale for choosing among overloaded Java members. The expression's effective type is
 * found first, then tested against parameter categories in a fixed order: direct assignability,
 * boolean, numeric, string, expression values, wrapped objects, variables and node sets. Higher
 * scores mean closer fits, 0 marks an unknown variable type and -1 means no conversion applies.
 */
package com.novell.xsl.extensions;

import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionCall;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSetExpr;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.VariableReference;
import com.novell.xml.xpath.XPathUtil;

public abstract class JavaMember extends Function {

    /**
    * Constructor accepting a signature object.
    * @param signature the signature of this java entity.
    */
    public JavaMember(FunctionSignature signature) {
        super( signature );
    }

    /**
    * Determine the best fit between a parameter and a supplied argument.
    * @param paramType The type of the parameter we wish to convert to.
    * @param expression The expression from which to obtain the value with
    *        which to coerce.
    * @return the weight assigned.
    */
    protected int weightParam(Class paramType, Expression expression) {
        Class exprType;
        // A call to another Java extension reports the Java type it wraps, so chained calls are
        // matched on the real object type rather than the generic wrapper.
        if (expression instanceof FunctionCall && ((FunctionCall)expression).getFunction() instanceof JavaInstance)
            exprType = ((JavaInstance)((FunctionCall)expression).getFunction()).getWrappedResultType();
        else
            exprType = expression.getResultType();

        // An identical class name scores 6 and any other assignable supertype scores 4; e.g. a
        // String expression for an Object parameter scores 4.
        if (paramType.isAssignableFrom(exprType))
            return (paramType.getName().equals(exprType.getName())) ? 6 : 4;
        if (boolean.class.isAssignableFrom(paramType) || classBoolean.isAssignableFrom(paramType))
            return BooleanValue.getArgType().isAssignableFrom(exprType) ? 6 : 2;
        else if (paramType.isPrimitive() || classNumber.isAssignableFrom(paramType)) {
            // Numeric expressions favour wider targets: double 6, long 5, int 4, any other
            // primitive or Number 3. A non-numeric expression scores 2.
            if (NumberValue.getArgType().isAssignableFrom(exprType)) {
                if (double.class.isAssignableFrom(paramType))
                    return 6;
                else if (long.class.isAssignableFrom(paramType))
                    return 5;
                else if (int.class.isAssignableFrom(paramType))
                    return 4;
                else
                    return 3;
            }
            else
                return 2;
        }
        // Only parameters that are neither boolean, primitive nor Number reach this chain.
        if (classString.isAssignableFrom(paramType))
            return StringValue.getArgType().isAssignableFrom(exprType) ? 6 : 2;
        else if (paramType.isAssignableFrom(interfaceExpressionValue))
            return 2;
        else if (interfaceExpressionValue.isAssignableFrom(exprType) && interfaceExpressionValue.isAssignableFrom(paramType))
            return 2;
        else if (exprType.isAssignableFrom(JavaObject.getArgType()))
            return 1;
        else if (expression instanceof VariableReference)
            return 0;
        else if (expression instanceof NodeSetExpr && interfaceNode.isAssignableFrom(paramType))
            return 2;
        // Callers treat a negative weight on the receiver argument as disqualifying that method.
        return -1;
    }

    protected static final Class interfaceExpressionValue = XPathUtil.doGetClass("com.novell.xml.xpath.ExpressionValue");
    protected static final Class classString = XPathUtil.doGetClass("java.lang.String");
    protected static final Class classNumber = XPathUtil.doGetClass("java.lang.Number");
    protected static final Class classBoolean = XPathUtil.doGetClass("java.lang.Boolean");
    protected static final Class interfaceNode = XPathUtil.doGetClass("org.w3c.dom.Node");
}
