/*
 * Implements last(): it ignores the context node and returns the count reported by the evaluation
 * context, as a number.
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

public class xpathLast extends Function {

    public xpathLast() {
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
            // Only the context node and context supplied through the signature's context types are
            // read; nothing else in args is used.
            return last((Node)args[0], (ExpressionContext)args[1]);
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    /**
     * Can be called directly with a node and a context, without building an args array; the node
     * parameter is not read.
     */
    public NumberValue last(Node node, ExpressionContext ctx)
        throws XPathEvaluationException {
        return new NumberValue(ctx.count());
    }

    public String toString() {
        return "last";
    }

    private static FunctionSignature createSignature() {
        // No explicit arguments are declared, only the context types, so last() takes none.
        return new FunctionSignature(new ExpandedQName("", "last"),
                                     NumberValue.getArgType(),
                                     FunctionSignature.getContextArgTypes());
    }
}
