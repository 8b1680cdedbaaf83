/*
 * Holds a component element: a required name attribute, an optional association-ref attribute, and
 * text gathered from its child nodes. Parsing runs init, then parseAttributes, then
 * parseChildNodes, which feeds text through passText, then validate. Getters return the parsed
 * fields through Lib, and setters write attributes to the DOM element.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSComponentElement extends ElementImpl implements TextParent {

   // initialized by init()
   private String name;
   private String associationRef;
   private String text;

   XDSComponentElement(Element myElement, DocumentImpl myDocument) throws XDSParseException {
      super(myElement, myDocument);
      init();
      parseAttributes();
      parseChildNodes();
      validate();
   }

   XDSComponentElement(DocumentImpl myDocument, Element myParentElement) {
      super(myDocument, myParentElement, "component");
   }

   private void init() {
      name = null;
      associationRef = null;
      // Starts empty so the first passText appends to "" rather than to null, which
      // StringBuffer.append would turn into the text null.
      text = "";
   }

   // interface TextParent
   // pass text to storage
   protected void passText(String someText) throws XDSParseException {
      // Each chunk is appended in arrival order; for example, "ab" followed by "cd" leaves "abcd".
      text = new StringBuffer().append(text).append(someText).toString();
   }

   // parse attributes
   private void parseAttributes() {
      name = attributeValueGet("name");
      associationRef = attributeValueGet("association-ref");
   }

   // validate attributes
   private void validate() throws XDSParseException {
      if (document.validate) {
         if (name == null) {
            // A missing name fails only when the document validates; otherwise name stays null.
            throwMissingAttributeException("name");
         }
      }
   }

	public String getName() {
      return Lib.GetValue(this, name);
   }

   public String getAssociationRef() {
      return Lib.GetValue(this, associationRef);
   }

   // interface TextParent

   public String extractText() {
      return Lib.TextParent_text(this, text);
   }

   public void setName(String someName) {
      attributeValueSet("name", someName);
   }

   public void setAssociationRef(String someRef) {
      attributeValueSet("association-ref", someRef);
   }

   // interface TextParent

   public void appendText(String someText) {
      Lib.TextParent_appendText(this, someText);
   }
}
