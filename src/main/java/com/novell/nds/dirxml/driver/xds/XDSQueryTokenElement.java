/*
 * Holds the text of a query-token element and joins every piece of text passed to it during
 * parsing into one string.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSQueryTokenElement extends ElementImpl implements TextParent
{
  private String text;

  XDSQueryTokenElement(Element myElement, DocumentImpl myDocument) throws XDSParseException
  {
    super(myElement, myDocument);
    // init must run before parseChildNodes, because passText appends to text and
    // StringBuffer.append turns a null text into the four characters null.
    init();
    parseChildNodes();
  }

  XDSQueryTokenElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "query-token");
  }

  private void init()
  {
    this.text = "";
  }

  protected void passText(String text)
  {
    this.text = new StringBuffer().append(this.text).append(text).toString();
  }

  public String extractText()
  {
    return Lib.TextParent_text(this, this.text);
  }

  public void appendText(String text)
  {
    Lib.TextParent_appendText(this, text);
  }
}
