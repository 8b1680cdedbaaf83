package com.novell.nds.dirxml.driver.xds;

/**
* Query scope options.
*
* <P>This class only provides symbolic definitions.  Any other use
* is invalid.</P>
*/
public class QueryScope {
	public final static QueryScope ENTRY = new QueryScope("entry");
	public final static QueryScope SUBTREE = new QueryScope("subtree");
	public final static QueryScope SUBORDINATES = new QueryScope("subordinates");

	private String type;
	private QueryScope(String dtdTag) { this.type = dtdTag; }

	/** Static lookup by DTD name; a missing value means subtree. */
	static QueryScope Lookup(String scopeName) {
		// Null or no value defaults to SUBTREE; any unrecognized name gives null, so callers must
		// handle a null result.
		if (Lib.NoValue(scopeName))
			return SUBTREE;
		else if (SUBTREE.toString().equals(scopeName))
			return SUBTREE;
		else if (ENTRY.toString().equals(scopeName))
			return ENTRY;
		else if (SUBORDINATES.toString().equals(scopeName))
			return SUBORDINATES;
		else
			return null;
	}

	/** Retrieve the String (as defined in the DTD) for this object. */
	public final String toString() { return this.type; }
}
