// Stand-in for the directory client library (novell.jclient): the operands of an OR/AND node.
package novell.jclient;

public class JCSearchSubExp
{
	public JCSearchExp[] expressions;

	public JCSearchSubExp(JCSearchExp[] expressions)
	{
		this.expressions = expressions;
	}
}
