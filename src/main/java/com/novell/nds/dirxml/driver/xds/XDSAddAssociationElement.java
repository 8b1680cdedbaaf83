/*
 * Wraps an add-association command element. It is either read from a parsed DOM element, where
 * text children are gathered through passText, or created empty under a parent. Setters write the
 * event id and the dest-dn and dest-entry-id attributes.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSAddAssociationElement
  extends ElementImpl
  implements TextParent, CommandElement {

  private String text;

  XDSAddAssociationElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException {

    super(myElement, myDocument);
    // init must run before parseChildNodes because passText appends to text; a null text would
    // make the concatenation produce a leading "null".
    init();
    parseChildNodes();

    return;
  }

  XDSAddAssociationElement(DocumentImpl myDocument, Element myParentElement) {
    super(myDocument, myParentElement, "add-association");
    return;
  }

  private void init() {

    text = "";

    return;
  }

  /**
   * Called once per text piece while children are parsed, so split text is joined in document
   * order.
   */
  protected void passText(String someText)
    throws XDSParseException {

    text = text + someText;

    return;
  }

  public String getEventID() {

    String eventID;

    eventID = Lib.CommandElement_getEventID(this);

    return eventID;
  }

  /**
   * None of the source getters reads anything; each one returns null for this element.
   */
  public String getSrcDN() {
    return null;
  }

  public String getQualifiedSrcDN() {
    return null;
  }

  public String getSrcEntryID() {
    return null;
  }

  public String getClassName() {
    return null;
  }

  public String extractText() {

    String extracted;

    extracted = Lib.TextParent_text(this, text);

    return extracted;
  }

  public void setEventID(String someID) {

    Lib.CommandElement_setEventID(this, someID);

    return;
  }

  public void setDestDN(String someDN) {

    attributeValueSet("dest-dn", someDN);

    return;
  }

  public void setDestEntryID(String someID) {

    attributeValueSet("dest-entry-id", someID);

    return;
  }

  public void appendText(String someText) {

    Lib.TextParent_appendText(this, someText);

    return;
  }
}
