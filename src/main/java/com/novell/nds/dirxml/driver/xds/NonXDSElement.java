package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
*<pre>To preserve compatibility for future "extended" XDS DTD versions, a separate class
*is used for elements that are not part of the XDS DTD.  Such an element may hold any
*content, so the document isn't discarded if it contains elements that this
*implementation doesn't understand.</pre>
*/
public class NonXDSElement extends ElementImpl implements CommandElement, ParamElement {
	/**
	 * Text collected while parsing; it starts empty through init() and grows only by appending in
	 * passText.
	 */
	private String text;
	
	/** <p>New elements are created from existing chunks of XML data when
	 * parsing incoming messages.</p>
	 * 
	 * @param myElement		serialized XML data to parse
	 * @param myDocument	parent document
	 */
	NonXDSElement(Element myElement, DocumentImpl myDocument)
		throws XDSParseException
	{
		super(myElement, myDocument);
		// init() must run before parseChildNodes(), so that anyContent is set before children are
		// read and text is non-null before passText appends to it.
		init();
		parseChildNodes();
	}

	/** <p>New elements are created programmatically to be serialized.</p>
	 * @param myDocument		parent document
	 * @param myParentElement	parent element
	 * @param myTagName			element type
	 */
	NonXDSElement(DocumentImpl myDocument, Element myParentElement, String myTagName) {
		// Elements built this way skip init(), so anyContent is left as the superclass sets it and
		// text stays null.
		super(myDocument, myParentElement, myTagName);
	}

	private void init() {
		//Since we don't know what kinds of children this one element might have, allow whatever.
		this.anyContent = true;
		this.text = "";
	}

//Implements CommandElement

	/**
	* Gets unique identification number for this event.
	*/
	public String getEventID() { return Lib.CommandElement_getEventID(this); }

	/**
	* Gets relative distinguished name of entry that generated the event.
	*/
	public String getSrcDN() { return Lib.CommandElement_getSrcDN(this); }

	/**
	* Gets fully distinguished name of the source entry that generated
	* the event.
	*/
	public String getQualifiedSrcDN() { return Lib.CommandElement_getQualifiedSrcDN(this); }

	/**
	* Gets unique identification for source entry that generated
	* the event.
	*/
	public String getSrcEntryID() { return Lib.CommandElement_getSrcEntryID(this); }

	/**
	* Gets class name of source entry that generated the event.
	*/
	public String getClassName() { return Lib.CommandElement_getClassName(this); }

	/**
	* Sets an arbitrary ID for this event.
	*/
	public void setEventID(String someID) { Lib.CommandElement_setEventID(this, someID); }
	
//Implements TextParent and ParamElement
	/** Text met while parsing this element is passed in parts and appended
	 * to the text collected so far.
	 * @param someText a portion of some large chunk of text
	 */
	protected void passText(String someText) throws XDSParseException {
		// A null text becomes the four characters "null" when appended, which can happen on an
		// element built without init().
		this.text = new StringBuffer().append(this.text).append(someText).toString();
	}

	/**
	* Method for getting text contents while parsing.  <i>This method is not
	* intended for use by XDS clients.</i>
	*/
	public String extractText() { return Lib.TextParent_text(this, this.text); }

	/**
	* Method for appending to text contents while parsing.  <i>This method is not
	* intended for use by XDS clients.</i>
	*/
	public void appendText(String someText) { Lib.TextParent_appendText(this, someText); }

	/**
	 * Returns the value of the display-name attribute.
	 */
	public String getDisplayName() { return Lib.ParamElement_getDisplayName(this); }
	
	/** Certain parameters should not be shown as clear text (they should be obscured).
	* @return true if the parameter text in the UI should be obscured.
	*/
	public boolean isContentSensitive() { return Lib.ParamElement_isContentSensitive(this); }

	/**
	 * Returns the value of the password-ref attribute.
	 */
	public boolean isPasswordRef() { return Lib.ParamElement_isPasswordRef(this); }

	/**
	 * WARNING: This does NOT guarantee that a non-empty
	 * string will be found!
	 * @return true if this parameter has content.
	 */
	public boolean hasContent() { return Lib.ParamElement_hasContent(this); }
}
