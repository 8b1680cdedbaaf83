// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 10 (telephone number).
package novell.jclient;

public class JCTelnumberValue
	extends JCValue
{
	private String telnumber;

	public JCTelnumberValue()
	{
		syntax = 10;
	}

	public JCTelnumberValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String telnumber)
	{
		super(attributeName, 10, operation, flags, timestamp);
		this.telnumber = telnumber;
	}

	public String getTelnumber()
	{
		return telnumber;
	}

	public void setTelnumber(String telnumber)
	{
		this.telnumber = telnumber;
	}
}
