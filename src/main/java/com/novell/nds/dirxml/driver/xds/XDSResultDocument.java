/*
 * Builds, or parses again, a general output document that can carry source, status and init-params
 * elements. These are appended through Lib helpers and serialised by toXML.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

import org.w3c.dom.Document;

public class XDSResultDocument extends DocumentImpl
  implements WriteableDocument, StatusStateDocument
{
  private XDSInitParamsElement[] initParams;

  private XDSResultDocument(Document domDocument, ValidationLevel validateDocument)
    throws XDSParseException
  {
    super(domDocument, "output", 1, validateDocument);
    readInit();
    parseChildNodes();
  }

  public XDSResultDocument()
  {
    super("output", 1, NDSVersion.CURRENT, DTDVersion.CURRENT);
    writeInit();
  }

  public XDSResultDocument(DTDVersion version)
  {
    super("output", 1, NDSVersion.CURRENT, version);
    writeInit();
  }

  /**
   * The parsing path keeps no init-params holder. writeInit instead creates the single-slot holder
   * that appendInitParamsElement hands to Lib.
   */
  private void readInit()
  {
    this.initParams = null;
  }
  
  private void writeInit()
  {
    this.initParams = new XDSInitParamsElement[1];
    this.initParams[0] = null;
  }

  public XDSSourceElement appendSourceElement()
  {
    this.source = Lib.WriteableDocument_appendSourceElement(this, this.source);
    return this.source;
  }

  public XDSStatusElement appendStatusElement()
  {
    return Lib.StatusDocument_appendStatusElement(this);
  }

  public XDSInitParamsElement appendInitParamsElement()
  {
    return Lib.StateDocument_appendInitParamsElement(this, this.initParams);
  }

  /**
   * Parses the DOM again at STRICT level into a discarded document, so problems surface as
   * XDSParseException without changing this one.
   */
  public void validate()
    throws XDSParseException
  {
    new XDSResultDocument(this.document, ValidationLevel.STRICT);
  }

  public XmlDocument toXML()
  {
    return Lib.WriteableDocument_toXML(this);
  }

  public void empty()
  {
    Lib.WriteableDocument_setEmpty(this);
  }
}
