/*
 * Base checked exception for failures found while an expression is evaluated. Each constructor
 * passes a message key, and optional parameters, to XPathException, which turns them into message
 * text.
 */
package com.novell.xml.xpath;

/**
 * Thrown during evaluation.
 * Sub-classes will be more specific
 */

public class XPathEvaluationException extends XPathException {
    public static final String VARIABLE_NOT_FOUND = "ee1";
    public static final String FUNCTION_ERROR = "ee2";
    
    public XPathEvaluationException(String s) {
        super(s);
    }

    public XPathEvaluationException(String s, String param) {
        super(s, param);
    }

    public XPathEvaluationException(String s, String[] params) {
        super(s, params);
    }

}
