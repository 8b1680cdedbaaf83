/*
 * Implements XPath id(). The argument is first turned into a list of strings, and each string is
 * split on XML whitespace into ID tokens. Each token is then looked up in the context node's
 * document through DOMUtil.getElementByID, and every element found goes into the resulting
 * NodeSet. The signature puts the two context argument types ahead of the user's argument.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// node-set id(object)
public class xpathId extends Function {
    public xpathId() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            // args[0] is the context node. args[1], the second context value, is not used. args[2]
            // is the argument from the expression.
            Node ctx = (Node) args[0];
            ExpressionValue arg1 = (ExpressionValue) args[2];
            Vector strings = new Vector(8, 8);
            // When the argument is a node set, every node gives its XPath string value. Empty
            // values are skipped, so an empty node set, or one whose values are all empty, leads
            // to the early return below.
            if (arg1.getValueType() == ExpressionValue.NODE_SET) {
                // the selected strings are the string values of all nodes in set
                NodeSet set = (NodeSet) arg1;
                for (Node node = set.first(); node != null; node = set.next()) {
                    String nodeString = XPathUtil.getNodeValue(node);
                    if (nodeString != null && nodeString.length() > 0) {
                        strings.addElement(nodeString);
                    }
                }
            } else {
                // Any other value type contributes one string, even an empty one. An empty string
                // yields no tokens and therefore an empty result.
                String str = arg1.getStringValue();
                strings.addElement(str);
            }
            NodeSet result = new NodeSet();
            if (strings.size() == 0) {
                return result; // empty node set
            }
            Vector ids = new Vector(8, 8);
            StringBuffer id = new StringBuffer(16);
            int n = strings.size();
            for (int i = 0; i < n; i++) {
                // The buffer is cleared for each string, so a token never runs on from one string
                // into the next.
                id.setLength(0);
                String str = (String) strings.elementAt(i);
                for (int j = 0; j < str.length(); j++) {
                    char ch = str.charAt(j);
                    // Runs of whitespace act as one separator. For example, " a  b\tc" yields the
                    // tokens a, b and c.
                    if (XMLUtil.isXMLWhitespace(ch)) {
                        if (id.length() != 0) {
                            ids.addElement(id.toString());
                            id.setLength(0);
                        }
                    } else {
                        id.append(ch);
                    }
                }
                // Flushes the last token, which has no trailing whitespace to end it.
                if (id.length() != 0) {
                    ids.addElement(id.toString());
                }
            }
            Document doc = ctx.getOwnerDocument();
            // A context node without an owner document is taken to be the Document itself.
            if (doc == null) {
                doc = (Document) ctx;
            }
            int nids = ids.size();
            for (int i = 0; i < nids; i++) {
                Element elem = DOMUtil.getElementByID(doc, (String) ids.elementAt(i));
                // Tokens that match no element are skipped. Results are added in token order.
                if (elem != null) {
                    result.add(elem);
                }
            }
            return result;
        } catch (ClassCastException e) {
            // actual type doesn't match expected
            throw new XPathEvaluationException("pe11");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "id";
    }

    private static FunctionSignature createSignature() {
        try {
            return new FunctionSignature(new ExpandedQName("", "id"), NodeSet
                    .getArgType(), new Class[] {
                    FunctionSignature.getContextArgTypes()[0],
                    FunctionSignature.getContextArgTypes()[1],
                    Class.forName("com.novell.xml.xpath.ExpressionValue") });
        } catch (ClassNotFoundException never) {
            throw new Error(never.getLocalizedMessage());
        }
    }
}
