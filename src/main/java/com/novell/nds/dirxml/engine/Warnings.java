package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.LocalizedMessageSource;

import java.text.MessageFormat;

/**
 * The engine's warning messages, codes 8000 and up. Works like Errors: the
 * message key is the offset from WARNING_START, zero-padded to four digits.
 */
public class Warnings
{
	/**
	 * Codes run from WARNING_START to WARNING_MAX. For example, code 8012 looks up the message key
	 * "0012".
	 */
	public static final int WARNING_START = 8000;

	// This value should always represent the highest warning number actually in use.
	protected static final int WARNING_MAX = 8030;

	// Key of the format string used to combine the code string and the message.
	protected static final String MSG_FORMAT = "FMT";

	// Used for a code outside WARNING_START..WARNING_MAX.
	protected static final String UNKNOWN_CODE = "UNKWN";

	protected static LocalizedMessageSource messageSource;
	protected static String messageFormat;

	static {
		// Loaded once, when the class is first used. Every getMessage call shares this source and
		// the format.
		messageSource = new LocalizedMessageSource("com.novell.nds.dirxml.engine.Warnings");
		// The MSG_FORMAT pattern gets the code string as argument {0} and the localized message as
		// argument {1}.
		messageFormat = messageSource.getMessageString(MSG_FORMAT);
	}

	public static String getMessage(int code) {
		return getMessage(code, (Object [])null);
	}

	public static String getMessage(int code, Object arg1) {
		Object [] args = {arg1};
		return getMessage(code, args);
	}

	public static String getMessage(int code, Object arg1, Object arg2) {
		Object [] args = {arg1, arg2};
		return getMessage(code, args);
	}

	public static String getMessage(int code, Object arg1, Object arg2, Object arg3) {
		Object [] args = {arg1, arg2, arg3};
		return getMessage(code, args);
	}

	/**
	 * Never throws. Throwable arguments are replaced by their stack trace text.
	 */
	public static String getMessage(int code, Object [] args)
	{
		String message;

		try {
			if (args != null) {
				Object [] copy = null;
				for (int i=0; i<args.length; i++) {
					// Throwables are replaced in a copy, so the caller's array is left unchanged.
					// The copy is made only when the first Throwable is found.
					if (args[i] instanceof Throwable) {
						if (copy == null) {
							copy = new Object[args.length];
							System.arraycopy(args, 0, copy, 0, args.length);
							args = copy;
						}
						args[i] = Errors.getThrowableString((Throwable)args[i]);
					}
				}
			}

			message = MessageFormat.format(messageFormat,
				new Object[] { Integer.toString(code), messageSource.getMessage(getMessageID(code), args) });
		}
		catch (Throwable t) {
			// Any failure, including a failure of the format or key lookup, gives this fixed text,
			// so a warning can still be reported.
			message = new StringBuffer()
				.append("Code(-").append(Integer.toString(code))
				.append(") Unable to supply description of warning.")
				.toString();
		}

		return message;
	}

	protected static String getMessageID(int code)
	{
		// An out-of-range code gets the UNKWN message instead of failing the lookup.
		if ((code < WARNING_START) || (code > WARNING_MAX)) {
			return UNKNOWN_CODE;
		}

		StringBuffer identifier = new StringBuffer(Integer.toString(code - WARNING_START));
		while (identifier.length() < 4) {
			identifier.insert(0, '0');
		}
		return identifier.toString();
	}
}
