package com.novell.nds.dirxml.driver.xds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Only the first parent and the first association child are kept, but every one is counted so
 * validate can reject duplicates.
 */
public class XDSInstanceElement extends ElementImpl implements
        AssociationElementParent {

    private XDSAssociationElement association;

    private int noOfAssociations;

    private String className;

    private XDSParentElement parent;

    private int noOfParents;

    private List attrs;

    /**
     * Creates a XDS instance document element from an element.
     * 
     * @param myElement
     *            the element to parse
     */
    XDSInstanceElement(Element myElement, DocumentImpl myDocument)
            throws XDSParseException {
        // init runs after the superclass constructor and before any parsing, because the setters
        // and attrs() rely on its null, zero and shared empty list start values. parseAttributes
        // runs before validate so className is known.
        super(myElement, myDocument);
        init();
        parseAttributes();
        parseChildNodes();
        validate();
    }

    /**
     * Creates a XDS instance document element within a document from
     * no element.
     * 
     * @param
     *   myDocument the document within which the created element
     *   will reside
     * @param
     *   myParentElement the element within which the created element
     *   is contained
     */
    XDSInstanceElement(DocumentImpl myDocument, Element myParentElement) {
        // Builds a new element for authoring. No parsing or validation runs, and init is not
        // called, so the fields keep their Java defaults.
        super(myDocument, myParentElement, "instance");
    }

    /**
     * Initializes the element and provides the appropriate initial
     * values for the element before parsing.
     */
    private void init() {
        association = null;
        className = null;
        parent = null;
        noOfAssociations = 0;
        noOfParents = 0;
        attrs = Collections.EMPTY_LIST;
    }

    /**
     * The <tt>class-name</tt> attribute must be present, the
     * <tt>association</tt> children must be valid and there must not be
     * two or more <tt>parent</tt> children. In strict mode the
     * <tt>parent</tt> child must be the first child, or the second one if
     * there is an <tt>association</tt> child.
     *
     * @exception XDSParseException
     *                occurs in any event described above.
     */
    private void validate() throws XDSParseException {
        if (document.validate) {
            // Context 1 is treated as authoring here, and that flag is passed on to the
            // association check.
            boolean isAuthoring = document.context == 1;
            if (className == null) {
                throwMissingAttributeException("class-name");
            }
            Lib.AssociationElementParent_validate(this, association,
                    noOfAssociations, isAuthoring);
            if (document.validate && noOfParents > 1) {
                throw new XDSParseException(Errors
                        .DuplicateElement("parent"));
            }
            if (document.isStrict()) {
                // Positions are one based. The parent may be the first child, or the second when
                // an association was kept. For example, with an association present, a parent at
                // position 3 is rejected.
                int position = association == null ? 1 : 2;
                if (parent != null && parent.position() > position) {
                    throw new XDSParseException(Errors.MisplacedElement(
                            tagName(), "parent", position));
                }
            }

        }
    }

    /**
     * Gets the value of attribute <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>class-name</tt>
     */
    public String getClassName() {
        return Lib.GetValue(this, className);
    }

    /**
     * Gets the value of attribute <tt>src-dn</tt>. Suggested
     * name of the entity of the class <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>src-dn</tt>; <tt>null</tt>
     *         if attribute <tt>src-dn</tt> does not exist
     */
    public String getSrcDN() {
        return Lib.GetAttributeValue(this, "src-dn");
    }

    /**
     * Gets the value of attribute <tt>qualified-src-dn</tt>.
     * 
     * @return the value of attribute <tt>qualified-src-dn</tt>; <tt>null</tt>
     *         if attribute <tt>qualified-src-dn</tt> does not exist
     */
    public String getQualifiedSrcDN() {
        return Lib.GetAttributeValue(this, "qualified-src-dn");
    }

    /**
     * Gets the value of attribute <tt>event-id</tt>. Event ID for the
     * entity of the class <tt>class-name</tt>.
     * 
     * @return the value of attribute <tt>event-id</tt>
     */
    public String getEventID() {
        // Guarded by a context check for 0, while the append methods check for 1.
        Lib.CheckContext(document.context, 0);
        return attributeValueGet("event-id");
    }

    /**
     * Extracts the first <tt>parent</tt> element.
     * 
     * @return the first <tt>parent</tt> element.
     */
    public XDSParentElement extractParentElement() {
        Lib.CheckContext(document.context, 0);
        return parent;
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
     * Extracts the <tt>attr</tt> children elements.
     * 
     * @return a list of the <tt>attr</tt> children elements.
     * @see #childElements()
     */
    public List extractAttrElements() {
        return Lib.GetElements(this, attrs);
    }

    /**
     * Parses the attributes of this element.
     */
    private void parseAttributes() {
        className = attributeValueGet("class-name");
    }

    /**
     * Extracts the association element.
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
        if (parent == null) parent = someParent;
        noOfParents++;
    }

    private void setAssociation(XDSAssociationElement someAssociation) {
        if (association == null) association = someAssociation;
        noOfAssociations++;
    }
    
    private List attrs(int noOfElements) {
        // The shared empty list is immutable and is recognised here by reference. The first attr
        // replaces it with an ArrayList whose initial capacity is noOfElements.
        if (attrs == Collections.EMPTY_LIST) {
            attrs = new ArrayList(noOfElements);
        }
        return attrs;
    }

    protected ElementImpl parseChildElement(Element childElement,
            String tagName, int position, int noOfElements)
            throws XDSParseException {
        ElementImpl child = null;
        // Tags other than attr, parent and association yield null.
        if ("attr".compareTo(tagName) == 0) {
            child = new XDSAttrElement(childElement, document);
            attrs(noOfElements).add(child);
        } else if ("parent".compareTo(tagName) == 0) {
            child = new XDSParentElement(childElement, document);
            setParent((XDSParentElement)child);
        } else if ("association".compareTo(tagName) == 0) {
            // In context 0 an association whose state attribute is "pending" is neither recorded
            // nor counted, and XDS.IGNORE is returned for it instead of null.
            if (document.context == 0) {
                // pending associations are skipped
                if ("pending".equals(childElement
                        .getAttribute("state"))) {
                    child = XDS.IGNORE;
                } else {
                    child = new XDSAssociationElement(childElement,
                            document);
                    setAssociation((XDSAssociationElement) child);
                }
            } else if (document.context == 1) {
                child = new XDSAssociationElement(childElement, document);
                setAssociation((XDSAssociationElement)child);
            } else {
                // Only contexts 0 and 1 are handled, so any other context fails on the first
                // association child.
                throw new RuntimeException("Broken IF-ELSE statement.");
            }
        }
        return child;
    }

    /**
     * Sets the value of attribute <tt>class-name</tt>.
     * 
     * @param
     *   someName new name for attribute <tt>class-name</tt>
     */
    public void setClassName(String someName) {
        attributeValueSet("class-name", someName);
    }

    /**
     * Sets the value of attribute <tt>src-dn</tt>.
     * 
     * @param
     *   someDN new distinguished name for attribute <tt>src-dn</tt>
     */
    public void setSrcDN(String someDN) {
        attributeValueSet("src-dn", someDN);
    }

    /**
     * Sets the value of attribute <tt>event-id</tt>.
     * 
     * @param
     *   someID new ID for attribute <tt>event-id</tt>
     */
    public void setEventID(String someID) {
        attributeValueSet("event-id", someID);
    }

    /**
     * Appends an attr element to the end of this element and returns a
     * reference to the appended attr element. An attr element is not added to
     * any list of attr elements.
     * 
     * @return a reference to the appended attr element
     */
    public XDSAttrElement appendAttrElement() {
        Lib.CheckContext(document.context, 1);
        // Neither attrs nor any counter is updated when appending.
        return new XDSAttrElement(document, element);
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
        return new XDSParentElement(document, element);
    }

    public XDSAssociationElement appendAssociationElement(String someText) {
        return Lib.AssociationElementParent_appendAssociationElement(this, someText);
    }
}
