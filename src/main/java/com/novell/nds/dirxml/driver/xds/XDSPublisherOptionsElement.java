package com.novell.nds.dirxml.driver.xds;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The &lt;publisher&#x2011;options&gt; element passes parameters to a Publisher, in named &lt;param&gt; elements, and possibly additional data in one or more &lt;instance&gt; elements.
 * <br><br><b>XML Form:</b><br>
 * <pre>&lt;!ELEMENT <b>publisher-options</b> ((param | instance)*)&gt;</pre>
 */
public class XDSPublisherOptionsElement extends ElementImpl implements OptionsParent
{
	/**
	 * One-element arrays let the static Lib helpers put a filled collection in place of the shared
	 * empty one, which they could not do to a private field.
	 */
	private Map		paramMap		[] ;
	private List	paramList		[] ;
	private List	instances		[] ;

	XDSPublisherOptionsElement(
		Element myElement,
		DocumentImpl myDocument)
		throws XDSParseException
	{
		super(myElement, myDocument);
		init();
		// Parsing only: this element has no constructor for building a new document.
		parseChildNodes();
	}

	private void init()
	{
		paramMap		= new Map [1];
		// Each slot starts as a shared empty collection that must not be added to; filling it
		// means putting a new collection in the slot.
		paramMap [ 0]	= XDS.EMPTY_MAP;
		paramList		= new List[1];
		paramList[ 0]	= Collections.EMPTY_LIST;
		instances		= new List[1];
		instances[ 0]	= Collections.EMPTY_LIST;
		super.anyContent= true;
	}


	/**
	* Parses a child element, caching &lt;param&gt; and &lt;instance&gt; elements.
	* @param			childElement	The DOM element to be parsed.
	* @param			tagName			Name of the child element.
	* @param			position		Current position (index) of the element.
	* @param			noOfElements	Total number of child elements.

	* @return						The parsed child element.
	* @exception												XDSParseException if child is disallowed.
	*/
	protected ElementImpl parseChildElement(
		Element childElement,
		String tagName,
		int position,
		int noOfElements)
		throws XDSParseException
	{
		// Only paramList and instances are filled while parsing; paramMap is passed only when
		// parameters are looked up.
		return Lib.OptionsElement_parseChildElement(this, childElement, tagName, position, noOfElements, paramList, instances);
	}

	public ParamElement paramElement(String tagName)
		throws XDSParameterException
	{
		return Lib.ParamParent_paramElement(this,paramMap,paramList,tagName);
	}

	public String paramText(String tagName)
		throws XDSParameterException
	{
		return Lib.ParamParent_paramText(this,paramMap,paramList,tagName);
	}

	public void parameters(Map params)
		throws XDSParameterException
	{
		Lib.ExtractParams(this,paramMap,paramList,params);
	}

	/**
	 * Extracts the list of &lt;instance&gt; elements.
	 */
	public List extractInstanceElements()
	{
		return Lib.GetElements(this,instances);
	}
}
