/*
 * Wraps a delete command element, parsed from DOM or created under a parent. Parsing resets the
 * association state, turns each association child into an XDSAssociationElement (keeping the first
 * and counting all), and then, when the document validates, checks the associations through Lib
 * regardless of context. Reads of attributes and the event ID go through Lib, and setters write
 * attributes directly to the DOM element.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSDeleteElement extends ElementImpl implements CommandElement,
         AssociationElementParent {

   // initialized by init()
   private XDSAssociationElement association;
   /**
    * Counts every association child, so Lib's check sees repeats even though only the first is
    * stored.
    */
   private int noOfAssociations;

   XDSDeleteElement(Element myElement, DocumentImpl myDocument) throws XDSParseException {
      super(myElement, myDocument);
      init();
      // init must precede parseChildNodes so that setAssociation starts from null and a zero
      // count.
      parseChildNodes();
      validate();
   }

   XDSDeleteElement(DocumentImpl myDocument, Element myParentElement) {
      super(myDocument, myParentElement, "delete");
   }

   private void init() {
      association = null;
      noOfAssociations = 0;
   }

   private void validate() throws XDSParseException {
      if (document.validate) {
         // Unlike check-object-password, the association check runs in every context whenever
         // validation is on.
         Lib.AssociationElementParent_validate(this, association, noOfAssociations, true);
      }
   }

   public String getClassName() {
      return Lib.GetAttributeValue(this, "class-name");
   }

   public String getSrcDN() {
      return Lib.CommandElement_getSrcDN(this);
   }

   // interface CommandElement

   public String getQualifiedSrcDN() {
      return Lib.CommandElement_getQualifiedSrcDN(this);
   }

   public String getSrcEntryID() {
      return Lib.CommandElement_getSrcEntryID(this);
   }

   public String getDestDN() {
      return Lib.GetAttributeValue(this, "dest-dn");
   }

   public String getEventID() {
      return Lib.CommandElement_getEventID(this);
   }

   // interface AssociationElementParent

   public XDSAssociationElement extractAssociationElement() {
      return Lib.AssociationElementParent_associationElement(this, association);
   }

   public String extractAssociationText() {
      return Lib.TextParent_extractText(this, association);
   }

   // add child elements
   // association
   private void setAssociation(XDSAssociationElement someAssociation) {
      // Later association children increment the count but do not replace the first one stored.
      if (association == null)
         association = someAssociation;
      noOfAssociations++;
   }

   // parse child elements
   protected ElementImpl parseChildElement(Element childElement, String tagName, int position,
            int noOfElements) throws XDSParseException {
      ElementImpl child = null;
      // Only association tags are recognised; anything else returns null.
      if ("association".compareTo(tagName) == 0) {
         child = new XDSAssociationElement(childElement, document);
         setAssociation((XDSAssociationElement) child);
      }
      return child;
   }

   // set attribute values

   public void setClassName(String someName) {
      attributeValueSet("class-name", someName);
   }

   public void setSrcDN(String someDN) {
      attributeValueSet("src-dn", someDN);
   }

   public void setDestDN(String someDN) {
      attributeValueSet("dest-dn", someDN);
   }

   public void setDestEntryID(String someID) {
      attributeValueSet("dest-entry-id", someID);
   }

   public void setEventID(String someID) {
      // The event ID is set through Lib, not through a direct attribute write like the other
      // setters.
      Lib.CommandElement_setEventID(this, someID);
   }

   public XDSAssociationElement appendAssociationElement(String someText) {
      return Lib.AssociationElementParent_appendAssociationElement(this, someText);
   }

}
