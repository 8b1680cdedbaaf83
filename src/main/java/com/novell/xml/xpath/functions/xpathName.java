/*
 * Implements name(): it picks the first node of an optional node-set argument, or the context node
 * when none is given, and returns the DOM node name for named node kinds and "" for all others.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.dom.Namespace;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

public class xpathName extends Function {
    public xpathName() {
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
            Node node;

            // The context node and context occupy indexes 0 and 1, so a length above 2 means the
            // caller passed the node-set; first() may give null, and that case is handled just
            // below.
            if (args.length > 2) node = ((NodeSet)args[2]).first();
            else node = (Node)args[0];
            StringValue result;
            if (node == null) {
                result = new StringValue("");
            }
            else {
                switch (node.getNodeType()) {
                    // Namespace nodes are handled together with the named types; any other node type, for
                    // example text, gives "".
                    case Namespace.NAMESPACE_NODE:
                    case Node.ELEMENT_NODE:
                    case Node.ATTRIBUTE_NODE:
                    case Node.PROCESSING_INSTRUCTION_NODE: {
                        // getNodeName() returns the qualified name including any prefix, e.g.
                        // "xsl:template" for an element written that way, and the target for a
                        // processing instruction.
                        result = new StringValue(node.getNodeName());
                        break;
                    }
                    default: {
                        result = new StringValue("");
                    }
                }
            }
            return result;
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }


    public String toString() {
        return "name";
    }

    private static FunctionSignature createSignature() {
        // The node-set is declared optional after the required context types, so both name() and
        // name(set) are accepted.
        Class[] optionalArgs = new Class[1];
        optionalArgs[0] = NodeSet.getArgType();
        return new FunctionSignature(new ExpandedQName("", "name"),
                                     StringValue.getArgType(),
                                     FunctionSignature.getContextArgTypes(),
                                     optionalArgs);

    }
}
