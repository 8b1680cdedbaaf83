/*
 * Implements number(): it converts the explicit argument with its own getNumberValue, or, with no
 * argument, wraps the context node in a one-node NodeSet and uses the node-set conversion.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

public class xpathNumber extends Function {

    public xpathNumber() {
        super(createSignature());
    }

    /**
     * <code>invoke()</code>
     *
     * @param args an <code>Object[]</code> value
     * @return an <code>ExpressionValue</code> value
     * @exception XPathEvaluationException if an error occurs
     */
    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException  {

        try {
            ExpressionValue      expr;

            if (args.length > 2) {

                expr = (ExpressionValue)args[2];
                return new NumberValue(expr.getNumberValue());
            }
            else {

                // Placing the node in a fresh NodeSet lets the node-set's number conversion decide
                // how the node's text becomes a number, so this path matches number() called on a
                // node-set argument.
                NodeSet nodeSet = new NodeSet();
                nodeSet.add((Node)args[0]);
                return new NumberValue(nodeSet.getNumberValue());
            }
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }


    public String toString() {
        return "number";
    }

    private static FunctionSignature createSignature() {
        try {
            Class[] optionalArgs = new Class[1];

            // Declaring the optional argument as ExpressionValue accepts a value of any kind;
            // looking up the class by name throws a checked exception, which is rethrown as an
            // Error out of the constructor.
            optionalArgs[0] =  Class.forName("com.novell.xml.xpath.ExpressionValue");
            return new FunctionSignature(new ExpandedQName("", "number"),
                                         NumberValue.getArgType(),
                                         FunctionSignature.getContextArgTypes(),
                                         optionalArgs);
        } catch (ClassNotFoundException e) {
            throw new Error(e.getLocalizedMessage());
        }
    }
}
