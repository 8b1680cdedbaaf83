/*
 * Represents a remove-all-values element that has no parsed data; one constructor wraps an
 * existing element, and the other appends a new one.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSRemoveAllValuesElement extends ElementImpl
{

  XDSRemoveAllValuesElement(Element myElement, DocumentImpl myDocument)
  {
    super(myElement, myDocument);
  }

  XDSRemoveAllValuesElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "remove-all-values");
  }
}
