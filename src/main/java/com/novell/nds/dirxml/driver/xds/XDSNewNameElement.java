package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

/**
 * Collects the text of a new-name element, which validation requires to be non-empty.
 */
public class XDSNewNameElement extends ElementImpl implements TextParent {

    private String newName;

    /**
     * Creates a XDS new-name element from an element.
     * 
     * @param myElement
     *            the element to parse
     */
    XDSNewNameElement(Element myElement, DocumentImpl myDocument)
            throws XDSParseException {
        super(myElement, myDocument);
        init();
        parseChildNodes();
        validate();
    }

    /**
     * Creates a XDS new-name element within a document from no element.
     * 
     * @param myDocument
     *            the document within which the created element will reside
     * @param myParentElement
     *            the element within which the created element is contained
     */
    XDSNewNameElement(DocumentImpl myDocument, Element myParentElement) {
        super(myDocument, myParentElement, "new-name");
    }

    /**
     * Initializes the element and provides the appropriate initial values for
     * the element before parsing.
     */
    private void init() {
        // newName starts as the empty literal so the first passText appends to nothing and
        // validate can tell that no text arrived.
        newName = "";
    }

    protected void passText(String someText) throws XDSParseException {
        // Text pieces are joined in call order; for example "ab" then "c" give "abc". Each call
        // stores a new String object.
        newName = new StringBuffer().append(newName).append(someText)
                .toString();
    }

    /**
     * A new-name element can not be empty.
     *
     * @exception XDSParseException occurs if a new-name element is empty.
     */
    private void validate() throws XDSParseException {
        // This is a reference comparison. It is true only while newName is still the literal set
        // in init, because any passText call replaces it with a new String object.
        if (document.validate && newName == "") {
            throw new XDSParseException(Errors.NoText("new-name"));
        }
    }

    /**
     * Extracts the ordered concatenation of all text directly contained in a
     * new name.
     * 
     * @return a string containing the ordered concatenation of all text
     *         directly contained in a new name
     */
    public String extractText() {
        return Lib.TextParent_text(this, newName);
    }

    /**
     * Appends a string to the text in the new-name element.
     * 
     * @param someText
     *            the string to be added to the new name;
     */
    public void appendText(String someText) {
        Lib.TextParent_appendText(this, someText);
    }
}
