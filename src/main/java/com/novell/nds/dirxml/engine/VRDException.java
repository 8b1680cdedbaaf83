package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DSErr;

import novell.jclient.JCException;

/**
 * The exception of the engine: an error code of Errors (9000-9499) with its
 * arguments, the localized message built from them, and a severity
 * (0 success, 1 retry, 2 warning, 3 error, 4 fatal).
 */
public class VRDException extends Exception
{
	/** Severity of an error that may succeed when tried again */
	public static final int SEVERITY_RETRY = 1;
	/** Severity of an ordinary error */
	public static final int SEVERITY_ERROR = 3;
	/** Severity of an error that stops the driver */
	public static final int SEVERITY_FATAL = 4;

	/**
	 * Directory error codes that are transient: the same request may succeed
	 * later (transport failure, all referrals failed, unreachable server,
	 * previous move in progress, partition busy, directory locked, replica in
	 * skulk, cache locked).
	 */
	static final int [] TRANSIENT_DIRECTORY_ERRORS = {
		-625, -626, -635, -637, -654, -663, -698, -162
	};

	/** The error code */
	private int errorCode;
	/** The severity, from the code */
	private int severity;

	/**
	 * Wraps a throwable. A VRDException is copied; a transient directory error
	 * becomes E_EDIR_RETRY, anything else E_EXCEPTION_OCCURRED. The throwable is
	 * kept as the cause.
	 *
	 * @param t the throwable
	 */
	public VRDException(Throwable t)
	{
		// The message must be built statically because super must be the first call.
		super(getThrowableMessage(t));
		if (t instanceof VRDException) {
			// Code, severity, stack trace and cause are copied. The wrapped VRDException itself is
			// not kept as the cause.
			VRDException ve = (VRDException)t;
			errorCode = ve.errorCode;
			severity = ve.severity;
			setStackTrace(ve.getStackTrace());
			if (ve.getCause() != null) {
				initCause(ve.getCause());
			}
		} else {
			// Only a directory error in TRANSIENT_DIRECTORY_ERRORS becomes retryable. Everything
			// else is a generic exception.
			errorCode = isTransient(t) ? Errors.E_EDIR_RETRY : Errors.E_EXCEPTION_OCCURRED;
			severity = getSeverity(errorCode);
			initCause(t);
		}
	}

	public VRDException(int code)
	{
		// The cast passes a null array, so there are no message arguments and no cause.
		this(code, (Object [])null);
	}

	public VRDException(int code, Object arg1)
	{
		this(code, new Object [] {arg1});
	}

	public VRDException(int code, Object arg1, Object arg2)
	{
		this(code, new Object [] {arg1, arg2});
	}

	public VRDException(int code, Object arg1, Object arg2, Object arg3)
	{
		this(code, new Object [] {arg1, arg2, arg3});
	}

	public VRDException(int code, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		this(code, new Object [] {arg1, arg2, arg3, arg4});
	}

	/**
	 * @param code the error code
	 * @param args the message arguments; the first Throwable among them is
	 *            kept as the cause
	 */
	public VRDException(int code, Object [] args)
	{
		super(Errors.getMessage(code, args));
		errorCode = code;
		severity = getSeverity(code);
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Throwable) {
					// initCause may be called only once, so only the first Throwable is used.
					initCause((Throwable)args[i]);
					break;
				}
			}
		}
	}

	/**
	 * @param code the error code
	 * @param cause the cause
	 * @param args the message arguments
	 */
	public VRDException(int code, Throwable cause, Object [] args)
	{
		super(Errors.getMessage(code, args));
		errorCode = code;
		severity = getSeverity(code);
		// Unlike the array constructor, args are not searched for a Throwable. Only this cause is
		// kept.
		initCause(cause);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * @return 1 retry, 3 error or 4 fatal
	 */
	public int getSeverity()
	{
		return severity;
	}

	public boolean isFatal()
	{
		return severity == SEVERITY_FATAL;
	}

	public boolean isRetry()
	{
		return severity == SEVERITY_RETRY;
	}

	/**
	 * Severity of an error code: fatal and retry codes of Errors, else error.
	 */
	private static int getSeverity(int code)
	{
		// Fatal is checked first, so a code that is both fatal and retry counts as fatal.
		if (Errors.isDriverFatalCode(code)) {
			return SEVERITY_FATAL;
		}
		if (Errors.isRetryCode(code)) {
			return SEVERITY_RETRY;
		}
		return SEVERITY_ERROR;
	}

	/**
	 * Message of a wrapped throwable: the message of a VRDException, else the
	 * message of the code the throwable maps to.
	 */
	private static String getThrowableMessage(Throwable t)
	{
		if (t instanceof VRDException) {
			return t.getMessage();
		}
		return Errors.getMessage(isTransient(t) ? Errors.E_EDIR_RETRY : Errors.E_EXCEPTION_OCCURRED, t);
	}

	/**
	 * True for a directory error whose code is in TRANSIENT_DIRECTORY_ERRORS.
	 */
	private static boolean isTransient(Throwable t)
	{
		int code;
		// Only the throwable itself is inspected, not its cause, so a wrapped directory error is
		// not seen as transient.
		if (t instanceof JCException) {
			code = ((JCException)t).getErrorCode();
		} else if (t instanceof DSErr) {
			code = ((DSErr)t).getCode();
		} else {
			return false;
		}
		for (int i = 0; i < TRANSIENT_DIRECTORY_ERRORS.length; i++) {
			if (TRANSIENT_DIRECTORY_ERRORS[i] == code) {
				return true;
			}
		}
		return false;
	}
}
