// Stand-in for the directory client library (novell.jclient): a failed call with its directory
// error code (-601 no such entry, -602 no such value, -603 no such attribute, -672 no access...).
package novell.jclient;

public class JCException
	extends Exception
{
	private int errorCode;
	private String function;

	public JCException(String function, int errorCode)
	{
		super(function + " failed: " + errorCode);
		this.function = function;
		this.errorCode = errorCode;
	}

	public JCException(int errorCode)
	{
		this(null, errorCode);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String toString()
	{
		return "JCException: " + (function == null ? "" : function + ": ") + "error " + errorCode;
	}
}
