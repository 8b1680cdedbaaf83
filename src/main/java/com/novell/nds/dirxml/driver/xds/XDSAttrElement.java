package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;attr&gt; element.
 *
 */
public class XDSAttrElement
  extends ElementImpl
  implements ValueElementsParent, SomeAttrElement
{
  private String attrName;
  private List[] values;

  /**
   *
   * Constructor takes a Element element and a DocumentImpl.
   * @param myElement  An Element
   * @param myDocument  The DocumentImpl implementation for this object.
   * @throws XDSParseException
   *
   */
  XDSAttrElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
    // readInit must precede parseChildNodes, since child parsing stores values into values[0].
    readInit();
    parseAttributes();
    parseChildNodes();
    validate();
  }

  /**
   *
   * Output constructor.
   *
   * @param myDocument  The DocumentImpl for this object.
   * @param myParentElement  The Element that is the parent of this object.
   *
   */
  XDSAttrElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "attr");
  }

  /**
   *
   * Initialize the class data members that are specific to InputElements.
   *
   */
  private void readInit()
  {
    this.attrName = null;
    // A one-slot array lets the shared helper swap in a real list that this object then sees.
    this.values   = new List[1];
    this.values[0] = Collections.EMPTY_LIST;
  }

  /**
   *
   * Parse the class specific attributes.
   * @throws XDSParseException
   *
   */
  private void parseAttributes()
    throws XDSParseException
  {
    this.attrName = attributeValueGet("attr-name");
  }

  /**
   *
   * Validate this object.
   * @throws XDSParseException
   *
   */
  private void validate()
    throws XDSParseException
  {
    if (document.validate)
    {
      // Checks attr-name first, then the value children.
      Lib.SomeAttrElement_validate(this, this.attrName);
      Lib.ValueElementsParent_validate(this);
    }
  }

  /**
   *
   * parses the ValueElements for this object.
   *
   * @param childElement A w3c Element that is the &lt;value&gt; element associated with this &lt;attr&gt; element.
   * @param tagName The tag name of this value element.
   * @param position An int representing the position of this child element.
   * @param noOfElements The number of elements in this value elements array.
   *
   * @return An object that represents the &lt;value&gt; element.
   * @throws XDSParseException
   *
   */
  protected ElementImpl parseChildElement(
    Element        childElement,
    String         tagName,
    int            position,
    int            noOfElements)
      throws XDSParseException
  {
    // The shared helper decides which tags count as values and puts them into values[0].
    return Lib.ValueElementParent_parseChildElement(this, childElement, tagName, noOfElements, this.values);
  }

  /**
   *
   * Return the values.
   *
   * @return A list of the values for this object.
   *
   */
  public List extractValueElements()
  {
    return Lib.ValueElementParent_extractValueElements(this, this.values);
  }

  /**
   *
   * Get the List of childElements contained within this object.
   *
   * @return a List of childElements.  Non-null.
   *
   */
  public List childElements()
  {
    return super.childElements();
  }

  /**
   *
   * Return the value of the &lt;attr-name&gt; attribute.
   *
   * @return Value of the &lt;attr-name&gt; attribute.
   *
   */
  public String getAttrName()
  {
    return Lib.SomeAttrElement_getAttrName(this, this.attrName);
  }

  /**
   *
   * Set the value of the &lt;attr-name&gt; attribute.
   *
   * @param someName New value of the &lt;attr-name&gt; attribute.
   *
   */
  public void setAttrName(String someName)
  {
    Lib.SomeAttrElement_setAttrName(this, someName);
  }

  /**
   *
   * Create an &lt;value&gt; element and append it to the parent element's
   *                                                         list of children.
   *
   * @return A new XDSValueElement
   *
   */
  public XDSValueElement appendValueElement()
  {
    return Lib.ValueElementParent_appendValueElement(this, null, null);
  }

  /**
   *
   * Create an &lt;value&gt; element and append it to the parent element's list of children.
   *
   * @param someText The text of the &lt;value&gt; element.
   *
   * @return A new XDSValueElement
   *
   */
  public XDSValueElement appendValueElement(String someText)
  {
    return Lib.ValueElementParent_appendValueElement(this, null, someText);
  }

  /**
   *
   * Create an &lt;value&gt; element and append it to the parent element's list of children.
   *
   * @param someText The text of the &lt;value&gt; element.
   * @param someType The &lt;value type&gt; element.
   *
   * @return A new XDSValueElement
   *
   */
  public XDSValueElement appendValueElement(ValueType someType, String someText)
  {
    return Lib.ValueElementParent_appendValueElement(this, someType, someText);
  }
}
