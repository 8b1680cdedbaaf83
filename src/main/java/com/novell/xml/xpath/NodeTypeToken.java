/*
 * Lexer token for the four XPath node-type names, carrying a code from 1 to 4 that is converted to
 * and from its name through the BINDER table.
 */
package com.novell.xml.xpath;

public class NodeTypeToken extends Token {
    public NodeTypeToken(int nodeType) {
        // NODE_TYPE is the token type shared by every node-type token; equals also compares the
        // node type.
        super(NODE_TYPE);
        this.nodeType = nodeType;
    }

    /**
     * The cast runs only when super.equals returns true, because && stops early.
     */
    public boolean equals(Token token) {
        return super.equals(token)
            && getNodeType() == ((NodeTypeToken) token).getNodeType();
    }

    public String toString() {
        return super.toString()
            + "{" + getTypeName( getNodeType() ) + "}";
    }

    public int getNodeType() {
        return nodeType;
    }

    public static String getTypeName(int id) {
        // Codes outside 1 to 4, including NOT_NODE_TYPE, give an empty name; code 3 gives
        // BINDER[2], "processing-instruction".
        return (id >= 1 && id <= 4)
            ? BINDER[ id - 1 ].text
            : "";
    }

    public static int getTypeFromName(String name) {
        // Matching is exact and case-sensitive: "text" returns 4, while "Text" returns
        // NOT_NODE_TYPE.
        for (int i = 0; i < 4; i++) {
            if (name.equals( BINDER[i].text )) {
                return BINDER[i].id;
            }
        }

        return NOT_NODE_TYPE;
    }

    public static final int NOT_NODE_TYPE   =   0;
    public static final int COMMENT         =   1;
    public static final int NODE            =   2;
    public static final int PI              =   3;
    public static final int TEXT            =   4;

    private int nodeType;

    /**
     * Entry i must hold code i + 1, since getTypeName indexes the array by code minus one.
     */
    private static final Binder[] BINDER = {
        new Binder(COMMENT, "comment"),
        new Binder(NODE, "node"),
        new Binder(PI, "processing-instruction"),
        new Binder(TEXT, "text")
    };

}
