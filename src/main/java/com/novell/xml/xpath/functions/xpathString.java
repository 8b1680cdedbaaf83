/*
 * Implements string(): it converts the optional argument to its string value, or converts the
 * context node through XPathUtil.getNodeValue when no argument is given.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import org.w3c.dom.Node;

public class xpathString extends Function {
    public xpathString() {
        super(createSignature());
    }

    /**
     * <code>invoke()</code>
     *
     * @param args an <code>Object[]</code> value
     * @return an <code>ExpressionValue</code> value
     * @exception XPathEvaluationException if an error occurs
     */
    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {

        try {
            // The whole args array is passed on so that string() can see whether an explicit
            // argument follows the two context entries.
            return string((Node)args[0], (ExpressionContext)args[1], args);
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    /**
     * Callable without invoke; ctx is not read, and a ClassCastException from casting args[2]
     * propagates unchanged unless the call comes through invoke, which turns it into an
     * XPathEvaluationException.
     */
    public StringValue string(Node node, ExpressionContext ctx, Object[] args) {

        // With an argument, convert it; otherwise use the context node's value.
        if (args.length > 2) {
            return new StringValue(((ExpressionValue)args[2]).getStringValue());
        }
        else {
            return new StringValue(XPathUtil.getNodeValue(node));
        }
    }


    public String toString() {
        return "string";
    }

    private static FunctionSignature createSignature() {
        try {
            Class[] optionalArgs = new Class[1];

            // Using ExpressionValue as the optional type accepts any kind of value; a missing
            // class is rethrown as an Error out of the constructor.
            optionalArgs[0] =  Class.forName("com.novell.xml.xpath.ExpressionValue");
            return new FunctionSignature(new ExpandedQName("", "string"),
                                         StringValue.getArgType(),
                                         FunctionSignature.getContextArgTypes(), optionalArgs);
        }
        catch (ClassNotFoundException e) {
            throw new Error(e.getLocalizedMessage());
        }
    }
}
