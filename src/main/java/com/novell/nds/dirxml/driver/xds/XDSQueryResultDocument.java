/*
 * Holds the output of a query, which is either read from existing XML and indexed into instance,
 * status and query-token lists, or built up for writing. Reading constructors call readInit and
 * then parseChildNodes, which routes each child through Lib.QueryResultDocument_parseChildElement
 * into the single-slot holder arrays. The lookup methods pass the same holders to Lib helpers.
 * Writing constructors set the holders to null and append elements to the DOM through Lib, and
 * toXML produces the result.
 */
package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XDSQueryResultDocument extends DocumentImpl implements QueryResultDocument 
{

    /**
     * Each of these arrays has one slot, so a static Lib helper given the array can place a new
     * list or element in slot 0 that this document then sees.
     */
    private List[] instanceElements;
    private List[] statusElements;
    private Map[] statusMap;
    private XDSStatusElement[] mostSevere;
    private List[] queryTokens;

    
    public XDSQueryResultDocument(XmlDocument xdsXML) throws XDSParseException
    {
        super(xdsXML, "output", 0, DEFAULT_READ_VALIDATION_LEVEL);
        readInit();
        parseChildNodes();
    }
   
    public XDSQueryResultDocument() 
    {
        super( "output", 1, NDSVersion.CURRENT, DTDVersion.CURRENT);
        writeInit();
    }
   
    public XDSQueryResultDocument(DTDVersion dtdVersion) 
    {
        super("output", 1, NDSVersion.CURRENT, dtdVersion);
        writeInit();
    }
	
	private XDSQueryResultDocument(Document someDocument, ValidationLevel someLevel) throws XDSParseException
	{
		super(someDocument, "output", 1, someLevel);
		// readInit must come before parseChildNodes, because parsing hands these holders to Lib,
		// which stores its results in them.
		readInit();
		parseChildNodes();
	}
	
    /**
     * Each slot starts as an empty list, an empty map or null rather than a missing array, so the
     * holders exist before any child is parsed.
     */
    private void readInit() 
    {
        statusMap = new Map[1];
        statusMap[0] = XDS.EMPTY_MAP;
        instanceElements = new List[1];
        instanceElements[0] = Collections.EMPTY_LIST;
        statusElements = new List[1];
        statusElements[0] = Collections.EMPTY_LIST;
        mostSevere = new XDSStatusElement[1];
        mostSevere[0] = null;
        queryTokens = new List[1];
        queryTokens[0] = Collections.EMPTY_LIST;
    }

    /**
     * Documents built for writing keep no parsed index, so every holder, queryTokens included,
     * stays null.
     */
    private void writeInit() 
    {
        statusMap = null;
        instanceElements = null;
        statusElements = null;
        mostSevere = null;
    }

    public DTDVersion getDTDVersion() 
    {
	    Lib.CheckContext(context, 0);
    	return version;
    }

    public XDSSourceElement extractSourceElement()
    {
    	return source;
    }
    
    public boolean containsQueryTokenElements() 
    {
        return Lib.QueryResultDocument_containsQueryTokenElements(this, queryTokens);
    }

    public boolean containsQueryToken(String someToken) 
    {
        return Lib.QueryResultDocument_containsQueryToken(this, queryTokens, someToken);
    }
        
    public List extractQueryTokenElements() 
    {
        return Lib.QueryResultDocument_extractQueryTokenElements(this, queryTokens);
    }

    public List extractStatusElements(String someID) 
    {
        return Lib.QueryResultDocument_extractStatusElements(this, statusMap, statusElements, someID);
    }

    public List extractStatusElements()
    {
        return Lib.GetElements(this, statusElements);
    }
                    
	public XDSStatusElement mostSevereStatusElement(String someID)
	{
		return Lib.ResultDocument_mostSevereStatusElement(this, someID, statusMap, statusElements, mostSevere);
	}
	
	public StatusLevel mostSevereStatusLevel(String someID)
	{
		return Lib.ResultDocument_mostSevereStatusLevel(this, someID, statusMap, statusElements, mostSevere);
	}
	
    public List extractInstanceElements() 
    {
        return Lib.GetElements(this, instanceElements);
    }

    public List childElements() 
    {
        return super.childElements();
    }

    protected ElementImpl parseChildElement(Element domElement, String tagName, int position, int noOfElements) throws XDSParseException
    {
        return Lib.QueryResultDocument_parseChildElement(this, domElement, tagName, position, noOfElements, statusElements, instanceElements, mostSevere, queryTokens);
    }

    public XDSInstanceElement appendInstanceElement() 
    {
        return Lib.QueryResultDocument_appendInstanceElement(this);
    }

    public XDSQueryTokenElement appendQueryTokenElement(String someToken) 
    {
        return Lib.QueryTokenParent_appendQueryTokenElement(this, ioElement, someToken);
    }

    /**
     * Parses the current DOM again into a throwaway document at STRICT level, so any violation
     * surfaces as XDSParseException; this document's own holders are left unchanged.
     */
    public void validate() throws XDSParseException
    {
		new XDSQueryResultDocument(document, ValidationLevel.STRICT);
    }

	public XDSSourceElement appendSourceElement()
	{
		// Stores the result back in source, so each later call passes the current source element
		// to the helper.
		source = Lib.WriteableDocument_appendSourceElement(this, source);
		return source;
	}

    public XmlDocument toXML()
    {
    	return Lib.WriteableDocument_toXML(this);
    }
    
    public void empty()
    {
    	Lib.WriteableDocument_setEmpty(this);
    }

    public XDSStatusElement appendStatusElement()
    {
    	return Lib.StatusDocument_appendStatusElement(this);
    }
}
