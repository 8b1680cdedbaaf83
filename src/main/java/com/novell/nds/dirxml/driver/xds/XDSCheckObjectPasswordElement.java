/*
 * Wraps a check-object-password command element, either parsed from an existing DOM element or
 * newly created under a parent for writing. Parsing runs init, then parseChildNodes, then
 * validate: each password and association child is turned into its element object, the first of
 * each kind is kept and every one is counted, and validate uses those counts and the password's
 * position. The source DN and entry ID getters check for document context 0 and then return null.
 * dest-dn and the event ID are read through Lib. The append methods and setEventID are routed to
 * doNotCall.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Element;

public class XDSCheckObjectPasswordElement extends ElementImpl implements CommandElement, AssociationElementParent, PasswordElementParent {

   // initialized by init()
   private XDSAssociationElement association;
   /**
    * Counts every association child seen, including any after the first, so Lib's association
    * check can judge repeats.
    */
   private int noOfAssociations;
   private XDSPasswordElement password;
   /**
    * Counts every password child; a count above 1 fails validation with a duplicate-element error.
    */
   private int noOfPasswords;

   XDSCheckObjectPasswordElement(Element addElement, DocumentImpl myDocument) throws XDSParseException {
      super(addElement, myDocument);
      // init must run before parseChildNodes, because the setters keep a child only while its
      // field is still null and the counters must start at zero.
      init();
      parseChildNodes();
      validate();
   }

   /**
    * Write-side constructor: creates a new check-object-password tag under the given parent and
    * skips init, parsing and validation.
    */
   XDSCheckObjectPasswordElement(DocumentImpl myDocument, Element myParentElement) {
      super(myDocument, myParentElement, "check-object-password");
   }

   private void init() {
      association = null;
      password = null;
      noOfPasswords = 0;
      noOfAssociations = 0;
   }

   protected void validate() throws XDSParseException {
      if (document.validate) {
         // Association rules are checked only when the document context is 1; in context 0 this
         // step passes whatever associations were counted.
         if (document.context == 1) {
            Lib.AssociationElementParent_validate(this, association, noOfAssociations, true);
         }
         if (noOfPasswords > 1) {
            throw new XDSParseException(Errors.DuplicateElement("password"));
         }
         // the password element must be the last child
         if ((password != null) && document.isStrict() && (password.position() != children().size())) {
            throw new XDSParseException(
                     Errors.MisplacedElement(tagName(), "password", children().size()));
         }
      }
   }

   public String getSrcDN() {
      // Checks for context 0 first and then returns null whatever attributes the element has.
      Lib.CheckContext(document.context, 0);
      return null;
   }

   // interface CommandElement

   public String getSrcEntryID() {
      // Same pattern as getSrcDN: the context is checked and null is returned.
      Lib.CheckContext(document.context, 0);
      return null;
   }

   public String getDestDN() {
      return Lib.GetAttributeValue(this, "dest-dn");
   }

   // interface PasswordElementParent

   public String extractPasswordText() {
      return Lib.PasswordElementParent_passwordText(this, password);
   }

   public XDSPasswordElement extractPasswordElement() {
      return Lib.PasswordElementParent_passwordElement(this, password);
   }

   public String getEventID() {
      return Lib.CommandElement_getEventID(this);
   }

   public String getQualifiedSrcDN() {
      return Lib.CommandElement_getQualifiedSrcDN(this);
   }

   public String getClassName() {
      // No class-name attribute is read here; the result is always null.
      return null;
   }

   public List childElements() {
      return super.childElements();
   }

   // interface AssociationElementParent

   public XDSAssociationElement extractAssociationElement() {
      return Lib.AssociationElementParent_associationElement(this, association);
   }

   public String extractAssociationText() {
      return Lib.TextParent_extractText(this, association);
   }

   // add child elements
   private void setAssociation(XDSAssociationElement someAssociation) {
      // Only the first association is stored; later ones still increment noOfAssociations.
      if (association == null)
         association = someAssociation;
      noOfAssociations++;
   }

   private void setPassword(XDSPasswordElement somePassword) {
      // Only the first password is stored, so extractPassword* work on that one even when
      // duplicates exist.
      if (password == null)
         password = somePassword;
      noOfPasswords++;
   }

   // parse child elements
   protected ElementImpl parseChildElement(Element childElement, String tagName, int position,
            int noOfElements) throws XDSParseException {
      ElementImpl child = null;
      // Tags are matched exactly; any tag other than password or association leaves child null,
      // and null is returned.
      if ("password".compareTo(tagName) == 0) {
         child = new XDSPasswordElement(childElement, document);
         setPassword((XDSPasswordElement) child);
      } else if ("association".compareTo(tagName) == 0) {
         child = new XDSAssociationElement(childElement, document);
         setAssociation((XDSAssociationElement) child);
      }
      return child;
   }

   // unsupported methods

   public XDSPasswordElement appendPasswordElement(String someText) {
      // Appending children and setting the event ID are not offered on this element; these calls
      // go to doNotCall and return nothing usable.
      doNotCall(1);
      return null;
   }

   public XDSAssociationElement appendAssociationElement(String someText) {
      doNotCall(1);
      return null;
   }

   public void setEventID(String someID) {
      doNotCall(1);
   }

}
