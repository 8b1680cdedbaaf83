/*
 * Contact element that only gathers text: each chunk passed to passText is appended to the stored
 * string, which extractText returns through Lib, and appendText writes new text through Lib. There
 * are no attributes and no validation step.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSContactElement extends ElementImpl implements TextParent {

   // initialized by init()
   private String text;

   XDSContactElement(Element myElement, DocumentImpl myDocument) throws XDSParseException {
      super(myElement, myDocument);
      init();
      parseChildNodes();
   }

   XDSContactElement(DocumentImpl myDocument, Element myParentElement) {
      super(myDocument, myParentElement, "contact");
   }

   private void init() {
      // Starting from "" keeps the first append from producing the text null.
      text = "";
   }

   // interface TextParent
   // pass text to storage
   protected void passText(String someText) throws XDSParseException {
      text = new StringBuffer().append(text).append(someText).toString();
   }

   public String extractText() {
      return Lib.TextParent_text(this, text);
   }

   // append text

   public void appendText(String someText) {
      Lib.TextParent_appendText(this, someText);
   }

}
