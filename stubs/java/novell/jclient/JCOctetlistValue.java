// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 13 (octet list).
package novell.jclient;

public class JCOctetlistValue
	extends JCValue
{
	private byte[][] octetstrings;

	public JCOctetlistValue()
	{
		syntax = 13;
	}

	public JCOctetlistValue(String attributeName, int operation, long flags, JCTimestamp timestamp, byte[][] octetstrings)
	{
		super(attributeName, 13, operation, flags, timestamp);
		this.octetstrings = octetstrings;
	}

	public byte[][] getOctetstrings()
	{
		return octetstrings;
	}

	public void setOctetstrings(byte[][] octetstrings)
	{
		this.octetstrings = octetstrings;
	}

	/**
	 * Puts the element in the first empty slot, or appends it.
	 */
	public void addOctetstring(byte[] element)
	{
		int n = 0;
		while (octetstrings != null && n < octetstrings.length && octetstrings[n] != null)
			n++;
		if (octetstrings == null || n == octetstrings.length)
		{
			byte[][] grown = new byte[n + 1][];
			if (octetstrings != null)
				System.arraycopy(octetstrings, 0, grown, 0, n);
			octetstrings = grown;
		}
		octetstrings[n] = element;
	}
}
