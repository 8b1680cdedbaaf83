package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * When validated, a modify-attr needs attr-name and at least one add-value, remove-value or
 * remove-all-values child.
 */
public class XDSModifyAttrElement extends ElementImpl implements
        SomeAttrElement {

    private String attrName;

    /**
     * Creates a XDS modify-attr element from an element.
     * 
     * @param myElement
     *            the element to parse
     */
    XDSModifyAttrElement(Element myElement, DocumentImpl myDocument)
            throws XDSParseException {
        super(myElement, myDocument);
        // attr-name is read before the children are parsed, and validate then checks both.
        init();
        parseAttributes();
        parseChildNodes();
        validate();
    }

    /**
     * Creates a XDS modify-attr element within a document from no element.
     * 
     * @param myDocument
     *            the document within which the created element will reside
     * @param myParentElement
     *            the element within which the created element is contained
     */
    XDSModifyAttrElement(DocumentImpl myDocument, Element myParentElement) {
        super(myDocument, myParentElement, "modify-attr");
    }

    /**
     * Initializes the element and provides the appropriate initial values for
     * the element before parsing.
     */
    private void init() {
        attrName = null;
    }

    /**
     * Parses the attributes of this element.
     */
    private void parseAttributes() {
        attrName = attributeValueGet("attr-name");
    }    
    
    /**
     * Checks legality of XDSModifyAttr. <br>     
     * Mandatory attributes: attr-name <br>     
     * Mandatory children at least one of the choices: add-value, 
     * remove-value, remove-all-values. <br>
     *     
     * @exception XDSParseException 
     *                occurs if no child is present or if any of the mandatory 
     *                attributes is missing
     */
    private void validate() throws XDSParseException {
        if (document.validate) {
            if (attrName == null) {
                throwMissingAttributeException("attr-name");
            }
            // The check compares by reference with the shared empty list, which children() must
            // return when no child was recorded.
            if (children() == Collections.EMPTY_LIST) {
                throw new XDSParseException(Errors
                        .NoChildElements("modify-attr"));
            }
        }
    }

    public String getAttrName() {
        return Lib.SomeAttrElement_getAttrName(this, attrName);
    }

    public List childElements() {
        return super.childElements();
    }
    
    protected ElementImpl parseChildElement(Element childElement,
            String tagName, int position, int noOfElements)
            throws XDSParseException {
        ElementImpl child = null;
        // Children are not stored in fields here, so validate relies on children(). Unrecognised
        // tags yield null.
        if ("remove-value".compareTo(tagName) == 0) {
            child = new XDSRemoveValueElement(childElement, document);
        } else if ("remove-all-values".compareTo(tagName) == 0) {
            child = new XDSRemoveAllValuesElement(childElement, document);
        } else if ("add-value".compareTo(tagName) == 0) {
            child = new XDSAddValueElement(childElement, document);
        }
        return child;
    }

    /**
     * Sets the current value of attribute <tt>attr-name</tt> to a new one. 
     *
     * @param someName new name for attribute <tt>attr-name</tt>
     */
    public void setAttrName( String someName ) {
        Lib.SomeAttrElement_setAttrName( this, someName );
    }

    /**
     * Appends an add-value element to the end of this element and returns a
     * reference to the appended add-value element.
     * 
     * @return a reference to the appended add-value element
     */
    public XDSAddValueElement appendAddValueElement() {
        // Each append method is guarded by a context check for 1, and nothing is validated after
        // appending.
        Lib.CheckContext(document.context, 1);
        return new XDSAddValueElement(document, element);
    }

    /**
     * Appends a remove-value element to the end of this element and returns a
     * reference to the appended remove-value element.
     * 
     * @return a reference to the appended remove-value element
     */
    public XDSRemoveValueElement appendRemoveValueElement() {
        Lib.CheckContext(document.context, 1);
        return new XDSRemoveValueElement(document, element);
    }

    /**
     * Appends a remove-all-values element to the end of this element and
     * returns a reference to the appended remove-all-values element.
     * 
     * @return a reference to the appended remove-all-values element
     */
    public XDSRemoveAllValuesElement appendRemoveAllValuesElement() {
        Lib.CheckContext(document.context, 1);
        return new XDSRemoveAllValuesElement(document, element);
    }
}
