// Stand-in for the directory client library (network service): a failed directory request with
// its completion code (negative directory error code). The stand-in JNDI provider throws none.
package com.novell.service.jncp;

import com.novell.service.session.SessionException;

public class NSIException extends SessionException
{
	private int ccode;

	public int getCCode()
	{
		return ccode;
	}
}
