package com.novell.nds.dirxml.driver.xds;

import java.util.List;

/**
 * A document answering a query: instances, query tokens and status.
 */
public interface QueryResultDocument extends StatusDocument, ReadableDocument {

	XDSInstanceElement appendInstanceElement();

	XDSQueryTokenElement appendQueryTokenElement(String someToken);

	boolean containsQueryToken(String someToken);

	boolean containsQueryTokenElements();

	List extractInstanceElements();

	List extractQueryTokenElements();

	List extractStatusElements();

	List extractStatusElements(String someID);

	XDSStatusElement mostSevereStatusElement(String someID);

	StatusLevel mostSevereStatusLevel(String someID);
}
