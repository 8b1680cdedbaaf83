package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 *
 * This class represents the &lt;attr-def&gt; element
 *
 */
public class XDSAttrDefElement
  extends ElementImpl
{
  /**
   * Indexes into booleans; they must match the order of BOOL_ATTR_NAMES and BOOL_ATTR_DEFAULTS.
   */
  private static final int     INDEX_CASE_SENSITIVE          = 0;
  private static final int     INDEX_MULTI_VALUED            = 1;
  private static final int     INDEX_NAMING                  = 2;
  private static final int     INDEX_READ_ONLY               = 3;
  private static final int     INDEX_REQUIRED                = 4;
  private static final String[] BOOL_ATTR_NAMES =
  {
    "case-sensitive", "multi-valued", "naming", "read-only", "required"
  };
  /**
   * Defaults used when an attribute is absent: only multi-valued defaults to true.
   */
  private static final _Boolean[] BOOL_ATTR_DEFAULTS =
  {
    _Boolean.FALSE,     // case-sensitive
    _Boolean.TRUE,      // multi-valued
    _Boolean.FALSE,     // naming
    _Boolean.FALSE,     // read-only
    _Boolean.FALSE      // required
  };

  private String attrName;

  // Boolean Attributes
  private _Boolean[] booleans;

  // The type attribute
  private ValueType   type;
  private String      typeStr;

  /**
   *
   * Constructor method.
   * @param myElement the Element representing the &lt;attr-def&gt;
   * @param myDocument the DocumentImpl that this element belongs to
   * @throws XDSParseException
   *
   */
  XDSAttrDefElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
    readInit();
    parseAttributes();
    parseChildNodes();
    validate();
  }

  /**
   *
   * Output constructor; takes the DocumentImpl and the parent element.
   *
   * @param myDocument the DocumentImpl that this element belongs to
   * @param myParentElement the Element that is the parent of this object
   *
   */
  XDSAttrDefElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "attr-def");
    // Output elements share the static defaults array rather than a copy; nothing in this class
    // writes into it.
    writeInit();
  }

  /**
   *
   * For reading initial values into this class.
   *
   */
  private void readInit()
  {
    // Each slot is filled in parseAttributes, which must run before validate reads the array.
    this.booleans   = new _Boolean[BOOL_ATTR_NAMES.length];
  }

  /**
   *
   * Output initialization: sets the boolean attributes to their defaults.
   *
   */
  private void writeInit()
  {
    this.booleans = BOOL_ATTR_DEFAULTS;
  }

  /**
   *
   * Parses all the attributes of this class.
   *
   */
  private void parseAttributes()
  {
    this.attrName = attributeValueGet("attr-name");

    this.typeStr  = attributeValueGet("type");
    // An unknown or missing type string gives a null type, which validate reports using the raw
    // string.
    this.type     = ValueType.Lookup(this.typeStr);

    for (int b = 0; b < BOOL_ATTR_NAMES.length; b++)
    {
      // Absent attributes take their default; unparsable text becomes _Boolean.ILLEGAL and is
      // caught by validate.
      this.booleans[b]  = _Boolean.getBoolean(
        attributeValueGet(BOOL_ATTR_NAMES[b]), BOOL_ATTR_DEFAULTS[b]);
    }
  }

  /**
   *
   * Validate this class. Specifically that it has valid attribute values
   *
   * @throws XDSParseException
   *
   */
  private void validate()
    throws XDSParseException
  {
    if (document.validate)
    {
      if (this.attrName == null)
      {
        throw new XDSParseException(Errors.NoAttributeValue("attr-name"));
      }

      if (this.type == null)
      {
        throw new XDSParseException(Errors.BadValueType(typeStr));
      }

      for (int b = 0; b < BOOL_ATTR_NAMES.length; b++)
      {
        // Only checked when validation is on; with it off an ILLEGAL value can reach the getters.
        if (this.booleans[b].equals(_Boolean.ILLEGAL))
        {
          throw new XDSParseException(Errors.BadBooleanType(
            this.booleans[b].toString()));
        }
      }
    }
  }

  /**
   *
   * The getAttrName method.
   *
   * @return  Attribute attr-name.
   * @see         #setAttrName
   *
   */
  String getAttrName()
  {
    // The getters are only allowed in context 0, where the fields were filled by parsing.
    Lib.CheckContext(document.context, 0);
    return this.attrName;
  }

  /**
   *
   * The getASN1ID method.
   *
   * @return  Attribute asn1id, or null if it doesn't exist.
   * @see         #setASN1ID
   *
   */
  String getASN1ID()
  {
    return Lib.GetAttributeValue(this, "asn1id");
  }

  /**
   *
   * The getCaseSensitive method.
   *
   * @return  Attribute case-sensitive, or the default if it doesn't exist.
   * @see         #setCaseSensitive
   *
   */
  boolean getCaseSensitive()
  {
    Lib.CheckContext(document.context, 0);
    return this.booleans[INDEX_CASE_SENSITIVE].toPrimitive();
  }

  /**
   *
   * The getMultiValued method.
   *
   * @return  Attribute multi-valued, or the default if it doesn't exist.
   * @see         #setMultiValued
   *
   */
  boolean getMultiValued()
  {
    Lib.CheckContext(document.context, 0);
    return this.booleans[INDEX_MULTI_VALUED].toPrimitive();
  }

  /**
   *
   * The getNaming method.
   *
   * @return  Attribute naming, or the default if it doesn't exist.
   * @see         #setNaming
   *
   */
  boolean getNaming()
  {
    Lib.CheckContext(document.context, 0);
    return this.booleans[INDEX_NAMING].toPrimitive();
  }

  /**
   *
   * The getReadOnly method.
   *
   * @return  Attribute read-only, or the default if it doesn't exist.
   * @see         #setReadOnly
   *
   */
  boolean getReadOnly()
  {
    Lib.CheckContext(document.context, 0);
    return this.booleans[INDEX_READ_ONLY].toPrimitive();
  }

  /**
   *
   * The getRequired method.
   *
   * @return  Attribute required, or the default if it doesn't exist.
   * @see         #setRequired
   *
   */
  boolean getRequired()
  {
    Lib.CheckContext(document.context, 0);
    return this.booleans[INDEX_REQUIRED].toPrimitive();
  }

  /**
   *
   * The getType method.
   *
   * @return  Attribute type.
   * @see         #setType
   *
   */
  ValueType getType()
  {
    Lib.CheckContext(document.context, 0);
    return this.type;
  }

  /**
   *
   * The setAttrName method.
   *
   * @param   someName   new value for the attr-name attribute.
   * @see         #getAttrName
   *
   */
  public void setAttrName(String someName)
  {
    attributeValueSet("attr-name", someName);
  }

  /**
   *
   * The setASN1ID method.
   *
   * @param   someID   new value for the asn1id attribute.
   * @see         #getASN1ID
   *
   */
  public void setASN1ID(String someID)
  {
    attributeValueSet("asn1id", someID);
  }

  /**
   *
   * The setCaseSensitive method.
   *
   * @param   isCaseSensitive   new value for the
   *           case-sensitive attribute.
   * @see         #getCaseSensitive
   *
   */
  public void setCaseSensitive(boolean isCaseSensitive)
  {
    attributeValueSet("case-sensitive", DTD.GetStringValue(isCaseSensitive));
  }

  /**
   *
   * The setMultiValued method.
   *
   * @param   isMultiValued   new value for the
   *           multi-valued attribute.
   * @see         #getMultiValued
   *
   */
  public void setMultiValued(boolean isMultiValued)
  {
    attributeValueSet("multi-valued", DTD.GetStringValue(isMultiValued));
  }

  /**
   *
   * The setNaming method.
   *
   * @param   isNaming   new value for the naming attribute.
   * @see         #getNaming
   *
   */
  public void setNaming(boolean isNaming)
  {
    attributeValueSet("naming", DTD.GetStringValue(isNaming));
  }

  /**
   *
   * The setReadOnly method.
   *
   * @param   isReadOnly   new value for the
   *           read-only attribute.
   * @see         #getReadOnly
   *
   */
  public void setReadOnly(boolean isReadOnly)
  {
    attributeValueSet("read-only", DTD.GetStringValue(isReadOnly));
  }

  /**
   *
   * The setRequired method.
   *
   * @param   isRequired   new value for the
   *           required attribute.
   * @see         #getRequired
   *
   */
  public void setRequired(boolean isRequired)
  {
    attributeValueSet("required", DTD.GetStringValue(isRequired));
  }

  /**
   *
   * The setType method.
   *
   * @param   someType   new value for the
   *           type attribute.
   * @see         #getType
   *
   */
  public void setType(ValueType someType)
  {
    setAttributeValue("type", someType);
  }
}
