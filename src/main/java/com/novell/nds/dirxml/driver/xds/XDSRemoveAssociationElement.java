/*
 * Reads a remove-association command, whose association value is the element's text gathered by
 * passText, and lets writers set its event-id and text. Source DN, qualified source DN, entry ID
 * and class name always return null for this command.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSRemoveAssociationElement extends ElementImpl
  implements TextParent, CommandElement
{
  private String text;

  XDSRemoveAssociationElement(Element myElement, DocumentImpl myDocument)
    throws XDSParseException
  {
    super(myElement, myDocument);
    init();
    parseChildNodes();
    validate();
  }
  
  XDSRemoveAssociationElement(DocumentImpl myDocument, Element myParentElement)
  {
    super(myDocument, myParentElement, "remove-association");
  }
  
  private void init()
  {
    this.text = "";
  }
  
  private void validate()
    throws XDSParseException
  {
    // Fails only when passText was never called, because text then still refers to the literal set
    // by init; any appended text, even an empty string, produces a new String.
    if ((this.document.validate) && (this.text == "")) 
      throw new XDSParseException(com.novell.nds.dirxml.driver.xds.Errors.NoText("remove-association"));
  }
  
  protected void passText(String text)
  {
    this.text = new StringBuffer().append(this.text).append(text).toString();
  }
	
	public String getEventID()
	{
		return Lib.CommandElement_getEventID(this);
	}
	
	public String getSrcDN()
	{
		return null;
	}

	public String getQualifiedSrcDN()
	{
		return null;
	}

	public String getSrcEntryID()
	{
		return null;
	}
	
	public String getClassName()
	{
		return null;
	}

  public String extractText()
  {
    return Lib.TextParent_text(this, this.text);
  }
  
  public void setEventID(String eventID)
  {
    Lib.CommandElement_setEventID(this, eventID);
  }
  
  public void appendText(String text)
  {
    Lib.TextParent_appendText(this, text);
  }
}
