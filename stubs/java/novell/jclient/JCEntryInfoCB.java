// Stand-in for the directory client library (novell.jclient): callback of JClient.listToCB.
package novell.jclient;

public interface JCEntryInfoCB
{
	int entryInfoCallback(JCContext context, JCEntryInfo info);
}
