package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;add-value&gt; element.
 *
 */
public class XDSAddValueElement
  extends ElementImpl
  implements ValueElementsParent
{
  private List[] values;

  /**
   *
   * Constructor takes a Element element and a DocumentImpl.
   * @param myElement the Element representing the &lt;add-value&gt;
   * @param myDocument the DocumentImpl that this element belongs to
   * @throws XDSParseException
   *
   */
  XDSAddValueElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
    // readInit must run before parseChildNodes, because parsing writes value children into
    // values[0].
    readInit();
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
  XDSAddValueElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "add-value");
  }

  /**
   *
   * Initiate the values data member.
   *
   */
  private void readInit()
  {
    // A one-slot array so the shared helper can replace the list in values[0] and the new list is
    // seen here.
    this.values = new List[1];
    this.values[0] = Collections.EMPTY_LIST;
  }

  /**
   *
   * Validate the ValueElementsParent.
   *
   * @exception XDSParseException Thrown if the incoming XML does not validate
   *
   */
  private void validate()
    throws XDSParseException
  {
    if (document.validate)
    {
      Lib.ValueElementsParent_validate(this);
    }
  }

  /**
   *
   * Parse the Element, and return the object associated with Element.
   *
   *
   * @param childElement An org.w3c.dom.Element object.
   * @param tagName Just the name of the element, eliminating the XML prefix.
   * @param position The position that the child element will be in.
   * @param noOfElements The total number of elements in this list.
   *
   * @return An ElementImpl object
   * @exception XDSParseException Thrown if the incoming DOM element does not
   *                              parse.
   *
   */
  protected ElementImpl parseChildElement(
    Element        childElement,
    String        tagName,
    int            position,
    int            noOfElements)
      throws XDSParseException
  {
    // position is not passed on; the helper gets the total child count to size the list.
    return Lib.ValueElementParent_parseChildElement(this, childElement, tagName, noOfElements, this.values);
  }

  /**
   * Get all the Values for this object.
   *
   * @return A List of XDSValueElements
   *
   */
  public List extractValueElements()
  {
    return Lib.ValueElementParent_extractValueElements(this, this.values);
  }

  /**
   * Get all the child elements
   *
   * @return A List of XDSValueElements
   *
   */
  public List childElements()
  {
    return super.childElements();
  }

  /**
   * Appends an XDSValueElement without a type or a value.
   *
   * @return A newly created XDSValueElement.
   * @exception UnsupportedOperationException attempt to add this element to an input document
   *
   */
  public XDSValueElement appendValueElement()
  {
    // Passing null type and null text gives a value element with neither.
    return Lib.ValueElementParent_appendValueElement(this, null, null);
  }

  /**
   * Appends an XDSValueElement with text, but no type.
   *
   * @param someText A string representing the text of the newly created XDSValueElement.
   * @return A newly created XDSValueElement.
   * @exception UnsupportedOperationException attempt to add this element to an input document
   *
   */
  public XDSValueElement appendValueElement(String someText)
  {
    return Lib.ValueElementParent_appendValueElement(this, null, someText);
  }

  /**
   * Appends an XDSValueElement with text and a type.
   *
   * @param someType A ValueType object representing the type of node this is most likely to be.
   * @param someText A string representing the text of the newly created XDSValueElement.
   * @return A newly created XDSValueElement.
   * @exception UnsupportedOperationException attempt to add this element to an input document
   *
   */
  public XDSValueElement appendValueElement(ValueType someType, String someText)
  {
    return Lib.ValueElementParent_appendValueElement(this, someType, someText);
  }
}
