package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common interface of every XDS element.
 */
public interface XDSElement {

	String tagName();

	Element domElement();

	Document domDocument();

	/**
	 * 1-based position among the parent's child elements, -1 if unparsed.
	 */
	int position();

	List childElements();

	String attributeValueGet(String attrName);

	String attributeValueGet(String someNamespaceName, String someAttrName);

	void attributeValueSet(String name, String value);

	String localName();

	String namespaceName();
}
