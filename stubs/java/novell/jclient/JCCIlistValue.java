// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 6 (case ignore list).
package novell.jclient;

public class JCCIlistValue
	extends JCValue
{
	private String[] strings;

	public JCCIlistValue()
	{
		syntax = 6;
	}

	public JCCIlistValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String[] strings)
	{
		super(attributeName, 6, operation, flags, timestamp);
		this.strings = strings;
	}

	public String[] getStrings()
	{
		return strings;
	}

	public void setStrings(String[] strings)
	{
		this.strings = strings;
	}

	/**
	 * Puts the element in the first empty slot, or appends it.
	 */
	public void addString(String element)
	{
		int n = 0;
		while (strings != null && n < strings.length && strings[n] != null)
			n++;
		if (strings == null || n == strings.length)
		{
			String[] grown = new String[n + 1];
			if (strings != null)
				System.arraycopy(strings, 0, grown, 0, n);
			strings = grown;
		}
		strings[n] = element;
	}
}
