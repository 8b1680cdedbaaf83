// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 26 (hold).
package novell.jclient;

/**
 * A syntax-26 value holding an amount and an entry name.
 */
public class JCHoldValue
	extends JCValue
{
	private int amount;
	private String entryDN;

	public JCHoldValue()
	{
		syntax = 26;
	}

	public JCHoldValue(String attributeName, int operation, long flags, JCTimestamp timestamp, int amount, String entryDN)
	{
		super(attributeName, 26, operation, flags, timestamp);
		this.amount = amount;
		this.entryDN = entryDN;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public String getEntryDN()
	{
		return entryDN;
	}

	public void setEntryDN(String entryDN)
	{
		this.entryDN = entryDN;
	}
}
