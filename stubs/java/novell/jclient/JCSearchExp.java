// Stand-in for the directory client library (novell.jclient): a search expression, a leaf value
// (its operation: 7 equals, 16 RDN match, 17 class match) or an OR (1) / AND (2) node.
package novell.jclient;

public class JCSearchExp
{
	public JCValue leaf;
	public int operator;
	public JCSearchSubExp sub;

	public JCSearchExp(JCValue leaf)
	{
		this.leaf = leaf;
		this.operator = leaf.operation;
	}

	public JCSearchExp(int operator, JCSearchSubExp sub)
	{
		this.operator = operator;
		this.sub = sub;
	}
}
