/*
 * Parser error whose message is looked up by key in the StylesheetParser_errors resource bundle
 * and filled with arguments by MessageFormat. The public constants are those keys. A key absent
 * from the bundle is handed, with its arguments, to XSLException.constructMessage instead.
 */
package com.novell.xsl.parser;

import com.novell.xsl.XSLException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class XSLTParserException extends XSLException
{
    public XSLTParserException( String s )
    {
        super( constructMessage( s, null ) );
    }

    /**
     * One or two string arguments are wrapped in an array, so they fill the placeholders {0} and
     * {1}.
     */
    public XSLTParserException( String s, String arg1 )
    {
        super( constructMessage( s, new String[] { arg1 } ) );
    }

    public XSLTParserException( String s, String arg1, String arg2 )
    {
        super( constructMessage( s, new String[] { arg1, arg2 } ) );
    }

    public XSLTParserException( String s, Object args[] )
    {
        super( constructMessage( s, args ) );
    }

    /**
     * Public and static, so it can build a message without creating an exception.
     */
    public static String constructMessage( String key, Object args[] )
    {
        // Localize the error message

        ResourceBundle rb = ResourceBundle.getBundle( "com.novell.xsl.parser.StylesheetParser_errors" );

        try
        {
            key = rb.getString( key );
        }
        catch( MissingResourceException e )
        {
            // Keys that this bundle lacks fall back to XSLException's own message building.
            return XSLException.constructMessage( key, args );
        }

        // With no arguments, the bundle text is returned without passing through MessageFormat, so
        // its quotes and braces stay as written.
        if( args == null )
            return key;

        // Example: bundle text "x {0}" with args {"y"} gives "x y".
        return MessageFormat.format( key, args );
    }

    /**
     * Each constant is a bundle key, not the message text itself.
     */
    public static final String VARIABLE_NOT_DEFINED = "spe1";

    public static final String NO_DOCUMENT_ELEMENT = "spe2";

    public static final String MUST_OCCUR_FIRST = "spe3";

    public static final String INVALID_CONTENT = "spe4";

    public static final String MISSING_REQUIRED_ATTRIBUTE = "spe5";

    public static final String INVALID_ATTRIBUTE = "spe6";

    public static final String DUPLICATE_NAME = "spe7";

    public static final String DUPLICATE_DEFAULT = "spe8";

    public static final String CIRCULAR_REFERENCE = "spe9";

    public static final String ONE_PREFIX_ALLOWED = "spe10";

    public static final String TEMPLATE_NO_NAME_OR_MATCH = "spe11";

    public static final String TEMPATE_MODE_NO_MATCH = "spe12";

    public static final String ILLEGAL_SHADOW = "spe13";

    public static final String MISSING = "spe14";

    public static final String VARIABLE_SELECT_AND_CONTENT = "spe15";

    public static final String MUST_BE_NODE_SET_EXPR = "spe16";

    public static final String NO_NAMESPACE_URI = "spe17";

    public static final String INVALID_QNAME = "spe18";

    public static final String INVALID_ATTRIBUTE_VALUE = "spe19";

    public static final String ATTRIBUTE_EXPR_ERROR = "spe20";

    public static final String NO_VARIABLES_ALLOWED = "spe21";

    public static final String NO_STYLESHEET_PI = "spe22";

    public static final String NO_STYLESHEET_TYPE = "spe23";
}
