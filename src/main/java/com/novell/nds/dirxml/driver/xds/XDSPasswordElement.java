package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 * The &lt;password&gt; element holds a password parameter.
 * <br><br><b>XML Form:</b>
 * <pre>&lt;!ELEMENT <b>password</b> (#PCDATA)&gt;</pre>
 */
public class XDSPasswordElement extends ElementImpl implements ParamElement
{
	private String text;

	XDSPasswordElement(
		Element myElement,
		DocumentImpl myDocument)
		throws XDSParseException
	{
		super(myElement, myDocument);
		// init must run before parsing: passText appends to text, and a null text would put "null"
		// in front of the content.
		init();
		parseChildNodes();
	}

	XDSPasswordElement(
		DocumentImpl myDocument,
		Element myParentElement)
	{
		super(myDocument, myParentElement, "password");
	}

	private void init()
	{
		text = "";
	}
	
	/**
	 * Always returns null; this element has no display name.
	 */
	public String getDisplayName()
	{	return null;
	}
	
	/**
	 * Fixed answers for this element: its text is reported as sensitive content, and it is never a
	 * password reference.
	 */
	public boolean isContentSensitive()
	{
		return true;
	}
	
	public boolean isPasswordRef()
	{
		return false;
	}

	/**
	* Returns whether this parameter has any content.
	* @return			true if there is any content; false otherwise.
	*/
	public boolean hasContent()
	{
		return Lib.ParamElement_hasContent(this);
	}

	protected void passText(String someText)
	{
		// Each call appends, so text passed in several pieces is joined in the order received.
		text = new StringBuffer() .append(text) .append(someText) .toString();
	}

	/**
	* Extracts the text string inside this element.
	* @return			The text within the subject element.
	*/
	public String extractText()
	{
		return Lib.TextParent_text(this,text);
	}

	/**
	* Appends a new text string to the content of this subject element.
	*/
	public void appendText(String someText)
	{
		Lib.TextParent_appendText(this, someText);
	}
}
