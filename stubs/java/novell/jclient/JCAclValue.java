// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 17 (object ACL).
package novell.jclient;

public class JCAclValue
	extends JCValue
{
	private String protectedAttribute;
	private String trusteeDN;
	private long privileges;

	public JCAclValue()
	{
		syntax = 17;
	}

	public JCAclValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String protectedAttribute, String trusteeDN, long privileges)
	{
		super(attributeName, 17, operation, flags, timestamp);
		this.protectedAttribute = protectedAttribute;
		this.trusteeDN = trusteeDN;
		this.privileges = privileges;
	}

	public String getAttributeName()
	{
		return protectedAttribute;
	}

	public void setAttributeName(String protectedAttribute)
	{
		this.protectedAttribute = protectedAttribute;
	}

	public String getTrusteeDN()
	{
		return trusteeDN;
	}

	public void setTrusteeDN(String trusteeDN)
	{
		this.trusteeDN = trusteeDN;
	}

	public long getPrivileges()
	{
		return privileges;
	}

	public void setPrivileges(long privileges)
	{
		this.privileges = privileges;
	}
}
