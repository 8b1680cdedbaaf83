package com.novell.xml.xpath;

/**
 * Thrown by some of the Value subclasses if some
 * conversion does not make sense.  For instance,
 * trying to turn a string value into a set of
 * nodes doesn't make any sense and will be
 * flagged by this Exception
 */

public class XPathConversionException extends XPathEvaluationException {
    /**
     * The values are keys into the XPath_Exceptions resource bundle rather than message text. A
     * key missing from the bundle becomes the message as it stands.
     */
    public static final String TO_NODE_SET = "vce1";
    public static final String CANT_CONVERT = "vce2";
    public static final String TO_BOOLEAN = "vce3";
    public static final String TO_STRING = "vce4";
    public static final String TO_NUMBER = "vce5";
    public static final String TO_TYPE = "vce6";
    
    public XPathConversionException(String s) {
        super(s);
    }

    public XPathConversionException(String s, String param) {
        super(s, param);
    }

    public XPathConversionException(String s, String[] params) {
        super(s, params);
    }

    /**
     * With no arguments the message comes from the generic CANT_CONVERT key.
     */
    public XPathConversionException() {
        super(CANT_CONVERT);
    }

}
