/*
 * Parses a remove-value element into its value children and, when the document validates, checks
 * them through Lib.ValueElementsParent_validate. Writers append new value children through the
 * same Lib helper.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class XDSRemoveValueElement extends ElementImpl
  implements ValueElementsParent
{

  /**
   * A single-slot holder that starts as an empty list, so Lib can place the parsed value elements
   * in slot 0 during parseChildElement.
   */
  private List[] values;

  XDSRemoveValueElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
    init();
    // init has to come before parseChildNodes so the holder exists when children are parsed.
    // validate follows so that it sees every value.
    parseChildNodes();
    validate();
  }
  
  XDSRemoveValueElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "remove-value");
  }
  
  private void init()
  {
    this.values = new List[1];
    this.values[0] = Collections.EMPTY_LIST;
  }
  
  private void validate()
    throws XDSParseException
  {
    if (this.document.validate) 
      Lib.ValueElementsParent_validate(this);
  }
  
  protected ElementImpl parseChildElement(Element childElement, String tagName, int position, int noOfElements)
    throws XDSParseException
  {
    return Lib.ValueElementParent_parseChildElement(this, childElement, tagName, noOfElements, this.values);
  }

  public List extractValueElements()
  {
    return Lib.ValueElementParent_extractValueElements(this, this.values);
  }
  
  public XDSValueElement appendValueElement()
  {
    // Passes null for both type and text and leaves their handling to the Lib helper.
    return Lib.ValueElementParent_appendValueElement(this, null, null);
  }
  
  public XDSValueElement appendValueElement(String text)
  {
    return Lib.ValueElementParent_appendValueElement(this, null, text);
  }

  public XDSValueElement appendValueElement(ValueType type, String text)
  {
    return Lib.ValueElementParent_appendValueElement(this, type, text);
  }
}
