package com.novell.xml.xpath;

/**
 * Thrown at compile time
 */

public class XPathParserException extends XPathException {
    /**
     * Trailing comments list the arguments each message pattern expects, in {0}, {1} order.
     */
    public static final String AXIS_NAME_EXPECTED = "pe1"; // param str token found
    public static final String VAR_NAME_EXPECTED = "pe2"; // param token found
    public static final String TOKEN_UNEXPECTED = "pe3";  // param token found
    public static final String TOKEN_EXPECTED = "pe4";    // params tok list, tok found
    public static final String EXTRA_TOKENS = "pe5";      // param token values concatentated
    public static final String MISSING_EXPRESSION = "pe6";
    public static final String PRIMARY_EXPR_EXPECTED = "pe7"; // param str token found
    public static final String NODE_TEST_EXPECTED = "pe8"; // param str
    public static final String TOO_FEW_PARAMS = "pe9"; // param str // @@ maybe should be evaluation exception
    public static final String TOO_MANY_PARAMS = "pe10";
    public static final String WRONG_PARAM_TYPE = "pe11"; // param prim type and expected
    public static final String FUNCTION_NOT_FOUND = "pe12"; // param full qname
    public static final String NAMESPACE_NOT_RESOLVED = "pe13"; // param namespace
    public static final String VARIABLE_NOT_FOUND = "pe14"; // param variable name
    
    public XPathParserException(String s) {
        super(s);
    }

    public XPathParserException(String s, String param) {
        super(s, param);
    }

    public XPathParserException(String s, String[] params) {
        super(s, params);
    }

    /**
     * A single-character token is passed as a one-character string argument.
     */
    public XPathParserException(String msg, char tok) {
        super(msg, String.valueOf(tok));
    }
}
