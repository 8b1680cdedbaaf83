/*
 * Wraps a "subscriber-state" element made of parameter children. Parsing hands each child to
 * Lib.StateElement_parseChildElement, which fills the paramList holder. Path lookups, text lookups
 * and bulk extraction use Lib helpers that share paramMap and paramList. Unlike the options
 * element, it tracks no instances and can also be created empty under a parent.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class XDSSubscriberStateElement extends ElementImpl
                                       implements StateParent
{
    /**
     * Single-slot arrays let the static Lib helpers store new collections in slot 0; paramMap is
     * passed only to the lookup helpers.
     */
    private Map[] paramMap;
    private List[] paramList;

    //---------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------

    XDSSubscriberStateElement(Element stateElement,
                              DocumentImpl xdsDoc)
        throws XDSParseException
    {
        super(stateElement, xdsDoc);
        init();
        parseChildNodes();
    }

    XDSSubscriberStateElement(DocumentImpl xdsDoc,
                              Element parentElement)
    {
        // Creates a new "subscriber-state" element under parentElement without running init or
        // parsing.
        super(xdsDoc, parentElement, "subscriber-state");
    }

    //---------------------------------------------------------------------
    // Initialization
    //---------------------------------------------------------------------

    private void init()
    {
        // Both holders start with shared immutable empty collections before any child is parsed.
        paramMap = new Map[1];
        paramMap[0] = XDS.EMPTY_MAP;
        paramList = new List[1];
        paramList[0] = Collections.EMPTY_LIST;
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
        // Element ::= ParamElement*

        return Lib.StateElement_parseChildElement(this,
                                                  childElement,
                                                  tagName,
                                                  elementIndex,
                                                  noOfDomChildren,
                                                  paramList);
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
        // Copies the parsed parameters into the caller-supplied map.
        Lib.ExtractParams(this, paramMap, paramList, parameters);
    }
}
