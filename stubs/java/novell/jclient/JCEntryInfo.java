// Stand-in for the directory client library (novell.jclient): information about an entry (the
// stand-in fills every field).
package novell.jclient;

/**
 * Holds an entry's name, IDs, base class, flags and replica data, all set by the constructor; each
 * getter returns its field and never throws here.
 */
public class JCEntryInfo
{
	private String entryDN;
	private long entryID;
	private long parentID;
	private String baseClass;
	private long entryFlags;
	private int replicaType;
	private int replicaNumber;
	private String partitionRootDN;

	public JCEntryInfo(String entryDN, long entryID, long parentID, String baseClass, long entryFlags,
			int replicaType, int replicaNumber, String partitionRootDN)
	{
		this.entryDN = entryDN;
		this.entryID = entryID;
		this.parentID = parentID;
		this.baseClass = baseClass;
		this.entryFlags = entryFlags;
		this.replicaType = replicaType;
		this.replicaNumber = replicaNumber;
		this.partitionRootDN = partitionRootDN;
	}

	public String getEntryDN() throws JCEntryInfoEmptyFieldException
	{
		return entryDN;
	}

	public long getEntryID() throws JCEntryInfoEmptyFieldException
	{
		return entryID;
	}

	public long getParentID() throws JCEntryInfoEmptyFieldException
	{
		return parentID;
	}

	public String getBaseClass() throws JCEntryInfoEmptyFieldException
	{
		return baseClass;
	}

	public long getEntryFlags() throws JCEntryInfoEmptyFieldException
	{
		return entryFlags;
	}

	public int getReplicaType() throws JCEntryInfoEmptyFieldException
	{
		return replicaType;
	}

	public int getReplicaNumber() throws JCEntryInfoEmptyFieldException
	{
		return replicaNumber;
	}

	public String getPartitionRootDN() throws JCEntryInfoEmptyFieldException
	{
		return partitionRootDN;
	}
}
