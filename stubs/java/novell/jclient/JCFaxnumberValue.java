// Stand-in for the directory client library (novell.jclient): an attribute value of syntax 11 (fax number).
package novell.jclient;

/**
 * A syntax-11 value holding a telephone number, a bit count and a bit string; the array is stored
 * and returned without copying.
 */
public class JCFaxnumberValue
	extends JCValue
{
	private String telephoneNumber;
	private int bitCount;
	private byte[] bitString;

	public JCFaxnumberValue()
	{
		syntax = 11;
	}

	public JCFaxnumberValue(String attributeName, int operation, long flags, JCTimestamp timestamp, String telephoneNumber, int bitCount, byte[] bitString)
	{
		super(attributeName, 11, operation, flags, timestamp);
		this.telephoneNumber = telephoneNumber;
		this.bitCount = bitCount;
		this.bitString = bitString;
	}

	public String getTelephoneNumber()
	{
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber)
	{
		this.telephoneNumber = telephoneNumber;
	}

	public int getBitCount()
	{
		return bitCount;
	}

	public void setBitCount(int bitCount)
	{
		this.bitCount = bitCount;
	}

	public byte[] getBitString()
	{
		return bitString;
	}

	public void setBitString(byte[] bitString)
	{
		this.bitString = bitString;
	}
}
