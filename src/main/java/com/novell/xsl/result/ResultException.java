package com.novell.xsl.result;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A general exception thrown by a ResultHandler implementation when a error
 * occurs while creating or outputting a result tree. Note that this is not
 * derived from RuntimeException(!).
 */
public class ResultException extends Exception
{
	/**
	 * If an output cannot encode a character to a stream (e.g., basic English
	 * characters can't be encoded using a specialized EBCDIC translator, the
	 * specialized translator will throw this exception.
	 */
	public static final String CANT_ENCODE_CHARACTER = "re1"; //$NON-NLS-1$

	/**
	 * A private variable holding a subsequent exception object.
	 */
	private Exception exception = null;

	/**
	 * A ResultException constructor that sets the error String to be
	 * the String version of this object.
	 */
	public ResultException()
	{
	}

	/**
	 * This constructor sets a specified error code.
	 *
	 * @param code A String which will be used by MessageFormat.format to create
	 *        a message
	 */
	public ResultException(final String code)
	{
		// The code is looked up in the message bundle. If no entry is found, the code itself
		// becomes the message.
		super(constructMessage(code, null));
	}

	/**
	 * This constructor sets a specified error code.
	 *
	 * @param code A String which will be used by MessageFormat.format to create
	 *        a message
	 * @param value Added to the formatted message
	 */
	public ResultException(final String code, final String value)
	{
		super(constructMessage(code, new String[] {value}));
	}

	/**
	 * A constructor that accepts an actual exception (such as IOException) and 
	 * stores it for retrieval via getException().
	 *
	 * @param exception An Exception object associated with this ResultException
	 */
	public ResultException(final Exception exception)
	{
		// The message is the wrapped exception's toString, and getException returns that
		// exception.
		super(exception.toString());
		this.exception = exception;
	}

	/**
	 * Gets an exception object associated with this ResultException object. If
	 * there is no associated exception, a null will be returned.
	 *
	 * @return An Exception object associated with this ResultException
	 */
	public Exception getException()
	{
		return exception;
	}

	/**
	 * Gets the localized error message from the message resource bundle.
	 * @param code A String containing the error code to constuct a message for
	 * @param values An array of Objects containing parameters for the
	 *        MessageFormat.format method to add to the code
	 * @return A String containing the error message, or the code itself if
	 *         no message is found
	 */
	public static String constructMessage(String code, Object[] values)
	{
		// Get the message resource bundle.
		ResourceBundle messages =
		  ResourceBundle.getBundle("com.novell.xsl.result.Result_errors"); //$NON-NLS-1$
		try
		{
			// getBundle sits outside the try, so a missing bundle throws MissingResourceException
			// to the caller. Only a missing key falls back to returning the code.
			code = messages.getString(code);
		}
		catch (final MissingResourceException e)
		{
			return code;
		}

		// With values, the bundle text is a MessageFormat pattern; for example "cannot write {0}"
		// with "x" gives "cannot write x". Without values the text is returned unformatted, so
		// braces and quotes stay literal.
		return values != null ? MessageFormat.format(code, values) : code;
	}
}
