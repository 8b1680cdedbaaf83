package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 * The &lt;old&#x2011;password&gt; element contains the old password string.
 * <br><br><b>XML Form:</b>
 * <pre>
 * &lt;!ELEMENT <b>old-password</b> (#PCDATA)&gt;</pre>
*/
public class XDSOldPasswordElement extends ElementImpl implements com.novell.nds.dirxml.driver.xds.TextParent
{
	private String text;

	XDSOldPasswordElement(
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

	XDSOldPasswordElement(
		DocumentImpl myDocument,
		Element myParentElement)
	{
		super(myDocument, myParentElement, "old-password");
	}

	private void init()
	{
		text = "";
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
