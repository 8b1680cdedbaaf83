/*
 * Wraps a "schema-def" element of a schema result document, either parsed from an existing DOM
 * element or newly created under a parent. Parsing runs in a fixed order. init sets the
 * hierarchical default, parseAttributes reads the "hierarchical" attribute, and parseChildNodes
 * hands each child to parseChildElement, which builds an XDSClassDefElement for every "class-def"
 * tag. Last, validate rejects an illegal hierarchical value when the document validates. Accessors
 * read the parsed field or DOM attributes, while mutators and the appender write straight to the
 * underlying DOM element.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSSchemaDefElement extends ElementImpl {
    /**
     * Tri-state value parsed from the "hierarchical" attribute; it can hold ILLEGAL when the
     * attribute text is not a valid boolean, which validate then turns into an error.
     */
    private _Boolean hierarchical;

    private static final _Boolean DEFAULT_HIERARCHICAL = _Boolean.FALSE;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    XDSSchemaDefElement(Element schemaDefElement,
                        DocumentImpl schemaResultDoc)
        throws XDSParseException
    {
        super(schemaDefElement, schemaResultDoc);

        // Order matters: validate inspects the value that parseAttributes stored, so it must run
        // after parsing.
        init();
        parseAttributes();
        parseChildNodes();
        validate();
    }

    XDSSchemaDefElement(DocumentImpl xdsDoc,
                        Element parentElement)
    {
        // Creates a new "schema-def" element under parentElement instead of parsing one, so no
        // attributes or children are read.
        super(xdsDoc, parentElement, "schema-def"); // Internally create
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        hierarchical = DEFAULT_HIERARCHICAL;
    }

    private void validate()
        throws XDSParseException
    {
        if (document.validate) {
            // Only ILLEGAL is rejected; the default passed to _Boolean.getBoolean covers the case
            // where the attribute is absent.
            if (hierarchical.equals(_Boolean.ILLEGAL)) {

                throw new XDSParseException(
                    Errors.BadBooleanType(hierarchical.toString()));
            }
        }
    }

    //---------------------------------------------------------------------
    // XML Parsing
    //---------------------------------------------------------------------

    private void parseAttributes()
        throws XDSParseException
    {
        // DEFAULT_HIERARCHICAL (FALSE) is given to the parser as the fallback value.
        hierarchical =
            _Boolean.getBoolean(attributeValueGet("hierarchical"),
                                DEFAULT_HIERARCHICAL);
    }

    protected ElementImpl parseChildElement(Element childElement,
                                            String tagName,
                                            int elementIndex,
                                            int noOfDomChildren)
        throws XDSParseException
    {
        ElementImpl nextChild = null;

        // Element ::= ClassDefElement*

        if ("class-def".compareTo(tagName) == 0) {

            nextChild = new XDSClassDefElement(childElement,
                                               document);
        }
        return nextChild;
    }

    //---------------------------------------------------------------------
    // Accessors
    //---------------------------------------------------------------------

    String getApplicationName()
    {
        Lib.CheckContext(document.context, 0);

        return attributeValueGet("application-name");
    }

    boolean getHierarchical()
    {
        Lib.CheckContext(document.context, 0);

        // toPrimitive reduces the stored tri-state value to a plain boolean.
        return hierarchical.toPrimitive();
    }

    //---------------------------------------------------------------------
    // Mutators
    //---------------------------------------------------------------------

    public void setApplicationName(String applicationName)
    {
        attributeValueSet("application-name", applicationName);
    }

    public void setHierarchical(boolean hierarchical)
    {
        // Only the DOM attribute is written, as text from DTD.GetStringValue; the hierarchical
        // field keeps its parsed value, so getHierarchical does not see this change.
        attributeValueSet("hierarchical",
                          DTD.GetStringValue(hierarchical));
    }

    public void setDNFormat(DNFormat dnFormat)
    {
        // Unlike the other setters, this goes through setAttributeValue with DTDVersion.V2_0
        // passed alongside the attribute name.
        setAttributeValue("dn-format", dnFormat, DTDVersion.V2_0);
    }

    public void setDNDelims(String dnDelims)
    {
        setAttributeValue("dn-delims", dnDelims, DTDVersion.V2_0);
    }

    //---------------------------------------------------------------------
    // Appenders
    //---------------------------------------------------------------------

    public XDSClassDefElement appendClassDefElement()
    {
        Lib.CheckContext(document.context, 1);

        // The new class-def element is attached under this element's DOM node and is not recorded
        // in any field here.
        return new XDSClassDefElement(document, element);
    }
}
