package com.novell.nds.dirxml.driver.xds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Only the first association is kept, but all are counted for validation. The modify-attr children
 * are collected in document order.
 */
public class XDSModifyElement extends ElementImpl implements CommandElement,
        AssociationElementParent {

    private XDSAssociationElement association;

    private List modifyAttrs;

    private int noOfAssociations;
    
    private String className;

    /**
     * Creates a XDS modify element from an element.
     * 
     * @param myElement
     *            the element to parse
     */
    XDSModifyElement(Element myElement, DocumentImpl myDocument)
            throws XDSParseException {
        super(myElement, myDocument);
        // init must run before parsing so the counter, the null association and the shared empty
        // list start clean for the setters.
        init();
        parseAttributes();
        parseChildNodes();
        validate();
    }

    /**
     * Creates a XDS modify element within a document from no element.
     * 
     * @param myDocument
     *            the document within which the created element will reside
     * @param myParentElement
     *            the element within which the created element is contained
     */
    XDSModifyElement(DocumentImpl myDocument, Element myParentElement) {
        // Builds a new element for authoring. No parsing or validation runs, and init is not
        // called.
        super(myDocument, myParentElement, "modify");
    }

    /**
     * Initializes the element and provides the appropriate initial values for
     * the element before parsing.
     */
    private void init() {
        association = null;
        className = null;
        noOfAssociations = 0;
        modifyAttrs = Collections.EMPTY_LIST;
    }

    /**
     * Parses the attributes of this element.
     */
    private void parseAttributes() {
        className = attributeValueGet("class-name");
    }

    /**
     * In the authoring context the <tt>class-name</tt> attribute must be
     * present. The <tt>association</tt> children must be valid. A modify
     * command must have child elements.
     * 
     * @exception XDSParseException
     *                occurs in any event described above.
     */
    private void validate() throws XDSParseException {
        if (document.validate) {
            // class-name is required only in context 1; in any other context a missing class-name
            // passes.
            if (document.context == 1 && className == null)
                throw new XDSParseException(Errors
                        .NoAttributeValue("class-name"));
            // The flag is true here regardless of context, whereas instance passes whether the
            // context is 1 and modify-password passes false.
            Lib.AssociationElementParent_validate(this, association,
                    noOfAssociations, true);
            // The check compares by reference with the shared empty list that children() returns
            // when nothing was recorded.
            if (children() == Collections.EMPTY_LIST) {
                throw new XDSParseException(Errors
                        .NoElement("modify-attr"));
            }

        }
    }

    /**
     * Gets the value of attribute <tt>src-dn</tt>. Suggested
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
     * Gets the value of attribute <tt>dest-dn</tt>. Suggested
     * name of the entity of the class <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>dest-dn</tt>
     */
    public String getDestDN() {
        return Lib.GetAttributeValue(this, "dest-dn");
    }

    /**
     * Gets the value of attribute <tt>src-entry-id</tt>.
     * 
     * @return the value of attribute <tt>src-entry-id</tt>
     */
    public String getSrcEntryID() { return Lib.CommandElement_getSrcEntryID(this); }

    /**
     * Gets the value of attribute <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>class-name</tt>
     */
    public String getClassName() {
        return Lib.GetValue(this, className);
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
     * Extracts the <tt>association</tt> child element.
     * 
     * @return the <tt>association</tt> element
     */
    public XDSAssociationElement extractAssociationElement() {
        return Lib.AssociationElementParent_associationElement(this, association);
    }

    /**
     * Returns the text directly contained in the <tt>association</tt> child
     * element.
     * 
     * @return the text directly contained in the <tt>association</tt> child
     *         element
     */
    public String extractAssociationText() {
        return Lib.TextParent_extractText(this, association);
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
     * Extracts the <tt>modify-attr</tt> children elements.
     * 
     * @return a list of the <tt>modify-attr</tt> children elements.
     * @see #childElements()
     */
    public List extractModifyAttrElements() {
        return Lib.GetElements(this, modifyAttrs);
    }

    private List modifyAttrs(int noOfElements) {
        // The first modify-attr replaces the immutable empty list, recognised by reference, with
        // an ArrayList whose initial capacity is noOfElements.
        if (modifyAttrs == Collections.EMPTY_LIST) {
            modifyAttrs = new ArrayList(noOfElements);
        }
        return modifyAttrs;
    }
    
    private void setAssociation(XDSAssociationElement someAssociation) {
        // Keeps the first association and counts every one, so the association check can see
        // duplicates.
        if (association == null) association = someAssociation;
        noOfAssociations++;
    }

    protected ElementImpl parseChildElement(Element childElement,
            String tagName, int position, int noOfElements)
            throws XDSParseException {
        ElementImpl child = null;
        // equals and compareTo == 0 give the same result for a non-null tag. Other tags yield
        // null.
        if ("modify-attr".equals(tagName)) {
            child = new XDSModifyAttrElement(childElement, document);
            modifyAttrs(noOfElements).add(child);
        } else if ("association".compareTo(tagName) == 0) {
            child = new XDSAssociationElement(childElement, document);
            setAssociation((XDSAssociationElement)child);
        }
        return child;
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
     * Appends a modify-attr element to the end of this element and returns a
     * reference to the appended modify-attr element. A modify-attr element is not added to
     * any list of modify-attr elements.
     * 
     * @return a reference to the appended modify-attr element
     */
    public XDSModifyAttrElement appendModifyAttrElement() {
        // The new modify-attr is not added to modifyAttrs.
        Lib.CheckContext(document.context, 1);
        return new XDSModifyAttrElement(document, element);
    }

    /**
     * Sets the current value of attribute <tt>class-name</tt> to a new one. 
     *
     * @param someName new name for attribute <tt>class-name</tt>
     */
    public void setClassName( String someName ) {
        attributeValueSet("class-name", someName);
    }

    /**
     * Sets the current value of attribute <tt>event-id</tt> to a new one.
     * 
     * @param
     *   someID      new event ID for attribute <tt>event-id</tt>
     */
    public void setEventID(String someID) {
        Lib.CommandElement_setEventID(this, someID);
    }

    public XDSAssociationElement appendAssociationElement(String someText) {
        return Lib.AssociationElementParent_appendAssociationElement(this, someText);
    }
}
