// Stand-in for the directory client library (novell.jclient): a JCEntryInfo field that the read
// did not ask for.
package novell.jclient;

public class JCEntryInfoEmptyFieldException
	extends JCException
{
	public JCEntryInfoEmptyFieldException(String field)
	{
		super(field, -603);
	}
}
