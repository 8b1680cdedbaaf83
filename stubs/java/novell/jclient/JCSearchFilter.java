// Stand-in for the directory client library (novell.jclient): a search (scope 0 entry,
// 1 subordinates, 2 subtree; the entry information and values to return; the expression).
package novell.jclient;

public class JCSearchFilter
{
	public long scope;
	public long entryFlags;
	public long valueInfoType;
	public JCReadFilter rfilter;
	public JCSearchExp expression;

	/**
	 * The stub drops the size limits; the library applies them.
	 */
	public JCSearchFilter(long scope, long derefAliases, long sizeType, long maxEntries, long entryFlags,
			long valueInfoType, JCReadFilter rfilter, JCSearchExp expression)
	{
		this.scope = scope;
		this.entryFlags = entryFlags;
		this.valueInfoType = valueInfoType;
		this.rfilter = rfilter;
		this.expression = expression;
	}
}
