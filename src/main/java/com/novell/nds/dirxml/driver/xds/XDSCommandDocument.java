/*
 * Represents the XDS input document for both reading and writing. The XmlDocument constructor
 * parses with context 0 at the default read level. parseChildElement maps each child tag to its
 * element class: modify-password is admitted only from DTD 1.1, and check-object-password and
 * query-ex only from DTD 2.0. The first query flagged as identity is remembered for identityQuery.
 * The creating constructors use context 1, which the append methods require. validate reparses the
 * same DOM at STRICT level through a private constructor and discards the result, so only a thrown
 * XDSParseException reports a problem.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XDSCommandDocument provides access to an XDS input document.
 */
public class XDSCommandDocument extends DocumentImpl implements ReadableDocument,
         WriteableDocument, StatusStateDocument {

   // initialized by readInit(), writeInit()
   private XDSInitParamsElement[] initParams;
   /**
    * Holds the first query child whose isIdentity() is true, or null if there is none.
    */
   private XDSQueryElement identity;

   // constructor, open existing document
   public XDSCommandDocument(XmlDocument xdsXML) throws XDSParseException {
      // Context 0 marks a document read from XML; parseChildElement's first branch applies to it.
      super(xdsXML, "input", 0, DEFAULT_READ_VALIDATION_LEVEL);
      readInit();
      parseChildNodes();
   }

   // constructor, create new document
   public XDSCommandDocument() {
      super("input", 1, NDSVersion.CURRENT, DTDVersion.CURRENT);
      writeInit();
   }

   // constructor, create new document with specified DTD version
   public XDSCommandDocument(DTDVersion dtdVersion) {
      super("input", 1, NDSVersion.CURRENT, dtdVersion);
      writeInit();
   }

   // validation constructor, parses the document at the given validation level
   private XDSCommandDocument(Document domDocument, ValidationLevel someLevel)
            throws XDSParseException {
      // Used only by validate: it parses the same DOM in context 1, so parseChildElement takes its
      // second tag set.
      super(domDocument, "input", 1, someLevel);
      readInit();
      parseChildNodes();
   }

   private void readInit() {
      initParams = null;
      commandContainer = true;
      identity = null;
   }

   private void writeInit() {
      // Init-params is kept in a one-element array that is handed to the Lib helper, so every call
      // works on the same slot.
      initParams = new XDSInitParamsElement[1];
      initParams[0] = null;
      identity = null;
   }

   // interface ReadableDocument

   public DTDVersion getDTDVersion() {
      return Lib.ReadableDocument_dtdVersion(this);
   }

   public XDSSourceElement extractSourceElement() {
      return source;
   }

   public List childElements() {
      return super.childElements();
   }

   // parse child elements
   protected ElementImpl parseChildElement(Element childElement, String tagName, int position,
            int noOfElements) throws XDSParseException {
      ElementImpl child = null;
      // The accepted tags depend on context. In context 0, a status or init-params tag matches
      // nothing and null is returned. In context 1, query and check-object-password are not
      // matched.
      if (context == 0) {
         if ("add".compareTo(tagName) == 0) {
            child = new XDSAddElement(childElement, this);
         } else if ("modify".compareTo(tagName) == 0) {
            child = new XDSModifyElement(childElement, this);
         } else if ("delete".compareTo(tagName) == 0) {
            child = new XDSDeleteElement(childElement, this);
         } else if ("query".compareTo(tagName) == 0) {
            XDSQueryElement query = new XDSQueryElement(childElement, this);
            child = query;
            // Only the first identity query is kept; later identity queries are still parsed but
            // not remembered.
            if ((identity == null) && query.isIdentity()) {
               identity = query;
            }
         } else if ("move".compareTo(tagName) == 0) {
            child = new XDSMoveElement(childElement, this);
         } else if ("rename".compareTo(tagName) == 0) {
            child = new XDSRenameElement(childElement, this);
         }
         // Version-gated tags are tried only after the ungated ones fail; with a DTD below 1.1,
         // modify-password yields null.
         if ((child == null) && GTE(DTDVersion.V1_1)
                  && ("modify-password".compareTo(tagName) == 0)) {
            child = new XDSModifyPasswordElement(childElement, this);
         }
         // check-object-password and query-ex need DTD 2.0 or later; below that they return null.
         if ((child == null) && GTE(DTDVersion.V2_0)) {
            if ("check-object-password".compareTo(tagName) == 0) {
               child = new XDSCheckObjectPasswordElement(childElement, this);
            } else if ("query-ex".compareTo(tagName) == 0) {
               child = new XDSQueryExElement(childElement, this);
            }
         }
      } else {
         if ("add".compareTo(tagName) == 0) {
            child = new XDSAddElement(childElement, this);
         } else if ("delete".compareTo(tagName) == 0) {
            child = new XDSDeleteElement(childElement, this);
         } else if ("modify".compareTo(tagName) == 0) {
            child = new XDSModifyElement(childElement, this);
         } else if ("move".compareTo(tagName) == 0) {
            child = new XDSMoveElement(childElement, this);
         } else if ("rename".compareTo(tagName) == 0) {
            child = new XDSRenameElement(childElement, this);
         } else if ("status".compareTo(tagName) == 0) {
            child = new XDSStatusElement(childElement, this);
         } else if ("init-params".compareTo(tagName) == 0) {
            child = new XDSInitParamsElement(childElement, this);
         } else if ("remove-association".compareTo(tagName) == 0) {
            child = new XDSRemoveAssociationElement(childElement, this);
         } else if ("modify-association".compareTo(tagName) == 0) {
            child = new XDSModifyAssociationElement(childElement, this);
         }
         if ((child == null) && GTE(DTDVersion.V1_1)
                  && ("modify-password".compareTo(tagName) == 0)) {
            child = new XDSModifyPasswordElement(childElement, this);
         }
         // In context 1, query-ex is the only DTD 2.0 tag; check-object-password is never created
         // here.
         if ((child == null) && GTE(DTDVersion.V2_0)
                  && ("query-ex".compareTo(tagName) == 0)) {
            child = new XDSQueryExElement(childElement, this);
         }
      }
      return child;
   }

   // interface WriteableDocument
   // append child elements

   public XDSAddElement appendAddElement() {
      // Each append requires context 1 and creates the element directly under ioElement.
      Lib.CheckContext(context, 1);
      return new XDSAddElement(this, ioElement);
   }

   public XDSModifyElement appendModifyElement() {
      Lib.CheckContext(context, 1);
      return new XDSModifyElement(this, ioElement);
   }

   public XDSRenameElement appendRenameElement() {
      Lib.CheckContext(context, 1);
      return new XDSRenameElement(this, ioElement);
   }

   public XDSDeleteElement appendDeleteElement() {
      Lib.CheckContext(context, 1);
      return new XDSDeleteElement(this, ioElement);
   }

   public XDSMoveElement appendMoveElement() {
      Lib.CheckContext(context, 1);
      return new XDSMoveElement(this, ioElement);
   }

   // handles additional validation for STRICT level
   public void validate() throws XDSParseException {
      // The new object is discarded; a parse failure at STRICT level surfaces as the thrown
      // exception.
      new XDSCommandDocument(document, ValidationLevel.STRICT);
   }

   public XmlDocument toXML() {
      return Lib.WriteableDocument_toXML(this);
   }

   public void empty() {
      Lib.WriteableDocument_setEmpty(this);
   }

   // interface StatusStateDocument

   // append child elements

   public XDSSourceElement appendSourceElement() {
      // The helper receives the current source element, and its result replaces the field, which
      // extractSourceElement returns.
      source = Lib.WriteableDocument_appendSourceElement(this, source);
      return source;
   }

   public XDSInitParamsElement appendInitParamsElement() {
      return Lib.StateDocument_appendInitParamsElement(this, initParams);
   }

   public XDSStatusElement appendStatusElement() {
      Lib.CheckContext(context, 1);
      return new XDSStatusElement(this, ioElement);
   }

   // extract values

   public boolean containsIdentityQuery() {
      // True only when parsing found a query whose isIdentity() was true.
      return (identity != null);
   }

   public XDSQueryElement identityQuery() {
      return identity;
   }

   public XDSModifyAssociationElement appendModifyAssociationElement() {
      return Lib.WriteableDocument_appendModifyAssociationElement(this);
   }

   public XDSModifyPasswordElement appendModifyPasswordElement() {
      Lib.CheckContext(context, 1);
      // modify-password needs DTD 1.1 or later, the same bound used when parsing.
      Lib.CheckVersion(version, DTDVersion.V1_1);
      return new XDSModifyPasswordElement(this, ioElement);
   }

   // a status document can contain heartbeat
   public XDSStatusElement heartBeatAppend() {
      Lib.CheckContext(context, 1);
      // Heartbeat also needs context 1 and DTD 1.1, and it is built by the Lib helper as a status
      // element.
      Lib.CheckVersion(version, DTDVersion.V1_1);
      return Lib.StatusDocument_appendHeartbeat(this);
   }

}
