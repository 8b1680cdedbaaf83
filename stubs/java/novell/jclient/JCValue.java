// Stand-in for the directory client library (novell.jclient): the base of the attribute values,
// one subclass per syntax.
package novell.jclient;

import novell.jclient.stub.Values;

public abstract class JCValue
{
	public String attributeName;
	public int syntax;
	public int operation;
	public long flags;
	public JCTimestamp timestamp;

	protected JCValue()
	{
	}

	protected JCValue(String attributeName, int syntax, int operation, long flags, JCTimestamp timestamp)
	{
		this.attributeName = attributeName;
		this.syntax = syntax;
		this.operation = operation;
		this.flags = flags;
		this.timestamp = timestamp;
	}

	/**
	 * The content parts, '#'-separated, e.g. "\T\system\DriverSet#assoc#1" for a path.
	 */
	public String toString()
	{
		return Values.toText(this);
	}
}
