/*
 * Evaluates a node set and an action set, then runs the actions once for each node while binding
 * that node as the local variable current-node. Iteration stops after the first run that returns
 * true, and that result is returned. The variable's earlier value is put back in finally, or
 * removed if there was none, so nested for-each actions and thrown exceptions leave the outer
 * binding intact.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * For-each Action.<code>
 * &lt;!ELEMENT for-each (arg-node-set, arg-actions)&gt; </code>
 */
class DoForEach extends Action
{
	private final static String CURRENT_NODE = "current-node";

	private Arg [] args;
	
	protected DoForEach ( Element elem, RuleStaticContext context )
		throws VRDException
	{
		super ( elem, context );

		args = Arg.getArgs ( elem, context );
		// Exactly two arguments are required, node-set then actions; a third is rejected below.
		if (args == null || args.length == 0 || args [0].getType () != Arg.TYPE_NODE_SET)
			throw new VRDException ( 9127, location, "arg-node-set" );
		if (args.length < 2 || args [1].getType () != Arg.TYPE_ACTIONS)
			throw new VRDException ( 9127, location, "arg-actions"  );

		// Make sure we are not processing more than two arguments.
		if (args.length > 2)
		{
			throw new VRDException ( 9124,
				args [2].location,
				args [2].getTypeElementName (),
				elem.getNodeName () );
		}
	}

	boolean apply ( Element elemCommand, RuleDynamicContext context )
		throws VRDException
	{
		boolean vetoed = false;
		NodeSet nodes =
			(NodeSet) args [0].evaluate ( elemCommand, context );
		ActionSet actions =
			(ActionSet) args [1].evaluate ( elemCommand, context );
		// The caller's binding is saved so it can be restored after the loop.
		Object oldNode = context.localVariables.get ( CURRENT_NODE );
		try
		{
			// vetoed is tested before the next node is taken, so no node after a true result is
			// processed.
			for (Node node = nodes.first (); !vetoed && node != null; node = nodes.next())
			{
				// Each iteration binds a fresh one-node set rather than the node itself.
				NodeSet newNode = new NodeSet ();
				newNode.add ( node );
				context.localVariables.put ( CURRENT_NODE, newNode );

				staticContext.tracer.trace ( 3,
					"rct_performing_actions_for_node",
					RuleConstants.messageSource,
					XPathUtil.describeNode ( node ) );
					
				// The indent is popped in finally so an exception from the actions does not leave
				// trace output indented.
				staticContext.tracer.pushIndent ( 1 );
				try
				{
					vetoed = actions.apply ( elemCommand, context );
				}
				finally
				{
					staticContext.tracer.popIndent ();
				}
			}
		}
		finally
		{
			if (oldNode != null)
				context.localVariables.put ( CURRENT_NODE, oldNode );
			else
				context.localVariables.remove ( CURRENT_NODE );
		}
		return vetoed;
	}
}
