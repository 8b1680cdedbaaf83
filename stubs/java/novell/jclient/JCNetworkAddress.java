// Stand-in for the directory client library (novell.jclient): a network address (type 9 = TCP).
package novell.jclient;

import java.io.UnsupportedEncodingException;

public class JCNetworkAddress
{
	private int type;
	private byte[] address;

	public JCNetworkAddress(int type, byte[] address)
	{
		this.type = type;
		this.address = address;
	}

	/**
	 * A TCP address: two bytes of port, high byte first, then the host name in UTF-8.
	 */
	public JCNetworkAddress(int type, String host, long port)
	{
		this.type = type;
		try
		{
			byte[] name = host.getBytes("UTF-8");
			address = new byte[name.length + 2];
			address[0] = (byte) (port >> 8);
			address[1] = (byte) port;
			System.arraycopy(name, 0, address, 2, name.length);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	public int getType()
	{
		return type;
	}

	public byte[] getAddress()
	{
		return address;
	}
}
