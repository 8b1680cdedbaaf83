/*
 * Driver-filter element whose only recognised children are allow-class tags, each parsed into an
 * XDSAllowClassElement. Any other tag returns null from parseChildElement. There are no attributes
 * or validation step, and childElements exposes the parsed children as a List.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Element;

public class XDSDriverFilterElement extends ElementImpl {

   XDSDriverFilterElement(Element myElement, DocumentImpl myDocument) throws XDSParseException {
      super(myElement, myDocument);
      parseChildNodes();
   }

   XDSDriverFilterElement(DocumentImpl myDocument, Element myParentElement) {
      super(myDocument, myParentElement, "driver-filter");
   }

   // parse child elements
   protected ElementImpl parseChildElement(Element childElement, String tagName, int position,
            int noOfElements) throws XDSParseException {
      ElementImpl child = null;
      // The tag must match allow-class exactly; other names leave child null.
      if ("allow-class".compareTo(tagName) == 0) {
         child = new XDSAllowClassElement(childElement, document);
      }
      return child;
   }

   public List childElements() {
      return super.childElements();
   }

}
