/*
 * Implements position(): it returns the position reported by the evaluation context, as a number.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

public class xpathPosition extends Function {
    public xpathPosition() {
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
            // args[0] and args[1] are the context node and context from the signature's context
            // types; position() takes no explicit arguments.
            return position((Node)args[0], (ExpressionContext)args[1]);
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    /**
     * Can be called directly without an args array; node is not read and, unlike last(), no
     * XPathEvaluationException is declared.
     */
    public NumberValue position(Node node, ExpressionContext ctx) {
        return new NumberValue(ctx.position());

    }

    public String toString() {
        return "position";
    }

    private static FunctionSignature createSignature() {
        // Only the context types are declared.
        return new FunctionSignature(new ExpandedQName("", "position"),
                                     NumberValue.getArgType(),
                                     FunctionSignature.getContextArgTypes());
    }
}
