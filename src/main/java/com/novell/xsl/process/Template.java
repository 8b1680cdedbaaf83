package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.result.ResultHandler;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 *  This interface represents something that can be executed to
 *  append things to a result tree.  All instructions are
 *  implemented as Templates
 */
public interface Template {
	/** Instantiate this template. */
	public void instantiate(
		ProcessingEnv env,
		Node context,
		ResultHandler handler)
		throws XSLException;

	/** Get the namespace context for this Template. */
	public Node getNamespaceContext();

	/** Dump a Template object for debugging. */
	public void dump(PrintWriter out, int level);
}
