// Stand-in for the directory client library (novell.jclient): which children JClient.listToCB
// reports (class name; "" or null = all).
package novell.jclient;

public class JCListFilter
{
	public String className;
	public String namePattern;

	public JCListFilter(boolean a, boolean b, boolean c, boolean d, String className, String namePattern, JCTimestamp since)
	{
		this.className = className;
		this.namePattern = namePattern;
	}
}
