package com.novell.nds.dirxml.driver.xds;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Exactly one parent is required. Only the first parent and first association are kept, but all
 * are counted.
 */
public class XDSMoveElement extends ElementImpl implements CommandElement,
        AssociationElementParent {

    private XDSAssociationElement association;

    private int noOfAssociations;

    private XDSParentElement parentElement;

    private int noOfParents;

    /**
     * Creates a XDS move element from an element.
     * 
     * @param myElement
     *            the element to parse
     */
    XDSMoveElement(Element myElement, DocumentImpl myDocument)
            throws XDSParseException {
        super(myElement, myDocument);
        // init must run before parseChildNodes so the counters and null references start clean for
        // the setters.
        init();
        parseChildNodes();
        validate();
    }

    /**
     * Creates a XDS move element within a document from no element.
     * 
     * @param myDocument
     *            the document within which the created element will reside
     * @param myParentElement
     *            the element within which the created element is contained
     */
    XDSMoveElement(DocumentImpl myDocument, Element myParentElement) {
        // Builds a new element for authoring. No parsing or validation runs, and init is not
        // called.
        super(myDocument, myParentElement, "move");
    }

    /**
     * Initializes the element and provides the appropriate initial values for
     * the element before parsing.
     */
    private void init() {
        association = null;
        noOfAssociations = 0;
        parentElement = null;
        noOfParents = 0;
    }

    /**
     * A move element must have exactly one <tt>parent</tt> element and its
     * <tt>association</tt> children must be valid.
     * 
     * @exception XDSParseException
     *                occurs in any event described above.
     */
    private void validate() throws XDSParseException {
        if (document.validate) {
            // Associations are checked before the parent, so an association error is reported
            // first when both are wrong. The flag is true regardless of context.
            Lib.AssociationElementParent_validate(this, association, noOfAssociations, true);
            // A missing parent is reported before duplicates. With two parents, parentElement
            // holds the first and noOfParents is 2.
            if (parentElement == null) {
                throw new XDSParseException(Errors.NoElement("parent"));
            } else if (noOfParents > 1) {
                throw new XDSParseException(Errors
                        .DuplicateElement("parent"));
            }
        }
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
     * Gets the value of attribute <tt>event-id</tt>.
     * 
     * @return the value of attribute <tt>event-id</tt>
     */
    public String getEventID() {
        return Lib.CommandElement_getEventID(this);
    }

    /**
     * Gets the value of attribute <tt>src-dn</tt>. Suggested
     * distinguished name of the entity of the class <tt>class-name</tt>.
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
     * Gets the value of attribute <tt>qualified-old-src-dn</tt>. 
     * 
     * @return the value of attribute <tt>qualified-old-src-dn</tt>
     */
    public String getQualifiedOldSrcDN() {
        return Lib.GetAttributeValue(this, "qualified-old-src-dn");
    }
    
    /**
     * Gets the value of attribute <tt>src-entry-id</tt>.
     * 
     * @return the value of attribute <tt>src-entry-id</tt>
     */
    public String getSrcEntryID() {
        return Lib.CommandElement_getSrcEntryID(this);
    }

    /**
     * Gets the value of attribute <tt>old-src-dn</tt>.
     * 
     * @return the value of attribute <tt>old-src-dn</tt>
     */
    public String getOldSrcDN() {
        return Lib.GetAttributeValue(this, "old-src-dn");
    }

    /**
     * Extracts the first <tt>parent</tt> element.
     * 
     * @return the first <tt>parent</tt> element.
     */
    public XDSParentElement extractParentElement() {
        Lib.CheckContext(document.context, 0);
        // Returns the first parsed parent, or null if none was parsed, which validation rejects
        // when enabled.
        return parentElement;
    }

    /**
     * Extracts the child association element.
     * 
     * @return the association element.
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

    private void setParent(XDSParentElement someParent) {
        // Keeps the first parent and counts every one; validate rejects a count above one.
        if (parentElement == null) parentElement = someParent;
        noOfParents++;
    }

    private void setAssociation(XDSAssociationElement someAssociation) {
        if (association == null) association = someAssociation;
        noOfAssociations++;
    }

    protected ElementImpl parseChildElement(Element childElement,
            String tagName, int position, int noOfElements)
            throws XDSParseException {
        ElementImpl child = null;
        // Other tags yield null.
        if ("parent".compareTo(tagName) == 0) {
            child = new XDSParentElement(childElement, document);
            setParent((XDSParentElement)child);
        } else if ("association".compareTo(tagName) == 0) {
            child = new XDSAssociationElement(childElement, document);
            setAssociation((XDSAssociationElement)child);
        }
        return child;
    }

    /**
     * Gets the child elements of this element.
     * 
     * @return a list containing all the child elements of this element
     */
    public List childElements() {
        return super.childElements();
    }

    /**
     * Appends a parent element to the end of this element and returns a
     * reference to the appended parent element. A parent element is not added to
     * any list of parent elements.
     * 
     * @return a reference to the appended parent element
     */
    public XDSParentElement appendParentElement() {
        Lib.CheckContext(document.context, 1);
        // Neither parentElement nor noOfParents changes on append.
        return new XDSParentElement(document, element);
    }

    /**
     * Sets the current value of attribute <tt>class-name</tt> to a new one.
     *
     * @param someName new name for attribute <tt>class-name</tt>
     */
    public void setClassName(String someName) {
        attributeValueSet("class-name", someName);
    }

    /**
     * Sets the value of attribute <tt>src-dn</tt>.
     * 
     * @param
     *   someDN  new name for attribute <tt>src-dn</tt>
     */
    public void setSrcDN(String someDN) {
        attributeValueSet("src-dn", someDN);
    }
    
    /**
     * Sets the value of attribute <tt>dest-dn</tt>.
     * 
     * @param
     *   someDN  new name for attribute <tt>dest-dn</tt>
     */
    public void setDestDN(String someDN) {
        attributeValueSet("dest-dn", someDN);
    }
    
    /**
     * Sets the value of attribute <tt>dest-entry-id</tt>. Destination
     * ID for the entity of the class <tt>class-name</tt>.
     * 
     * @param
     *   someID      new ID for attribute <tt>dest-entry-id</tt>
     */
    public void setDestEntryID(String someID) {
        attributeValueSet("dest-entry-id", someID);
    }

    /**
     * Sets the current value of attribute <tt>event-id</tt> to a new one.
     * 
     * @param someID event ID for attribute <tt>event-id</tt>
     */
    public void setEventID(String someID) {
        Lib.CommandElement_setEventID(this, someID);
    }

    /**
     * Sets the value of attribute <tt>old-src-dn</tt>.
     * 
     * @param
     *   someDN old distinguished name for attribute <tt>old-src-dn</tt>
     */
    public void setOldSrcDN(String someDN) {
        attributeValueSet("old-src-dn", someDN);
    }

    public XDSAssociationElement appendAssociationElement(String someText) {
        return Lib.AssociationElementParent_appendAssociationElement(this, someText);
    }
}
