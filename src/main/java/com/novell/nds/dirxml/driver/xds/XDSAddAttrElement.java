/*
 * Wraps an add-attr element. The parsing constructor resets its state, reads attr-name, hands each
 * child to a Lib helper that collects value elements into values, and then validates if the
 * document asks for it. The second constructor creates a new empty add-attr element under a
 * parent. Reads and writes of the name and of value children all go through shared Lib helpers.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class XDSAddAttrElement
  extends ElementImpl
  implements ValueElementsParent, SomeAttrElement {

  private String attrName;

  /**
   * A one-slot array rather than a plain List, so a helper that is given the array can store a
   * replacement list in values[0].
   */
  private List values [];

  XDSAddAttrElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException {

    super(myElement, myDocument);

    // readInit must come first so attrName and values have defaults before parsing; validate runs
    // last because it checks both the name and the collected values.
    readInit();
    parseAttributes();
    parseChildNodes();

    validate();

    return;
  }

  XDSAddAttrElement(DocumentImpl myDocument, Element myParentElement) {
    super(myDocument, myParentElement, "add-attr");
    return;
  }

  private void readInit() {

    attrName =
      null;

    values =
      new List [1];

    // Starts as the shared immutable empty list, so the slot is never null before any value child
    // is parsed.
    values [0] =
      Collections.EMPTY_LIST;

    return;
  }

  private void parseAttributes() {

    attrName =
      attributeValueGet("attr-name");

    return;
  }

  private void validate()
    throws XDSParseException {

    // Checks run only when the owning document has its validate flag set; otherwise the element is
    // accepted as parsed.
    if (document.validate) {
      Lib.SomeAttrElement_validate(this, attrName);
      Lib.ValueElementsParent_validate(this);
    }

    return;
  }

  protected ElementImpl parseChildElement (
    Element childElement,
    String tagName,
    int position,
    int noOfElements)
    throws
      XDSParseException {

    ElementImpl myNode;

    // The holder array and the child count go to the helper, which decides what each child
    // becomes.
    myNode =
      Lib.ValueElementParent_parseChildElement (
        this,
        childElement,
        tagName,
        noOfElements,
        values);

    return myNode;
  }

  public String getAttrName() {

    String name;

    name = Lib.SomeAttrElement_getAttrName(this, attrName);

    return name;
  }

  public List extractValueElements() {

    List valueElements;

    valueElements = Lib.ValueElementParent_extractValueElements(this, values);

    return valueElements;
  }

  public List childElements() {
    return super.childElements();
  }

  public void setAttrName(String someName) {

    Lib.SomeAttrElement_setAttrName(this, someName);

    return;
  }

  public XDSValueElement appendValueElement() {

    XDSValueElement valueElement;

    // All three overloads call the same helper; here both type and text are null.
    valueElement = Lib.ValueElementParent_appendValueElement(this, null, null);

    return valueElement;
  }

  public XDSValueElement appendValueElement(String someText) {

    XDSValueElement valueElement;

    valueElement = Lib.ValueElementParent_appendValueElement(this, null, someText);

    return valueElement;
  }

  public XDSValueElement appendValueElement(ValueType someType, String someText) {

    XDSValueElement valueElement;

    valueElement =
      Lib.ValueElementParent_appendValueElement(this, someType, someText);

    return valueElement;
  }
}
