/*
 * Parses a read-attr element's attr-name and type attributes, resolves type through
 * ReadAttrType.Lookup and, when the document validates, rejects a type that is missing or not
 * known.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSReadAttrElement extends ElementImpl implements SomeAttrElement
{

  private String attrName;

  private ReadAttrType type;

  private String typeString;

  XDSReadAttrElement(Element readAttr, DocumentImpl myDocument) throws XDSParseException
  {
    super(readAttr, myDocument);
    init();
    parseAttributes();
    validate();
  }

  XDSReadAttrElement(DocumentImpl myDocument, Element parentElement)
  {
    super(myDocument, parentElement, "read-attr");
  }

  private void init()
  {
    this.attrName = null;
    this.type = null;
    this.typeString = null;
  }

  private void validate()
    throws XDSParseException
  {
    // A null type means either that Lookup found no match or that the attribute was absent.
    // typeString tells the two apart: unknown text gives a bad-value error, and no text gives a
    // missing-attribute error.
    if ((this.document.validate) && (this.type == null))
      if (this.typeString != null)
        throw new XDSParseException(com.novell.nds.dirxml.driver.xds.Errors.BadAttributeValue("type", this.typeString));
      else
        throwMissingAttributeException("type");
  }

  private void parseAttributes()
  {
    this.attrName = attributeValueGet("attr-name");

    this.typeString = attributeValueGet("type");
    this.type = ReadAttrType.Lookup(this.typeString);
  }

  public String getAttrName()
  {
    return Lib.SomeAttrElement_getAttrName(this, this.attrName);
  }

  public boolean isNameless()
  {
    Lib.CheckContext(this.document.context, 0);
    return this.attrName == null;
  }

  /**
   * Runs the same test as isNameless but skips the context check.
   */
  boolean _isNameless()
  {
    return this.attrName == null;
  }

  public ReadAttrType getType()
  {
    Lib.CheckContext(this.document.context, 0);
    // Falls back to DEFAULT when type is null. hasDefaultType tests the raw field, so with no type
    // attribute getType returns DEFAULT while hasDefaultType returns false.
    return this.type == null ? ReadAttrType.DEFAULT : this.type;
  }

  public boolean hasXMLType()
  {
    Lib.CheckContext(this.document.context, 0);
    return this.type == ReadAttrType.XML;
  }

  public boolean hasDefaultType()
  {
    Lib.CheckContext(this.document.context, 0);
    return this.type == ReadAttrType.DEFAULT;
  }

  public void setAttrName(String attrName)
  {
    Lib.SomeAttrElement_setAttrName(this, attrName);
  }

  public void setType(ReadAttrType type)
  {
    setAttributeValue("type", type);
  }
}
