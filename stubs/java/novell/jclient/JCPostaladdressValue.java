// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 18 (postal address).
package novell.jclient;

public class JCPostaladdressValue
	extends JCValue
{
	private String[] addresses;

	public JCPostaladdressValue()
	{
		syntax = 18;
	}

	public JCPostaladdressValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String[] addresses)
	{
		super(attributeName, 18, operation, flags, timestamp);
		this.addresses = addresses;
	}

	public String[] getAddresses()
	{
		return addresses;
	}

	public void setAddresses(String[] addresses)
	{
		this.addresses = addresses;
	}

	/**
	 * Puts the element in the first empty slot, or appends it.
	 */
	public void addAddress(String element)
	{
		int n = 0;
		while (addresses != null && n < addresses.length && addresses[n] != null)
			n++;
		if (addresses == null || n == addresses.length)
		{
			String[] grown = new String[n + 1];
			if (addresses != null)
				System.arraycopy(addresses, 0, grown, 0, n);
			addresses = grown;
		}
		addresses[n] = element;
	}
}
