/*
 * Node test for the XPath node-type tests comment(), node(), processing-instruction() and text(),
 * mapping each token code to a check on the DOM node type.
 */
package com.novell.xml.xpath;

import org.w3c.dom.Node;

public class NodeType implements NodeTest {
    public NodeType(NodeTypeToken token) {
        this.type = token.getNodeType();
    }

    public int getNodeType() {
        return type;
    }

    public String toString() {
        switch (type) {
        case NodeTypeToken.COMMENT:
            return "comment()";
        case NodeTypeToken.NODE:
            return "node()";
        case NodeTypeToken.PI:
            return "processing-instruction()";
        case NodeTypeToken.TEXT:
            return "text()";
        default:
            return "<unknown-node-type>";
        }
    }

    /**
     * Lets subclasses such as NodeTypePI pass a type code directly instead of a token.
     */
    protected NodeType(int type) {
        this.type = type;
    }

    /**
     * node() matches any node, text() accepts both text and CDATA section nodes, and an
     * unrecognised code matches nothing.
     */
    public boolean evaluate(Node node) {
        switch (type) {
        case NodeTypeToken.NODE:
            return true;
        case NodeTypeToken.TEXT:
            short nodeType = node.getNodeType();
            return nodeType == Node.CDATA_SECTION_NODE
                || nodeType == Node.TEXT_NODE;
        case NodeTypeToken.COMMENT:
            return node.getNodeType() == Node.COMMENT_NODE;
        case NodeTypeToken.PI:
            return node.getNodeType() ==
                        Node.PROCESSING_INSTRUCTION_NODE;
        default:
            return false;
        }
    }

    private int type;
}
