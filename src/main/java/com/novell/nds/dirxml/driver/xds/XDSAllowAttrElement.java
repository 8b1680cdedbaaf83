package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;allow-attr&gt; element.
 *
 */
public class XDSAllowAttrElement 
  extends ElementImpl
  implements SomeAttrElement
{
  private String attrName;

  /**
   *
   * Constructor takes a Element object and a DocumentImpl
   * @param myElement the Element representing the &lt;allow-attr&gt;
   * @param myDocument the DocumentImpl to have this object attached to
   * @throws XDSParseException Thrown if the incoming DOM elements to not parse and validate.
   *
   */
  XDSAllowAttrElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    // Attributes are read before children, and validate runs last so attr-name has been read
    // before it is checked.
    super(myElement, myDocument);
    init();
    parseAttributes();
    parseChildNodes();
    validate();
  }

  /**
   *
   * Output Constructor
   *
   * @param myDocument the DocumentImpl of this object
   * @param myParentElement the Element that is the parent of this object
   *
   */
  XDSAllowAttrElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "allow-attr");
  }

  /**
   *
   * Initiate the data members of this class
   *
   */
  private void init()
  {
    this.attrName = null;
  }

  /**
   *
   * Parse the attributes of this object
   *
   */
  private void parseAttributes()
  {
    this.attrName     = attributeValueGet("attr-name");
  }

  /**
   *
   * Validate that this object has the required attributes
   *
   * @exception XDSParseException Thrown if the incoming DOM Element does not parse.
   *
   */
  private void validate()
    throws XDSParseException
  {
    if (document.validate)
    {
      // Checks only when the document has validation turned on.
      Lib.SomeAttrElement_validate(this, attrName);
    }
  }

  /**
   *
   * Returns the value of the 'attr-name' attribute or this &lt;allow-attr&gt; element.
   *
   * @return The value of the 'attr-name' attribute or this &lt;allow-attr&gt; element.
   *
   */
  public String getAttrName()
  {
    return Lib.SomeAttrElement_getAttrName(this, this.attrName);
  }

  /**
   *
   * Sets the 'attr-name' attribute for this allow-attr element
   *
   * @param someName the value to set for the 'attr-name' attribute
   * @exception UnsupportedOperationException Thrown if this is an input XML Element
   *
   */
  public void setAttrName(String someName)
  {
    // The attr-name is written through the shared helper rather than kept in attrName.
    Lib.SomeAttrElement_setAttrName(this, someName);
  }
}
