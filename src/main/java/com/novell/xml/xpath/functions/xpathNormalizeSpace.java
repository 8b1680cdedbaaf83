/*
 * Implements normalize-space(): it takes the string value of the explicit argument, or of the
 * context node when none is given, and returns it with its whitespace normalized by XMLUtil.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import org.w3c.dom.Node;

public class xpathNormalizeSpace extends Function {
    public xpathNormalizeSpace() {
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
            String value;

            // Index 2 holds the first explicit argument, after the context node and context at 0
            // and 1.
            if (args.length > 2) {

                value = ((ExpressionValue)args[2]).getStringValue();
            }
            else {
                // The context node is converted by XPathUtil.getNodeValue, the same routine
                // string() uses without an argument, so both functions agree on a node's text.
                value = XPathUtil.getNodeValue((Node)args[0]);
            }
            return new StringValue(XMLUtil.normalizeWhitespace(value));
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }


    private static FunctionSignature createSignature() {
        // The string argument is declared optional, so normalize-space() with no arguments falls
        // back to the context node.
        Class[] args = new Class[1];

        args[0] = StringValue.getArgType();
        // The declared result type is StringValue, matching what invoke always returns.
        return new FunctionSignature(new ExpandedQName("","normalize-space"),
                                     StringValue.getArgType(),
                                     FunctionSignature.getContextArgTypes(),
                                     args);
    }
}
