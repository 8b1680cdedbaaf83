/*
 * Represents a read-parent element that has no parsed data; one constructor wraps an existing
 * element, and the other appends a new one.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSReadParentElement extends ElementImpl
{

  XDSReadParentElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
  }

  XDSReadParentElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "read-parent");
  }
}
