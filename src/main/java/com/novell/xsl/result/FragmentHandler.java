/*
 * Builds the result into a DocumentFragment owned by the given document, instead of appending to
 * the document itself.
 */
package com.novell.xsl.result;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class FragmentHandler extends DOMResultHandler
{
	public FragmentHandler(final Document document)
	{
		super(document);
		fragment = document.createDocumentFragment();
		// Appends start at the fragment; a call to startDocument would move currentNode back to
		// the document.
		currentNode = fragment;
	}

	public Node getFragment()
	{
		return fragment;
	}
	
	/**
	 * A reference to the ResultHandlers's document fragment.
	 */
	private final DocumentFragment fragment;
}
