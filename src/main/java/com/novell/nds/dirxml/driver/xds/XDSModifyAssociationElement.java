package com.novell.nds.dirxml.driver.xds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The association children are kept in document order, the first as the old association and the
 * second as the new one.
 */
public class XDSModifyAssociationElement extends ElementImpl implements
        AssociationElementsParent, CommandElement {

    private List associations;

    private int noOfAssociations;

    /**
     * The exact count validate requires: one old and one new association.
     */
    private final static int NO_OF_ASSOCIATIONS = 2;

    /**
     * Creates a XDS modify-association element from an element.
     * 
     * @param myElement
     *            the element to parse
     */
    XDSModifyAssociationElement(Element myElement, DocumentImpl myDocument)
            throws XDSParseException {
        super(myElement, myDocument);
        // init must run before parseChildNodes, because associations() and the counter rely on its
        // start values.
        init();
        parseChildNodes();
        validate();
    }

    /**
     * Creates a XDS modify-association element within a document from no element.
     * 
     * @param myDocument
     *            the document within which the created element will reside
     * @param myParentElement
     *            the element within which the created element is contained
     */
    XDSModifyAssociationElement(DocumentImpl myDocument, Element myParentElement) {
        // Builds a new element for authoring. No parsing or validation runs, and init is not
        // called.
        super(myDocument, myParentElement, "modify-association");
    }

    /**
     * Initializes the element and provides the appropriate initial values for
     * the element before parsing.
     */
    private void init() {
        associations = Collections.EMPTY_LIST;
        noOfAssociations = 0;
    }
    
    /**
     * A modify-association element must have exactly two association
     * children: the old one and the new one.
     * 
     * @exception XDSParseException
     *                occurs in any event described above.
     */
    private void validate() throws XDSParseException {
        if (document.validate) {
            // Zero or one association gives NoElement, and three or more gives TooManyElement.
            // Both checks run only when the document validates.
            if (noOfAssociations < NO_OF_ASSOCIATIONS) {
                throw new XDSParseException(Errors
                        .NoElement("association"));
            } else if (noOfAssociations > NO_OF_ASSOCIATIONS) {
                throw new XDSParseException(Errors.TooManyElement(element
                        .getTagName(), "association"));
            }
        }
    }

    private List associations(int noOfElements) {
        // The shared empty list is immutable and is recognised by reference. The first association
        // replaces it with an ArrayList whose initial capacity is noOfElements.
        if (associations == Collections.EMPTY_LIST) {
            associations = new ArrayList(noOfElements);
        }
        return associations;
    }
    
    protected ElementImpl parseChildElement(Element childElement,
            String tagName, int position, int noOfElements)
            throws XDSParseException {
        ElementImpl child = null;
        // Every association is both listed and counted; other tags yield null.
        if ("association".compareTo(tagName) == 0) {
            child = new XDSAssociationElement(childElement, document);
            associations(noOfElements).add(child);
            noOfAssociations++;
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
     * Extracts the child <tt>association</tt> elements.  The first is the old
     * association.  The second is the new association.
     * 
     * @return a list of the <tt>association</tt> elements.
     */
    public List extractAssociationElements() {
        return Lib.GetElements(this, associations);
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
     * Gets the value of attribute <tt>src-dn</tt>. 
     * <tt>src-dn</tt> is always <tt>null</tt> for this element type.
     * 
     * @return <tt>null</tt>
     */
    public String getSrcDN() {
        // These getters return null whatever attributes the document element carries.
        return null;
    }

    /**
     * Gets the value of attribute <tt>qualified-src-dn</tt>. 
     * <tt>qualified-src-dn</tt> is always <tt>null</tt> for this element type.
     * 
     * @return <tt>null</tt>
     */
    public String getQualifiedSrcDN() {
        return null;
    }
    
    /**
     * Gets the value of attribute <tt>src-entry-id</tt>. 
     * <tt>src-entry-id</tt> is always <tt>null</tt> for this element type.
     *
     * @return <tt>null</tt>
     */
    public String getSrcEntryID() {
        return null;
    }

    /**
     * Gets the value of attribute <tt>class-name</tt>.  
     * <tt>class-name</tt> is always <tt>null</tt> for this element type. 
     * 
     * @return <tt>null</tt>
     */
    public String getClassName() {
        return null;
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
     * Appends an association element with the given text to the end of this
     * element and returns a reference to the appended association element. An
     * association element is not added to any list of association elements.
     * 
     * @return a reference to the appended association element
     */
    public XDSAssociationElement appendAssociationElement(String someText) {
        
        // Neither associations nor noOfAssociations is updated by appending, so they describe only
        // parsed children.
        Lib.CheckContext(document.context, 1);
        XDSAssociationElement association = new XDSAssociationElement(document, element);
        association.appendText(someText);
        return association;
    }
}
