/*
 * Narrows the processing-instruction() test to one target: a node must first pass the PI type
 * check, and then its node name must equal the literal.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class NodeTypePI extends NodeType implements NodeTest {
    public NodeTypePI(String literal) {
        super(NodeTypeToken.PI);
        this.literal = literal;
    }

    public boolean evaluate(Node node) {
        if (! super.evaluate(node)) {
            return false;
        }
        // An empty literal matches every processing instruction, as processing-instruction() with
        // no argument does.
        if (literal.length() == 0) {
            return true;
        }
        return literal.equals(node.getNodeName());
    }

    public String toString() {
        return "processing-instruction(" + literal + ")";
    }

    private final String literal;
}
