package com.novell.xsl.functions;

import com.novell.xml.xpath.FunctionLibrary;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Builtin XSLT functions.
 *
 * @exclude
 */
public final class XSLTBuiltIns
{
    /**
     * Message IDs looked up in the Functions_errors resource bundle by constructMessage.
     */
    static final String DECIMAL_FORMAT_NOT_FOUND = "fe1";
    static final String KEY_NOT_FOUND = "fe2";


    public static final void addBuiltIns(FunctionLibrary library)
    {
	library.addFunction(new xsltCurrent());
	library.addFunction(new xsltDocument());
	library.addFunction(new xsltElementAvailable());
	library.addFunction(new xsltFunctionAvailable());
	library.addFunction(new xsltFormatNumber());
	library.addFunction(new xsltGenerateId());
	library.addFunction(new xsltKey());
	library.addFunction(new xsltSystemProperty());
    library.addFunction(new xsltUnparsedEntityURI());
    }


    /**
     * Construct appropriate message from resource bundle.
     */
    static String constructMessage(String msgId, Object[] msgArgs)
    {
	// We'll get the appropriate locale-based bundle
	ResourceBundle msgBundle = ResourceBundle.getBundle("com.novell.xsl.functions.Functions_errors");

	// Look for message ID in bundle
	try
	{
	    msgId = msgBundle.getString(msgId);
	}
	catch (MissingResourceException e)
	{
	    // Not found: return the msgId string itself
	    return msgId;
	}

	// Return message string in appropriate form
	return (msgArgs == null) ? msgId : MessageFormat.format(msgId, msgArgs);
    }


    // Prevent instantiation
    private XSLTBuiltIns()
    {
    }

}
