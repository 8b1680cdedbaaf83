/*
 * Exception whose message is looked up by key in the Stylesheet_errors resource bundle, optionally
 * formatted with parameters, and which carries a flag telling whether it counts as an error.
 */
package com.novell.xsl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class represents the base class of exceptions that can
 * be raised by Novell xsl classes.
 */
public class XSLException extends Exception
{
	public static final String ERROR_PROLOGUE = "e1";
	public static final String WARNING_PROLOGUE = "e2";
	public static final String STYLESHEET_PARM_ERROR = "e3";
	public static final String INVALID_RESULT_HANDLER = "e4";

	public XSLException()
	{
		noError = false;
	}

	/**
	 * Constructor with messages
	 * @param msg message
	 */
	public XSLException(String msg)
	{
		super(constructMessage(msg, null));
		noError = false;
	}

	public XSLException(String msg, String parm)
	{
		super(constructMessage(msg, new String[]{parm}));
		noError = false;
	}

	/**
	 * Only this constructor can mark the exception as not an error; isError then returns false.
	 */
	public XSLException(String msg, boolean noError)
	{
		super(constructMessage(msg, null));
		this.noError = noError;
	}

	public boolean isError()
	{
		return !noError;
	}

	/**
	 * Returns the key itself when the bundle lacks it; with parameters, MessageFormat fills
	 * placeholders like {0} from the array in order.
	 */
	public static String constructMessage(String key, Object[] parameters)
	{
		String message = null;
		ResourceBundle bundle = ResourceBundle.getBundle("com.novell.xsl.Stylesheet_errors");
		try
		{
			message = bundle.getString(key);
		}
		catch (MissingResourceException ee)
		{
			return key;
		}

		if (parameters == null)
			return message;

		return MessageFormat.format(message, parameters);
	}

	private boolean noError;
}
