/*
 * Defines identifiers for errors raised while applying a stylesheet. It also turns an identifier
 * plus optional parameters into the exception's message text. The constructors differ only in how
 * they pack parameters into an array before constructMessage resolves the text.
 */
package com.novell.xsl.process;

import com.novell.xsl.XSLException;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ProcessException extends XSLException
{
	// Constants used to identify error messages.

	public static final String NO_CURRENT_TEMPLATE_RULE = "pe1";
	/**
	 * These values are keys in the Process_errors resource bundle, not message text.
	 */
	public static final String EXPRESSION_ERROR = "pe2";
	public static final String ATTRIBUTE_SET_CIRCULAR = "pe3";
	public static final String ATTRIBUTE_SET_NOT_FOUND = "pe4";
	public static final String INVALID_NAME = "pe5";
	public static final String ATTRIBUTE_AFTER_CHILD = "pe6";
	public static final String INVALID_PARENT = "pe7";
	public static final String RESULT_HANDLER_ERROR = "pe8";
	public static final String NOT_FOUND = "pe9";
	public static final String INVALID_VALUE = "pe10";
	public static final String MESSAGE_TERMINATION = "pe11";
	public static final String INFINITE_LOOP = "pe12";
	public static final String CIRCULAR_DEFINITION = "pe13";
	public static final String INVALID_SORT_ORDER = "pe14";
	public static final String INVALID_SORT_DATATYPE = "pe15";
	public static final String INVALID_SORT_CASEORDER = "pe16";
	public static final String UNKNOWN_EXTENSION_ELEMENT = "pe17";
	public static final String INVALID_LANGUAGE = "pe18";
	public static final String UNSUPPORTED_SORT_DATATYPE = "pe19";

	public ProcessException (String code)
	{
		// A null parameter array makes constructMessage return the bundle text unformatted.
		super(constructMessage(code, null));
	}

	public ProcessException (String code, String message)
	{
		super(constructMessage(code, new String[] {message}));
	}

	public ProcessException (String code, String message1, String message2)
	{
		super(constructMessage(code, new String[] {message1, message2}));
	}

	public ProcessException (String code, Object[] parms)
	{
		super(constructMessage(code, parms));
	}

	/**
	 * Builds a message from the process error bundle, falling back to the general
	 * XSL messages when the identifier is not found there.
	 *
	 * @param errorID the error identifier
	 * @param parms the message parameters (can be null)
	 *
	 * @return the message
	 */
	public static String constructMessage (String errorID, Object[] parms)
	{
		// The bundle is looked up on every call, using the default locale.
		String props = "com.novell.xsl.process.Process_errors";
		ResourceBundle inMsgs = ResourceBundle.getBundle(props);

		try {
			// From here errorID holds the message pattern rather than the identifier.
			errorID = inMsgs.getString(errorID);

			if (parms == null) return errorID;

			// MessageFormat fills {0}, {1} and so on from parms; for example, the pattern "bad
			// {0}" with {"x"} gives "bad x".
			return MessageFormat.format(errorID, parms);
		}
		catch (MissingResourceException e) {
			// getString threw before the assignment, so errorID still holds the identifier, and
			// the general XSL messages are tried with the same parameters.
			return XSLException.constructMessage(errorID, parms);
		}
	}
}
