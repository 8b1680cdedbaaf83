/*
 * Wraps a subscriber options element made of parameter children. Parsing hands each child to
 * Lib.OptionsElement_parseChildElement, which fills the paramList and instances holders. Path
 * lookups, text lookups and bulk extraction then go through Lib helpers that share paramMap and
 * paramList. Only a parsing constructor exists, so instances are always built from existing XML.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class XDSSubscriberOptionsElement extends ElementImpl
                                         implements OptionsParent
{
    /**
     * Single-slot arrays let the static Lib helpers store new collections in slot 0; paramMap goes
     * only to the lookup helpers, never to the parser.
     */
    private Map[] paramMap;
    private List[] paramList;
    /**
     * Instance elements collected during parsing and returned by extractInstanceElements.
     */
    private List[] instances;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    XDSSubscriberOptionsElement(Element optionsElement,
                                DocumentImpl xdsDoc)
        throws XDSParseException
    {
        super(optionsElement, xdsDoc);

        init();
        parseChildNodes();
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        // Every holder starts with a shared immutable empty collection, so lookups on an element
        // without parameters still have collections to read.
        paramMap = new Map[1];
        paramMap[0] = XDS.EMPTY_MAP;
        paramList = new List[1];
        paramList[0] = Collections.EMPTY_LIST;
        instances = new List[1];
        instances[0] = Collections.EMPTY_LIST;
        anyContent = true;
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
        // Element               |= ParamElement*

        return Lib.OptionsElement_parseChildElement(this,
                                                    childElement,
                                                    tagName,
                                                    elementIndex,
                                                    noOfDomChildren,
                                                    paramList,
                                                    instances);
    }

    //---------------------------------------------------------------------
    // Accessors
    //---------------------------------------------------------------------

    public ParamElement paramElement(String path)
        throws XDSParameterException
    {
        // Resolves path against the shared holders; the helper can throw XDSParameterException.
        return Lib.ParamParent_paramElement(this, paramMap, paramList, path);
    }

    public String paramText(String path)
        throws XDSParameterException
    {
        return Lib.ParamParent_paramText(this, paramMap, paramList, path);
    }

    public void parameters(Map parameters)
        throws XDSParameterException
    {
        // Fills the caller-supplied map from the parsed parameters.
        Lib.ExtractParams(this, paramMap, paramList, parameters);
    }

    public List extractInstanceElements()
    {
        return Lib.GetElements(this, instances);
    }
}
