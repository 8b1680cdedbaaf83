// Stand-in for the directory client library (novell.jclient): the addresses of a server.
package novell.jclient;

public class JCReferral
{
	private JCNetworkAddress[] referral;

	public JCReferral(JCNetworkAddress[] referral)
	{
		this.referral = referral;
	}

	public JCNetworkAddress[] getReferral()
	{
		return referral;
	}
}
