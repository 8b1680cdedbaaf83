package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Only the first password, old-password and association are kept, but all are counted so validate
 * can reject duplicates.
 */
public class XDSModifyPasswordElement extends ElementImpl implements
        CommandElement, PasswordElementParent, AssociationElementParent {

    private XDSAssociationElement association;

    private int noOfAssociations;

    private XDSOldPasswordElement oldPassword;

    private int noOfOldPasswords;

    private XDSPasswordElement password;

    private int noOfPasswords;

    /**
     * Creates a XDS modify-password element from an element.
     * 
     * @param myElement
     *            the element to parse
     */
    XDSModifyPasswordElement(Element myElement, DocumentImpl myDocument)
            throws XDSParseException {
        super(myElement, myDocument);
        // init resets the references and counters before parsing, and validate then reads them.
        init();
        parseChildNodes();
        validate();
    }

    /**
     * Creates a XDS modify-password element within a document from no element.
     * 
     * @param myDocument
     *            the document within which the created element will reside
     * @param myParentElement
     *            the element within which the created element is contained
     */
    XDSModifyPasswordElement(DocumentImpl myDocument, Element myParentElement) {
        // Builds a new element for authoring. No parsing or validation runs, and init is not
        // called, so password stays null until appendPasswordElement.
        super(myDocument, myParentElement, "modify-password");
    }

    /**
     * Initializes the element and provides the appropriate initial values for
     * the element before parsing.
     */
    private void init() {
        password = null;
        oldPassword = null;
        association = null;
        noOfAssociations = 0;
        noOfOldPasswords = 0;
        noOfPasswords = 0;
    }

    /**
     * A modify password command element must have exactly one
     * <tt>password</tt> child and at most one <tt>old-password</tt> child.
     * The <tt>association</tt> children must be valid. In strict mode the
     * <tt>password</tt> child must be the last child.
     *
     * @exception XDSParseException
     *                occurs in any event described above.
     */
    protected void validate() throws XDSParseException {
        // validate is protected and called from the constructor, so an override in a subclass runs
        // before that subclass's own fields are initialised.
        if (document.validate) {
            // Duplicates are checked before absence, so a second password is rejected even though
            // the first is kept.
            if (noOfPasswords > 1) {
                throw new XDSParseException(Errors.DuplicateElement("password"));
            } else if (password == null) {
                throw new XDSParseException(Errors.NoElement("password"));
            } else if (noOfOldPasswords > 1) {
                throw new XDSParseException(Errors.DuplicateElement("old-password"));
            } else {
                // Associations are checked only after the password checks pass, with false as the
                // flag.
                Lib.AssociationElementParent_validate(this, association, noOfAssociations, false);
            }
            // password is non-null here because the missing case threw above. Positions are one
            // based, so the password must be the last child: with an association, an old-password
            // and a password, it must sit at 3.
            if (document.isStrict() && password.position() != children().size()) {
                throw new XDSParseException(Errors.MisplacedElement(tagName(), "password", 
                        children().size()));
            }
        }
    }

    /**
     * Gets the value of attribute <tt>event-id</tt>.
     * 
     * @return the value of attribute <tt>event-id</tt>
     */
    public String getEventID() {
        return Lib.CommandElement_getEventID(this);
    }

    /**
     * Gets the value of attribute <tt>src-entry-id</tt>. Source ID for the
     * entity of the class <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>src-entry-id</tt>
     */
    public String getSrcEntryID() {
        return Lib.CommandElement_getSrcEntryID(this);
    }

    /**
     * Extracts the <tt>old-password</tt> child element text.
     * 
     * @return the <tt>old-password</tt> element text.
     */
    public String extractOldPasswordText() {
        // oldPassword is null when no old-password child was parsed.
        return Lib.GetText(this, oldPassword);
    }

    /**
     * Extracts the <tt>password</tt> child element text.
     * 
     * @return the <tt>password</tt> element text.
     */
    public String extractPasswordText() {
        return Lib.PasswordElementParent_passwordText(this, password);
    }

    /**
     * Extracts the association child element.
     * 
     * @return the association element
     */
    public XDSAssociationElement extractAssociationElement() {
        return Lib.AssociationElementParent_associationElement(this, association);
    }

    /**
     * Returns the text directly contained in the child <tt>association</tt>
     * element.
     * 
     * @return the text directly contained in the child <tt>association</tt>
     *         element
     */
    public String extractAssociationText() {
        return Lib.TextParent_extractText(this, association);
    }

    /**
     * Extracts the child <tt>password</tt> element.
     * 
     * @return the <tt>password</tt> element, or null.
     */
    public XDSPasswordElement extractPasswordElement() {
        // Guarded by a context check for 0, while the append methods check for 1.
        Lib.CheckContext(document.context, 0);
        return password;
    }

    /**
     * Extracts the <tt>old-password</tt> child element.
     * 
     * @return the <tt>old-password</tt> element, or null.
     */
    public XDSOldPasswordElement extractOldPasswordElement() {
        Lib.CheckContext(document.context, 0);
        return oldPassword;
    }

    /**
     * Gets the value of attribute <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>class-name</tt>
     */
    public String getClassName() {
        return Lib.GetAttributeValue(this, "class-name");
    }

    /**
     * Gets the value of attribute <tt>src-dn</tt>. Suggested distinguished
     * name of the entity of the class <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>src-dn</tt>
     */
    public String getSrcDN() {
        return Lib.CommandElement_getSrcDN(this);
    }

    /**
     * Gets the value of attribute <tt>qualified-src-dn</tt>. 
     * 
     * @return the value of attribute <tt>qualified-src-dn</tt>
     */
    public String getQualifiedSrcDN() {
        return Lib.CommandElement_getQualifiedSrcDN(this);
    }
    
    /**
     * Gets the value of attribute <tt>dest-dn</tt>.
     * 
     * @return the value of attribute <tt>dest-dn</tt>
     */
    public String getDestDN() {
        return Lib.GetAttributeValue(this, "dest-dn");
    }

    private void setPassword(XDSPasswordElement somePassword) {
        // Keeps the first password and counts every one.
        if (password == null) {
            password = somePassword;
        }
        noOfPasswords++;
    }

    private void setOldPassword(XDSOldPasswordElement somePassword) {
        if (oldPassword == null) oldPassword = somePassword;
        noOfOldPasswords++;
    }

    private void setAssociation(XDSAssociationElement someAssociation) {
        if (association == null) association = someAssociation;
        noOfAssociations++;
    }
    
    protected ElementImpl parseChildElement(Element childElement,
            String tagName, int position, int noOfElements)
            throws XDSParseException {
        ElementImpl child = null;
        if ("password".compareTo(tagName) == 0) {
            child = new XDSPasswordElement(childElement, document);
            setPassword((XDSPasswordElement)child);
        } else if ("old-password".compareTo(tagName) == 0) {
            child = new XDSOldPasswordElement(childElement, document);
            setOldPassword((XDSOldPasswordElement)child);
        } else if ("association".compareTo(tagName) == 0) {
            child = new XDSAssociationElement(childElement, document);
            setAssociation((XDSAssociationElement)child);
        }
        return child;
    }

    /**
     * Gets the child elements of this element.
     * 
     * @return a list containing all the child elements of this element; the
     *         elements are in the same order as in the document
     */
    public List childElements() {
        return super.childElements();
    }

    /**
     * Sets the current value of attribute <tt>event-id</tt> to a new one.
     * 
     * @param someID
     *            new event ID for attribute <tt>event-id</tt>
     */
    public void setEventID(String someID) {
        Lib.CommandElement_setEventID(this, someID);
    }

    /**
     * Sets the current value of attribute <tt>class-name</tt> to a new one.
     * 
     * @param
     *   someName new name for attribute <tt>class-name</tt>
     */
    public void setClassName(String someName) {
        attributeValueSet("class-name", someName);
    }

    /**
     * Sets the current value of attribute <tt>src-dn</tt> to a new one.
     * Source distinguished name for the class <tt>class-name</tt>.
     * 
     * @param
     *   someDN new name for attribute <tt>src-dn</tt>
     */
    public void setSrcDN(String someDN) {
        attributeValueSet("src-dn", someDN);
    }

    /**
     * Sets the value of attribute <tt>dest-dn</tt>.
     * 
     * @param
     *   someDN new distinguished name for attribute <tt>dest-dn</tt>
     */
    public void setDestDN(String someDN) {
        attributeValueSet("dest-dn", someDN);
    }
    
    /**
     * Sets the current value of attribute <tt>dest-entry-id</tt> to a new one. 
     * 
     * @param
     *   someID new ID for attribute <tt>dest-entry-id</tt>
     */
    public void setDestEntryID(String someID) {
        attributeValueSet("dest-entry-id", someID);
    }

    public XDSAssociationElement appendAssociationElement(String someText) {
        return Lib.AssociationElementParent_appendAssociationElement(this, someText);
    }

    /**
     * Appends a password element with the given text to the end of this
     * element and returns a reference to the appended password element.
     *
     * @return a reference to the appended password element
     */
    public XDSPasswordElement appendPasswordElement(String someText) {
        Lib.CheckContext(document.context, 1);
        // Unlike the other append methods, this one replaces the stored password, so later
        // password reads use the new element. noOfPasswords is not changed.
        password = new XDSPasswordElement(document, element);
        password.appendText(someText);
        return password;
    }

    /**
     * Appends an old-password element to the end of this element and returns a
     * reference to the appended old-password element. An old-password element is not
     * added to any list of password elements.
     *
     * @return a reference to the appended old-password element
     */
    public XDSOldPasswordElement appendOldPasswordElement(String someText) {
        Lib.CheckContext(document.context, 1);
        XDSOldPasswordElement child = new XDSOldPasswordElement(document, element);
        child.appendText(someText);
        setOldPassword(child);
        return child;
    }
}
