// Stand-in for the directory client library (novell.jclient): one search result.
package novell.jclient;

public class JCEntryData
{
	public JCEntryInfo entryInfo;
	public JCValue[] attributeValues;

	public JCEntryData(JCEntryInfo entryInfo, JCValue[] attributeValues)
	{
		this.entryInfo = entryInfo;
		this.attributeValues = attributeValues;
	}
}
