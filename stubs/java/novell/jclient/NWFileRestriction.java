// Stand-in for the directory client library (novell.jclient): a space restriction on a volume.
package novell.jclient;

public class NWFileRestriction
{
	public String trusteeDN;
	public int blocks;

	public NWFileRestriction(String trusteeDN, int blocks)
	{
		this.trusteeDN = trusteeDN;
		this.blocks = blocks;
	}
}
