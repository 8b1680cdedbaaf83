// Stand-in for the directory client library (session layer): the checked exception of the
// session and network services, with the exception that caused it.
package com.novell.service.session;

public class SessionException extends Exception
{
	private Throwable rootCause;

	public Throwable getRootCause()
	{
		return rootCause;
	}
}
