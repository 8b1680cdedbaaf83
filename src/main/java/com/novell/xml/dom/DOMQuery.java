package com.novell.xml.dom;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.NamespaceContext;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.Parser;
import com.novell.xml.xpath.SingleNodeList;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xml.xpath.XPathResetCache;
import com.novell.xml.xpath.XPathResetRegistrar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
	*	A DOMQuery object holds a compiled node-set XPath expression that can
	*	be evaluated against DOM nodes.
	*/

public class DOMQuery implements XPathResetRegistrar {
	/** One-step query; to evaluate the same expression several times,
	 * construct a DOMQuery and call evaluate on it instead.
	 * 
	 * <p>Note that this version takes its namespace bindings from the
	 * context node.
	 */
	static public NodeSet query( Node context, String expression )
			throws XPathEvaluationException
	{
		final ExpressionContext xp_context = new ExpressionContext();
		// Prefixes in the expression are bound from the declarations in scope at the context node.
		xp_context.setNamespaceContext( context );
		final DOMQuery dq = new DOMQuery( expression, xp_context );
		return dq.evaluate( context );
	}

	/** One-step query; to evaluate the same expression several times,
	 * construct a DOMQuery and call evaluate on it instead.
	 * 
	 * <p>The namespace bindings are passed in as list of even-numbered length,
	 * with entries of the form String(prefix), String(uri), String(nsprefix),
	 * String(nsuri)...
	 */
	static public NodeSet query( Node context, String expression, List namespaces )
			throws XPathEvaluationException
	{
		final StringNamespaceContext nsCtxt = new StringNamespaceContext( namespaces );
		final DOMQuery dq = new DOMQuery( expression, nsCtxt );
		return dq.evaluate( context );
	}

	/** As above, but with an array instead of a list */
	static public NodeSet query( Node context, String expression, String[] namespaces )
			throws XPathEvaluationException
	{
		final StringNamespaceContext nsCtxt = new StringNamespaceContext( namespaces );
		final DOMQuery dq = new DOMQuery( expression, nsCtxt );
		return dq.evaluate( context );
	}

	/**
	 * As query(node,expression), but returns the first node in the list
	 */
	static public Node queryFirst( Node context, String expression )
			throws XPathEvaluationException
	{
		return query( context, expression ).first();
	}

	/**
	 * As query(node,expression,namespaces), but returns the first node in the list
	 */
	static public Node queryFirst( Node context, String expression, List namespaces )
			throws XPathEvaluationException
	{
		return query( context, expression, namespaces ).first();
	}

	/**
	 * As query(node,expression,namespaces), but returns the first node in the list
	 */
	static public Node queryFirst( Node context, String expression, String[] namespaces )
			throws XPathEvaluationException
	{
		return query( context, expression, namespaces ).first();
	}


	/** Builds a new DOMQuery object.
	 * <p>The expression is parsed with the internal expression context
	 * as its namespace context.
	*/
	public DOMQuery( String xPathExpr ) throws IllegalArgumentException
	{	this( xPathExpr, null );
	}

	/** Builds a new DOMQuery object.
	 * <p>The expression is parsed with the given namespace context, or with
	 * the internal expression context if nsCtxt is null.
	 * @throws IllegalArgumentException if the expression cannot be parsed or
	 * does not yield a node-set.
	 */
	public DOMQuery( String xPathExpr, NamespaceContext nsCtxt ) throws IllegalArgumentException
	{	try
		{	this.context = createContext();
			// The context keeps this same list object, so the node set by evaluate is what the
			// expression sees as its context node list.
			this.context.setContextNodeList( this.nodeList );
			// With no namespace context given, prefixes are resolved through the internal
			// expression context instead.
			this.expression = new Parser( nsCtxt == null ? this.context : nsCtxt ).parse( xPathExpr );
			// The check runs at construction, so an expression whose result type is not a node-set
			// fails here with IllegalArgumentException, never later in evaluate.
			if( ! NodeSet.getArgType().isAssignableFrom( this.expression.getResultType() ) )
			{	throw new IllegalArgumentException( "DOMQuery: expected a node-set expression" );
				}
			// The expression calls registerResetCache on this object for each cache it owns, so
			// reset() can clear them after every evaluation.
			this.expression.registerForReset( this );
			}
		catch( XPathParserException xpe )
		{	throw new IllegalArgumentException( "DOMQuery parser error: " + xpe.getMessage() );
			}
		}

	/**
	 *	Evaluates this expression with the given node as the context node.
	 */
	public NodeSet evaluate( Node context ) throws XPathEvaluationException
	{	this.nodeList.setNode( context );
		try
		{	return this.expression.evaluate( context, this.context ).getNodeSetValue();
			}
		finally
		{	this.nodeList.setNode( null );
			// Runs even when evaluation throws, so cached results tied to one context node never
			// carry over to the next call, and the node is not held afterwards.
			reset();
			}
		}

	/** Creates the expression context used for parsing and evaluation.
	*/
	private static ExpressionContext createContext()
	{	return new ExpressionContext();
		}

	/**
	 *	Namespace context built from prefix/URI string pairs.
	 */
	@SuppressWarnings("hiding")
	static public class StringNSContext extends StringNamespaceContext
	{	StringNSContext( List namespaces ) throws IllegalArgumentException
		{	super( namespaces );
			}

		StringNSContext( String[] namespaces ) throws IllegalArgumentException
		{	super( namespaces );
			}
		}

	/**
	 * Caches accumulate for the life of this object. evaluate writes the shared node list and
	 * resets these shared caches, so an instance serves one evaluation at a time.
	 */
	public void registerResetCache( XPathResetCache cache )
	{	this.resetList.add( cache );
		}

	private void reset()
	{	for( Iterator i = this.resetList.iterator(); i.hasNext(); )
		{	((XPathResetCache) i.next()).resetCache();
			}
		}

	private Expression expression;
	private ExpressionContext context;
	private SingleNodeList nodeList = new SingleNodeList();
	private List resetList = new ArrayList();
	}
