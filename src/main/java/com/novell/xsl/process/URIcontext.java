/*
 * Records and looks up the base URL associated with a node.
 */
package com.novell.xsl.process;

import java.net.URL;

import org.w3c.dom.Node;

public interface URIcontext {

	public URL getBaseURI(Node n);

	public void addBaseURI(Node n, URL url);
}
