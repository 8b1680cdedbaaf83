/*
 * Element contract giving the tag name, the backing DOM element and document, child elements and
 * attribute lookup by name.
 */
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

	List childElements();

	String attributeValueGet(String attrName);
}
