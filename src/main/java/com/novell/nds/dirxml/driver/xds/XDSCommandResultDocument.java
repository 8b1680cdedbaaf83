/*
 * Represents an XDS output document, either parsed or newly built. The read constructor uses
 * context 0. readInit fills one-element holder arrays with empty maps and lists, and
 * parseChildNodes passes every child, with these holders, to
 * Lib.QueryResultDocument_parseChildElement. The status, instance, most-severe and query-token
 * queries then read the same holders. The creating constructors use context 1, where the status
 * and instance holders are null and the append methods apply. validate reparses the DOM at STRICT
 * level and keeps nothing but a thrown exception.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XDSCommandResultDocument provides access to an XDS output document.
 */
public class XDSCommandResultDocument extends DocumentImpl implements QueryResultDocument,
         StateDocument {

   // initialized by readInit(), writeInit()
   private List[] instanceElements;
   /**
    * Holder arrays: each single slot is shared by reference between the parse helper and the query
    * helpers.
    */
   private List[] statusElements;
   private Map[] statusMap;
   private XDSInitParamsElement[] initParams;
   /**
    * One slot for the most severe status element, starting null on read and passed to both
    * most-severe queries.
    */
   private XDSStatusElement[] mostSevere;
   private List[] queryTokens;

   // constructor, open existing document
   public XDSCommandResultDocument(XmlDocument xdsXML) throws XDSParseException {
      super(xdsXML, "output", 0, DEFAULT_READ_VALIDATION_LEVEL);
      readInit();
      parseChildNodes();
   }

   // constructor, create new document
   public XDSCommandResultDocument() {
      super("output", 1, NDSVersion.CURRENT, DTDVersion.CURRENT);
      writeInit();
   }

   // constructor, create new document with specified DTD version
   public XDSCommandResultDocument(DTDVersion dtdVersion) {
      super("output", 1, NDSVersion.CURRENT, dtdVersion);
      writeInit();
   }

   // validation constructor, parses the document at the given validation level
   private XDSCommandResultDocument(Document someDocument, ValidationLevel someLevel)
            throws XDSParseException {
      super(someDocument, "output", 1, someLevel);
      readInit();
      parseChildNodes();
   }

   private void readInit() {
      initParams = null;
      // On read, each holder starts as an empty map or list rather than null, and the array itself
      // is what the helpers receive.
      statusMap = new Map[1];
      statusMap[0] = XDS.EMPTY_MAP;
      instanceElements = new List[1];
      instanceElements[0] = Collections.EMPTY_LIST;
      statusElements = new List[1];
      statusElements[0] = Collections.EMPTY_LIST;
      mostSevere = new XDSStatusElement[1];
      mostSevere[0] = null;
      queryTokens = new List[1];
      queryTokens[0] = Collections.EMPTY_LIST;
   }

   private void writeInit() {
      // On write, the read-side holders are null; queryTokens is not assigned here and so also
      // stays null.
      statusMap = null;
      initParams = new XDSInitParamsElement[1];
      initParams[0] = null;
      instanceElements = null;
      statusElements = null;
      mostSevere = null;
   }

   public DTDVersion getDTDVersion() {
      // Only allowed for a parsed document (context 0); it returns the version stored by the base
      // class.
      Lib.CheckContext(context, 0);
      return version;
   }

   public XDSSourceElement extractSourceElement() {
      return source;
   }

   public List extractStatusElements(String someID) {
      return Lib.QueryResultDocument_extractStatusElements(this, statusMap, statusElements, someID);
   }

   public List extractStatusElements() {
      return Lib.GetElements(this, statusElements);
   }

   public XDSStatusElement mostSevereStatusElement(String someID) {
      // Both most-severe methods pass the same statusMap, statusElements and mostSevere holders,
      // so they work from one shared set of parsed status data.
      return Lib.ResultDocument_mostSevereStatusElement(this, someID, statusMap, statusElements,
               mostSevere);
   }

   public StatusLevel mostSevereStatusLevel(String someID) {
      return Lib.ResultDocument_mostSevereStatusLevel(this, someID, statusMap, statusElements,
               mostSevere);
   }

   public List extractInstanceElements() {
      return Lib.GetElements(this, instanceElements);
   }

   public boolean containsQueryTokenElements() {
      return Lib.QueryResultDocument_containsQueryTokenElements(this, queryTokens);
   }

   public boolean containsQueryToken(String someToken) {
      return Lib.QueryResultDocument_containsQueryToken(this, queryTokens, someToken);
   }

   public List extractQueryTokenElements() {
      return Lib.QueryResultDocument_extractQueryTokenElements(this, queryTokens);
   }

   public List childElements() {
      return super.childElements();
   }

   // parse child elements
   protected ElementImpl parseChildElement(Element domElement, String tagName, int position,
            int noOfElements) throws XDSParseException {
      // All child dispatch is delegated; the holder arrays are how the helper hands parsed
      // elements back to this document.
      return Lib.QueryResultDocument_parseChildElement(this, domElement, tagName, position,
               noOfElements, statusElements, instanceElements, mostSevere, queryTokens);
   }

   // append child elements

   public XDSAddAssociationElement appendAddAssociationElement() {
      // Association appends require context 1 and attach the new element under ioElement.
      Lib.CheckContext(context, 1);
      return new XDSAddAssociationElement(this, ioElement);
   }

   public XDSRemoveAssociationElement appendRemoveAssociationElement() {
      Lib.CheckContext(context, 1);
      return new XDSRemoveAssociationElement(this, ioElement);
   }

   // handles additional validation for STRICT level
   public void validate() throws XDSParseException {
      // The parsed copy runs in context 1 at STRICT level and is dropped; only an exception
      // matters.
      new XDSCommandResultDocument(document, ValidationLevel.STRICT);
   }

   public XDSInstanceElement appendInstanceElement() {
      return Lib.QueryResultDocument_appendInstanceElement(this);
   }

   public XDSQueryTokenElement appendQueryTokenElement(String someToken) {
      // The token element is attached under ioElement, the document's own top element.
      return Lib.QueryTokenParent_appendQueryTokenElement(this, ioElement, someToken);
   }

   public XDSModifyAssociationElement appendModifyAssociationElement() {
      return Lib.WriteableDocument_appendModifyAssociationElement(this);
   }

   public XDSInitParamsElement appendInitParamsElement() {
      return Lib.StateDocument_appendInitParamsElement(this, initParams);
   }

   public XDSSourceElement appendSourceElement() {
      source = Lib.WriteableDocument_appendSourceElement(this, source);
      return source;
   }

   public XDSStatusElement appendStatusElement() {
      return Lib.StatusDocument_appendStatusElement(this);
   }

   public XmlDocument toXML() {
      return Lib.WriteableDocument_toXML(this);
   }

   public void empty() {
      Lib.WriteableDocument_setEmpty(this);
   }
}
