package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;association&gt; element.
 *
 */
public class XDSAssociationElement
  extends ElementImpl
  implements TextParent
{
  private String text;

  /**
   *
   * Constructor takes a Element object and a DocumentImpl
   * @param myElement the Element representing the &lt;association&gt;
   * @param myDocument the DocumentImpl that this element belongs to
   *
   */
  XDSAssociationElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
    init();
    parseChildNodes();
    validate();
  }

  /**
   *
   * Output constructor
   *
   * @param myDocument the DocumentImpl that this element belongs to
   * @param myParentElement the Element that is the parent of this object
   *
   */
  XDSAssociationElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "association");
  }

  /**
   *
   * Initiates this object's data members
   *
   */
  private void init()
  {
    // Starts as an empty string so passText can append text chunks one after another.
    this.text = "";
  }

  /**
   *
   * Passes the body text to this object
   *
   * @param someText someText
   * @throws XDSParseException
   *
   */
  protected void passText(String someText)
    throws XDSParseException
  {
    // Text may arrive in several chunks, and each one is added after the text already held.
    this.text = new StringBuffer().append(text).append(someText).toString();
  }

  /**
   *
   * Validates that the &lt;association&gt; element has text.
   * @throws XDSParseException
   *
   */
  private void validate()
    throws XDSParseException
  {
    // This is a reference comparison: it is true only while text is still the literal set in init,
    // that is, when no text was ever passed.
    if (document.validate && this.text == "")
    {
      throw new XDSParseException(Errors.NoText("association"));
    }
  }

  /**
   *
   * Return the text of this object
   *
   * @return the text of the &lt;association&gt; element
   *
   */
  public String extractText()
  {
    return Lib.TextParent_text(this, this.text);
  }

  /**
   *
   * Appends text to the &lt;association&gt; element.
   *
   * @param someText someText
   *
   */
  public void appendText(String someText)
  {
    Lib.TextParent_appendText(this, someText);
  }
}
