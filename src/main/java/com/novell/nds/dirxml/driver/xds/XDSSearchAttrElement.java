/*
 * Wraps a "search-attr" element that names one attribute through "attr-name" and holds any number
 * of value children. Parsing reads attr-name, lets the Lib helper turn each child into a value
 * element collected in the values holder, and then, when the document validates, checks both the
 * attribute name and the values. Accessors, mutators and value appenders all delegate to Lib
 * helpers written for any SomeAttrElement or ValueElementsParent. They pass this element together
 * with its stored state.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

public class XDSSearchAttrElement extends ElementImpl
                                  implements ValueElementsParent,
                                             SomeAttrElement
{
    private String attrName;
    /**
     * A one-element array is handed to the Lib helpers, which can store a new list in slot 0
     * without access to this field.
     */
    private List[] values;    // Default: Collections.EMPTY_LIST

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    XDSSearchAttrElement(Element searchAttrElement,
                         DocumentImpl xdsDoc)
        throws XDSParseException
    {
        super(searchAttrElement, xdsDoc);

        init();
        parseAttributes();
        parseChildNodes();
        validate();
    }

    XDSSearchAttrElement(DocumentImpl xdsDoc,
                         Element parentElement)
    {
        super(xdsDoc, parentElement, "search-attr"); // Internally create
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        attrName = null;
        // Slot 0 starts as the shared immutable empty list, so an element with no value children
        // still has a list to return.
        values = new List[1];
        values[0] = Collections.EMPTY_LIST;
    }

    private void parseAttributes()
        throws XDSParseException
    {
        attrName = attributeValueGet("attr-name");
    }

    private void validate()
        throws XDSParseException
    {
        if (document.validate) {
            // The attribute name is checked first, then the collected values.
            Lib.SomeAttrElement_validate(this,
                                         attrName);
            Lib.ValueElementsParent_validate(this);
        }
    }

    //---------------------------------------------------------------------
    // ValueElementParent
    //---------------------------------------------------------------------

    public List extractValueElements()
    {
        // Reads from the values holder that parseChildElement filled.
        return Lib.ValueElementParent_extractValueElements(this,
                                                           values);
    }

    public List childElements()
    {
        // Exposes the inherited child list through the ValueElementsParent interface.
        return super.childElements();
    }

    //---------------------------------------------------------------------
    // XML Parsing
    //---------------------------------------------------------------------

    protected ElementImpl parseChildElement(Element childElement,
                                            String tagName,
                                            int elementIndex,
                                            int noOfDomChildren)
        throws XDSParseException
    {
        // Element |= ValueElement*

        return Lib.ValueElementParent_parseChildElement(this,
                                                        childElement,
                                                        tagName,
                                                        noOfDomChildren,
                                                        values);
    }

    //---------------------------------------------------------------------
    // SomeAttrElement
    //---------------------------------------------------------------------

    public String getAttrName()
    {
        // The helper receives the parsed attrName field, not the current DOM attribute.
        return Lib.SomeAttrElement_getAttrName(this,
                                               attrName);
    }

    //---------------------------------------------------------------------
    // Mutators
    //---------------------------------------------------------------------

    public void setAttrName(String attrName)
    {
        // Only the new name goes to the helper; the attrName field is not assigned here.
        Lib.SomeAttrElement_setAttrName(this, attrName);
    }

    //---------------------------------------------------------------------
    // ValueElementsParent
    //---------------------------------------------------------------------

    public XDSValueElement appendValueElement()
    {
        // Passing null for both type and value appends a bare value element.
        return Lib.ValueElementParent_appendValueElement(this, null, null);
    }

    public XDSValueElement appendValueElement(String value)
    {
        // A null type means only the value text is supplied.
        return Lib.ValueElementParent_appendValueElement(this, null, value);
    }

    public XDSValueElement appendValueElement(ValueType type,
                                              String value)
    {
        return Lib.ValueElementParent_appendValueElement(this, type, value);
    }
}
