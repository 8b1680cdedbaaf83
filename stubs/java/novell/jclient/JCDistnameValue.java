// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 1 (distinguished name).
package novell.jclient;

public class JCDistnameValue
	extends JCValue
{
	private String distname;

	public JCDistnameValue()
	{
		syntax = 1;
	}

	public JCDistnameValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String distname)
	{
		super(attributeName, 1, operation, flags, timestamp);
		this.distname = distname;
	}

	public String getDistname()
	{
		return distname;
	}

	public void setDistname(String distname)
	{
		this.distname = distname;
	}
}
