/*
 * Wraps a "search-class" element that names one class through its "class-name" attribute. Parsing
 * reads the attribute, walks children with the inherited parser and, when validating, rejects a
 * missing class-name. getClassName reads the stored name through Lib.GetValue, while _getClassName
 * returns the raw parsed field.
 */
package com.novell.nds.dirxml.driver.xds;

import org.w3c.dom.Element;

public class XDSSearchClassElement extends ElementImpl
{
    private String className;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    protected XDSSearchClassElement(Element searchClassElement,
                                    DocumentImpl xdsDoc)
        throws XDSParseException
    {
        super(searchClassElement, xdsDoc);

        init();
        parseAttributes();
        parseChildNodes();
        validate();
    }

    XDSSearchClassElement(DocumentImpl xdsDoc,
                          Element parentElement)
    {
        super(xdsDoc, parentElement, "search-class"); // Internally create
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        className = null;
    }

    private void parseAttributes()
    {
        className = attributeValueGet("class-name");
    }

    private void validate()
        throws XDSParseException
    {
        if (document.validate) {
            // Only a null value is rejected; any present attribute value passes this check.
            if (className == null) {

                throwMissingAttributeException("class-name");
            }
        }
    }

    //---------------------------------------------------------------------
    // Accessors
    //---------------------------------------------------------------------

    public String getClassName()
    {
        // Returns the parsed field through Lib.GetValue, not a fresh read of the DOM attribute.
        return Lib.GetValue(this, className);
    }

    /**
     * Accessor for internal purposes only.
     */
    String _getClassName()
    {
        return className;
    }

    //---------------------------------------------------------------------
    // Mutators
    //---------------------------------------------------------------------

    public void setClassName(String className)
    {
        // Writes only the DOM attribute; className keeps the value read during parsing.
        attributeValueSet("class-name", className);
    }
}
