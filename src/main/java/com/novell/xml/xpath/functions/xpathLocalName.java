package com.novell.xml.xpath.functions;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.Namespace;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

/**
 * Implements local-name(), with an optional node-set argument whose first node replaces the
 * context node.
 */
public class xpathLocalName extends Function {
    public xpathLocalName() {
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

            // If an argument is passed in, pull out the node
            // from first element of the node-set, otherwise pull
            // out the current node.
            if (args.length > 2) {
                // An empty node-set gives a null first node, which falls through to the empty
                // string.
                node = ((NodeSet)args[2]).first();
            }
            else {
                node = (Node)args[0];
            }

            if (node != null) {
                switch (node.getNodeType()) {
                    // Namespace nodes are treated like elements, attributes and processing
                    // instructions; every other type gives "".
                    case Namespace.NAMESPACE_NODE:
                    case Node.ELEMENT_NODE:
                    case Node.ATTRIBUTE_NODE:
                    case Node.PROCESSING_INSTRUCTION_NODE:
                        return new StringValue(DOMUtil.getLocalName(node));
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
        return "local-name";
    }


    private static FunctionSignature createSignature() {
        Class[] optionalArgs = new Class[1];
        optionalArgs[0] = NodeSet.getArgType();
        return new FunctionSignature(new ExpandedQName("", "local-name"),
                                     StringValue.getArgType(),
                                     FunctionSignature.getContextArgTypes(),
                                     optionalArgs);
    }
}
