// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 20 (class name).
package novell.jclient;

public class JCClassnameValue
	extends JCValue
{
	private String classname;

	public JCClassnameValue()
	{
		syntax = 20;
	}

	public JCClassnameValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String classname)
	{
		super(attributeName, 20, operation, flags, timestamp);
		this.classname = classname;
	}

	public String getClassname()
	{
		return classname;
	}

	public void setClassname(String classname)
	{
		this.classname = classname;
	}
}
