/*
 * Wraps a "source" element that may hold one "product" and one "contact" child. Parsing walks the
 * children. Each recognised child is built as its element type and recorded through setProduct or
 * setContact, which keep the first occurrence and count every one. validate then reports a
 * duplicate when a count exceeds one. Extractors return the stored child or its text, and the
 * appenders create new children under this DOM element and replace the stored field.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSSourceElement extends ElementImpl
{
    private XDSProductElement product;
    /**
     * Counts every product child parsed, even those not stored, so validate can detect repeats.
     */
    private int noOfProducts;

    private XDSContactElement contact;
    /**
     * Counts contact children the same way noOfProducts counts products.
     */
    private int noOfContacts;

    private String version;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    XDSSourceElement(Element sourceElement,
                     DocumentImpl xdsDoc)
        throws XDSParseException
    {
        super(sourceElement, xdsDoc);

        init();
        parseChildNodes();
        validate();
    }

    XDSSourceElement(DocumentImpl xdsDoc,
                     Element parentElement)
    {
        super(xdsDoc, parentElement, "source"); // Internally create
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        product = null;
        noOfProducts = 0;

        contact = null;
        noOfContacts = 0;

        version = null;
    }

    private void validate()
        throws XDSParseException
    {
        if (document.validate) {
            // Both children are optional, so a count of zero passes; only two or more raise
            // DuplicateElement.
            if (noOfProducts > 1) {

                throw new XDSParseException(
                    Errors.DuplicateElement(
                        "product"));
            }
            if (noOfContacts > 1) {

                throw new XDSParseException(
                    Errors.DuplicateElement(
                        "contact"));
            }
        }
    }

    //---------------------------------------------------------------------
    // XML Parsing
    //---------------------------------------------------------------------

    private void setProduct(XDSProductElement product)
    {
        // First one wins: a second product, e.g. in <product/><product/>, is counted but not
        // stored.
        if (this.product == null) {

            this.product = product;
        }
        noOfProducts++;
    }

    private void setContact(XDSContactElement contact)
    {
        // Same first-wins rule as setProduct, applied to contacts.
        if (this.contact == null) {

            this.contact = contact;
        }
        noOfContacts++;
    }

    protected ElementImpl parseChildElement(Element childElement,
                                            String tagName,
                                            int elementIndex,
                                            int noOfDomChildren)
        throws XDSParseException
    {
        ElementImpl nextChild = null;

        // Element ::= ProductElement?
        //             ContactElement?

        if ("product".compareTo(tagName) == 0) {

            nextChild = new XDSProductElement(childElement,
                                              document);

            // The constructed child is both returned to the parser and recorded here.
            setProduct((XDSProductElement)nextChild);
        }
        else if ("contact".compareTo(tagName) == 0) {

            nextChild = new XDSContactElement(childElement,
                                              document);

            setContact((XDSContactElement)nextChild);
        }
        return nextChild;
    }

    //---------------------------------------------------------------------
    // Accessors
    //---------------------------------------------------------------------

    public XDSProductElement extractProductElement()
    {
        return product;
    }
    
    public String extractProductText()
    {
        // Hands the stored product, null if none was parsed or appended, to Lib.GetText.
        return Lib.GetText(this, product);
    }

    public XDSContactElement extractContactElement()
    {
        return contact;
    }

    public String extractContactText()
    {
        return Lib.GetText(this, contact);
    }

    //---------------------------------------------------------------------
    // Appenders
    //---------------------------------------------------------------------

    public XDSProductElement appendProductElement()
    {
        Lib.CheckContext(document.context, 1);

        // The new product replaces the field, so extractProductElement() returns it. noOfProducts
        // is not changed.
        product = new XDSProductElement(document, element);

        return product;
    }

    public XDSContactElement appendContactElement(String contactText)
    {
        Lib.CheckContext(document.context, 1);

        // Like appendProductElement, this replaces the contact field without changing
        // noOfContacts; the text is appended immediately after creation.
        contact = new XDSContactElement(document, element);
        contact.appendText(contactText);

        return contact;
    }
}
