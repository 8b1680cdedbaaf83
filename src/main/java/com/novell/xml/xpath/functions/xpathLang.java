/*
 * Implements the XPath lang() test: it finds the nearest xml:lang value on the context node or its
 * ancestors and compares it with the string argument, ignoring case, first whole and then without
 * its last hyphen-separated part.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.BooleanValue;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class xpathLang extends Function {
    public xpathLang() {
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
        String lang;
        String value;
        int      i;

        try {
            // args[0] and args[1] are the context node and context, filled in from the context
            // types in the signature, so the caller's string is at index 2.
            Node node = (Node)args[0];
            value = ((ExpressionValue)args[2]).getStringValue();

            lang = findLang(node);

            if (value.equalsIgnoreCase(lang)) {
                return new BooleanValue(true);
            }
            // With value "en" and lang "en-US", the whole-string test fails, the last hyphen is at
            // index 2, and "en" equals the prefix "en", so the result is true.
            if ((i = lang.lastIndexOf('-')) != -1) {
                return new BooleanValue(value.equalsIgnoreCase(lang.substring(0, i)));
            }
            return new BooleanValue(false);
        }
        catch (ClassCastException e) {
            throw new XPathEvaluationException("pe11");
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    private String findLang(Node node) {
        Attr attr;

        // Walks up through the parents to the first element that carries an xml:lang attribute,
        // passing over non-element nodes; if no element has one, the result is the empty string.
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ((attr = ((Element)node).getAttributeNode("xml:lang")) != null) {
                    return attr.getValue();
                }
            }
            node = node.getParentNode();
        }
        return("");
    }


    private static FunctionSignature createSignature() {
        Class[] args = new Class[3];

        // The two context types are listed as required arguments ahead of the string, which gives
        // the index-2 layout that invoke reads.
        args[0] = FunctionSignature.getContextArgTypes()[0];
        args[1] = FunctionSignature.getContextArgTypes()[1];
        args[2] = StringValue.getArgType();
        return new FunctionSignature(new ExpandedQName("","lang"),
                                     BooleanValue.getArgType(),
                                     args);
    }
}
