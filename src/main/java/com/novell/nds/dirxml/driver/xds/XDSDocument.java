package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common interface of every XDS document.
 */
public interface XDSDocument {

	Document domDocument();

	/**
	 * The &lt;nds&gt; element.
	 */
	Element domNDSElement();

	/**
	 * The &lt;input&gt; or &lt;output&gt; element.
	 */
	Element domIOElement();

	boolean isEmpty();
}
