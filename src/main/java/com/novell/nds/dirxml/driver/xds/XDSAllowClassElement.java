package com.novell.nds.dirxml.driver.xds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;allow-class&gt; element.
 *
 */
public class XDSAllowClassElement 
  extends ElementImpl
{
  private String     className;
  private List allowAttrs;

  /**
   *
   * Constructor takes a Element object and a DocumentImpl
   * @param myElement the Element representing the &lt;allow-class&gt;
   * @param myDocument the DocumentImpl to have this object attached to
   *
   */
  XDSAllowClassElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    // Same order as the other input constructors: fields reset, attributes read, children parsed,
    // then validate.
    super(myElement, myDocument);
    init();
    parseAttributes();
    parseChildNodes();
    validate();
  }

  /**
   *
   * Output constructor
   *
   * @param myDocument the DocumentImpl to have this object attached to
   * @param myParentElement the Element that is the parent of this object
   *
   */
  XDSAllowClassElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "allow-class");
  }

  /**
   *
   * Initialize this object's data members
   *
   */
  private void init()
  {
    this.className  = null;
    // Shared empty list marker; allowAttrs(int) creates a real list on the first allow-attr child.
    this.allowAttrs = Collections.EMPTY_LIST;
  }

  /**
   *
   * Parse the XML attributes, and set the internal data members of this object with the values
   *
   */
  private void parseAttributes()
  {
    this.className  = attributeValueGet("class-name");
  }

  /**
   *
   * Returns the list that holds the allow-attr elements, creating it
   * on first use.
   *
   * @param noOfElements the number of allow attribute elements associated with this allow class
   *
   * @return the list of allow attribute elements associated with this allow class
   *
   */
  private List allowAttrs(int noOfElements)
  {
    // Identity check, so the list is built once per element and later allow-attr children go into
    // it.
    if (allowAttrs == Collections.EMPTY_LIST)
    {
      this.allowAttrs = new ArrayList(noOfElements);
    }
    return this.allowAttrs;
  }

  /**
   *
   * Parse the Element, and return the object associated with Element.
   *
   * @param childElement the object representation of the DOM Element
   * @param tagName the the name of the element (w/o the namespace rubbish)
   * @param position the position of the incoming element in the document
   * @param noOfElements the total number of elements
   * @return the object associated with the DOM Element
   *
   */
  protected ElementImpl parseChildElement(
    Element        childElement,
    String         tagName,
    int            position,
    int            noOfElements)
      throws XDSParseException
  {
    ElementImpl child = null;
    // Children other than allow-attr return null and are not stored.
    if ("allow-attr".compareTo(tagName) == 0)
    {
      child = new XDSAllowAttrElement(childElement, document);
      allowAttrs(noOfElements).add(child);
    }
    return child;
  }

  /**
   *
   * Validate this object, specifically making sure that the class-name
   * attribute is set.
   *
   * @exception XDSParseException This object did not have its class-name attribute set.
   *
   */
  protected void validate()
    throws XDSParseException
  {
    // A missing class-name fails only when validation is on; otherwise getClassName may yield
    // null.
    if (document.validate && this.className == null)
    {
      throwMissingAttributeException("class-name");
    }
  }

  /**
   *
   * @return the value of the 'class-name' attribute
   *
   */
  public String getClassName()
  {
    return Lib.GetValue(this, this.className);
  }

  /**
   *
   * @return a List of XDSAllowAttrElements. If there are no allow-attr children, an empty List is returned instead.
   *
   */
  public List extractAllowAttrElements()
  {
    return Lib.GetElements(this, this.allowAttrs);
  }

  /**
   *
   * @return a List of childElements. If there are no child elements, an empty List is returned instead.
   *
   */
  public List childElements()
  {
    return super.childElements();
  }
}
