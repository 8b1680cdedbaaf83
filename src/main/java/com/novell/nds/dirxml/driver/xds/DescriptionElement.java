package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 * The description element.
 * <br>
 * DescriptionElement represents a description element.
 * This class implements the {@link TextParent} interface, providing
 * text convenience methods for use by nodes through delegation.
 *
 */
public class DescriptionElement extends ElementImpl implements TextParent {

	private String text;

/**
 *
 * XDS INTERNAL USE ONLY.
 * <br>
 * DescriptionElement consructor.
 *
 */

	DescriptionElement(Element myElement, DocumentImpl myDocument) {
		super(myElement, myDocument);
		// init must run before parseChildNodes, because parsing appends each text child to text
		// through passText and would otherwise start from null.
		init();

		try {
			parseChildNodes();
		}
		catch (XDSParseException xds) {}
	}

/**
 *
 * XDS INTERNAL USE ONLY.
 * <br>
 * DescriptionElement consructor.
 *
 */

	DescriptionElement(DocumentImpl myDocument, Element myParentElement) {
		super(myDocument, myParentElement, "description");
	}

	private void init() {
		text = "";
	}

	protected void passText(String someText) throws XDSParseException {
		// Called once per text child during parsing, so the pieces accumulate in document order.
		text += someText;
	}

/**
 *
 * Returns the element's PCDATA value.
 * <br>
 * The text delivered from this method is normalized and
 * may be an appropriate NULL value (e.g, "").
 *
 * @see TextParent
 */

	public String extractText() {
		return Lib.TextParent_text(this, text);
	}

/**
 *
 * Sets the element's PCDATA value.
 *
 * @see TextParent
 */

	public void appendText(String someText) {
		Lib.TextParent_appendText(this, someText);
	}
}
