// Stand-in for the directory client library (novell.jclient): a trustee of a file-system path.
package novell.jclient;

public class NWFileTrustee
{
	public String trusteeDN;
	public short rights;

	public NWFileTrustee(String trusteeDN, short rights)
	{
		this.trusteeDN = trusteeDN;
		this.rights = rights;
	}
}
