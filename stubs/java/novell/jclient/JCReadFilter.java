// Stand-in for the directory client library (novell.jclient): the attributes a read returns
// (null names = all).
package novell.jclient;

public class JCReadFilter
{
	public String[] attributeNames;

	public JCReadFilter()
	{
	}

	public JCReadFilter(boolean typesOnly, JCTimestamp since, String attributeName)
	{
		this.attributeNames = new String[] { attributeName };
	}

	public JCReadFilter(boolean typesOnly, JCTimestamp since, String[] attributeNames)
	{
		this.attributeNames = attributeNames;
	}

	public static JCReadFilter allAttributes()
	{
		return new JCReadFilter();
	}
}
