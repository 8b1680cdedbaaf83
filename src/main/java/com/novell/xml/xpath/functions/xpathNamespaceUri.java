package com.novell.xml.xpath.functions;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

/**
 * Implements namespace-uri() for the first node of the optional node-set, or for the context node.
 */
public class xpathNamespaceUri extends Function {
    public xpathNamespaceUri() {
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
            Node node;

            // If an argument is passed in, pull out the node
            // from first element of the node-set, otherwise pull
            // out the current node.
            if (args.length > 2) {
                node = ((NodeSet)args[2]).first();
            }
            else {
                node = (Node)args[0];
            }

            if (node != null) {

                // Only elements and attributes have a namespace URI;
                // every other node yields "".
                switch (node.getNodeType()) {
                    case Node.ELEMENT_NODE:
                    case Node.ATTRIBUTE_NODE: {
                        // The namespace name comes from DOMUtil rather than from the DOM node
                        // directly.
                        return new StringValue(
                            DOMUtil.getNamespaceName(node).getString());
                    }
                    default:
                        break;
                }
            }
            return new StringValue("");
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }


    public String toString() {
        return "namespace-uri";
    }

    private static FunctionSignature createSignature() {
        Class[] optionalArgs = new Class[1];
        optionalArgs[0] = NodeSet.getArgType();

        return new FunctionSignature(new ExpandedQName("", "namespace-uri"),
                                     StringValue.getArgType(),
                                     FunctionSignature.getContextArgTypes(), optionalArgs);
    }
}
