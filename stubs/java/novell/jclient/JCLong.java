// Stand-in for the directory client library (novell.jclient): a long passed by reference.
package novell.jclient;

public class JCLong
{
	public long value;

	public JCLong()
	{
	}
}
