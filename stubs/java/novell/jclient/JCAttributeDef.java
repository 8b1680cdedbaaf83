// Stand-in for the directory client library (novell.jclient): an attribute definition
// (constraints: 1 single-valued, 8 read-only, 0x10 hidden, 0x400 per-replica).
package novell.jclient;

public class JCAttributeDef
{
	private String name;
	private int syntax;
	private long constraints;

	public JCAttributeDef(String name, int syntax, long constraints)
	{
		this.name = name;
		this.syntax = syntax;
		this.constraints = constraints;
	}

	public String getName()
	{
		return name;
	}

	public int getSyntax()
	{
		return syntax;
	}

	public long getConstraints()
	{
		return constraints;
	}
}
