/*
 * Reads or builds a class-def element. On parsing, it takes the class-name and container
 * attributes, turns each attr-def child into an XDSAttrDefElement, and then checks that class-name
 * is present and that container is a legal boolean. The getters pass the parsed fields through
 * Lib.GetValue, while the setters write attributes directly to the DOM element.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Element;

public class XDSClassDefElement extends ElementImpl {

   /**
    * Fallback handed to _Boolean.getBoolean when the container attribute is parsed.
    */
   private static final _Boolean DEFAULT_CONTAINER = _Boolean.FALSE;

   // initialized by init()
   private _Boolean container;
   private String className;

   XDSClassDefElement(Element myElement, DocumentImpl myDocument) throws XDSParseException {
      super(myElement, myDocument);
      init();
      parseAttributes();
      parseChildNodes();
      validate();
   }

   XDSClassDefElement(DocumentImpl myDocument, Element myParentElement) {
      super(myDocument, myParentElement, "class-def");
   }

   private void init() {
      // Sets the defaults before parseAttributes, which then overwrites both fields from the DOM.
      container = DEFAULT_CONTAINER;
      className = null;
   }

   private void parseAttributes() throws XDSParseException {
      className = attributeValueGet("class-name");
      // The parsed value can come out as _Boolean.ILLEGAL, which validate rejects when validation
      // is on.
      container = _Boolean.getBoolean(attributeValueGet("container"), DEFAULT_CONTAINER);
   }

   private void validate() throws XDSParseException {
      if (document.validate) {
         // A class-def without class-name is an error only when the document validates.
         if (className == null) {
            throw new XDSParseException(Errors.NoAttributeValue("class-name"));
         }
         if (container.equals(_Boolean.ILLEGAL)) {
            throw new XDSParseException(Errors.BadBooleanType(container.toString()));
         }
      }
   }

   // parse child elements
   protected ElementImpl parseChildElement(Element childElement, String tagName, int position,
            int noOfElements) throws XDSParseException {
      ElementImpl child = null;
      if ("attr-def".compareTo(tagName) == 0) {
         // Only attr-def children are recognised; any other tag returns null.
         child = new XDSAttrDefElement(childElement, document);
      }
      return child;
   }

   // extract values

   String getClassName() {
      return Lib.GetValue(this, className);
   }

   boolean getContainer() {
      return Lib.GetValue(this, container);
   }

   /**
    * @return the optional asn1id value.
    */
   String getASN1ID() {
      return Lib.GetAttributeValue(this, "asn1id");
   }

   public List childElements() {
      return super.childElements();
   }

   // set attribute values

   public void setClassName(String someName) {
      attributeValueSet("class-name", someName);
   }

   /**
    * Set the optional asn1id attribute.
    */
   public void setASN1ID(String someID) {
      attributeValueSet("asn1id", someID);
   }

   public void setContainer(boolean isContainer) {
      // The boolean is written in the attribute's string form produced by DTD.GetStringValue.
      attributeValueSet("container", DTD.GetStringValue(isContainer));
   }

   // append child elements

   public XDSAttrDefElement appendAttrDefElement() {
      // Appending needs context 1, the value the creating constructors pass; the new attr-def is
      // created directly under this element's DOM node.
      Lib.CheckContext(document.context, 1);
      return new XDSAttrDefElement(document, element);
   }

}
