package com.novell.nds.dirxml.driver.xds;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class represents an &lt;nds&gt; XML document containing Query 
 * commands.&nbsp;
 * <br><br><b>XML Form:</b> <br>
 * <pre>&lt;!ELEMENT <b>nds</b>			(query|query-ex|source?)&gt;</pre><hr>
 */
public class XDSQueryDocument extends DocumentImpl implements ReadableDocument, WriteableDocument
{
	private XDSInitParamsElement [] 				initParams ;
	private List												queries;

	public XDSQueryDocument(XmlDocument xdsXML)
		throws XDSParseException
	{
		// Reading uses context 0; the writing constructors and the validation constructor use
		// context 1, and getters such as extractQueryElements check this value.
		super(xdsXML,"input",0,DEFAULT_READ_VALIDATION_LEVEL);
		readInit();
		parseChildNodes();
	}

	public XDSQueryDocument()
	{
		super("input", 1, NDSVersion.CURRENT, DTDVersion.CURRENT);
		writeInit();
	}

	public XDSQueryDocument(DTDVersion dtdVersion)
	{
		super("input", 1, NDSVersion.CURRENT, dtdVersion);
		writeInit();
	}

	/**
	* Parses an existing DOM document; used for validation.
	* @param	domDocument		A valid &lt;nds&gt; DOM document.
	* @param	someLevel		Validation option.
	*/
	private XDSQueryDocument(Document domDocument, ValidationLevel someLevel)
		throws XDSParseException
	{
		// Used only by validate, which parses the document's own DOM at the level it is given.
		super(domDocument, "input", 1, someLevel);
		readInit();
		parseChildNodes();
	}

	private void readInit()
	{
		initParams				= null							;
		// queries stays the shared EMPTY_LIST until the first query is cached.
		queries					= Collections.EMPTY_LIST		;
		super.commandContainer	= true							;
	}

	private void writeInit()
	{
		queries					= null;
		initParams				= new XDSInitParamsElement[1];
		initParams [ 0]			= null;
	}

	public XDSSourceElement extractSourceElement()
	{
		return source;
	}

	public List extractQueryElements()
	{
		Lib.CheckContext(context,0);
		// Strict validation caches nothing, so the queries come from the child element list
		// instead.
		if (isStrict()) return super.childElements();
		return queries;
	}

	public DTDVersion getDTDVersion()
	{
		return Lib.ReadableDocument_dtdVersion(this);
	}


	// MANAGE CHILD ELEMENTS

	public List childElements()
	{
		return super.childElements();
	}

	// PARSE CHILD ELEMENTS


	/**
	* Caches a query or query-ex element for later extraction.
	* Nothing is cached when the document is validated strictly.
	*/
	private void addQuery(XDSQueryElement someQuery, int noOfElements)
	{
		if (isStrict() == false)
		{
			// noOfElements counts all children, enough room even if every child is a query.
			if (queries == Collections.EMPTY_LIST) queries = new ArrayList(noOfElements);
			queries.add(someQuery);
		}
	}


	protected ElementImpl parseChildElement(
		Element	domElement,
		String	tagName,
		int		position,
		int		noOfElements)
		throws XDSParseException
	{
		ElementImpl	child	= null;

		if ("query".compareTo(tagName) == 0)
		{
			child	= new XDSQueryElement(domElement, this);
			addQuery((XDSQueryElement) child, noOfElements);
		}
		else if ("query-ex".compareTo(tagName) == 0)
		{
			child	= new XDSQueryExElement(domElement, this);
			// query-ex elements go into the same list as query elements, in document order.
			addQuery((XDSQueryElement) child, noOfElements);
		}
		return child;
	}


	// APPEND CHILD ELEMENTS

	/**
	* Appends a &lt;query&gt; subject element.
	*/
	public XDSQueryElement appendQueryElement()
	{
		return new XDSQueryElement(this,ioElement);
	}

	/**
	* Appends a &lt;query-ex&gt; subject element.
	*/
	public XDSQueryExElement appendQueryExElement()
	{
		Lib.CheckContext(context,1);
		// query-ex is allowed only in write context 1 and is checked against DTDVersion.V2_0.
		Lib.CheckVersion(version,DTDVersion.V2_0);
		return new XDSQueryExElement(this,ioElement);
	}

	/**
	 * Appends a &lt;source&gt; subject element and returns it.
	 */
	public XDSSourceElement appendSourceElement()
	{
		// Keep whatever element the helper returns as the document's source.
		source = Lib.WriteableDocument_appendSourceElement(this, source);
		return source;
	}


	// PRIMITIVE DOCUMENT VALIDATION
	public void validate()
		throws XDSParseException
	{
		// The new object is thrown away; only a parse exception from strict validation matters.
		new XDSQueryDocument(document,ValidationLevel.STRICT);
	}

	// WRITING
	/**
	* Returns this document as an XmlDocument.
	*/
	public XmlDocument toXML()
	{
		return Lib.WriteableDocument_toXML(this);
	}

	/**
	* Removes all elements from the &lt;nds&gt; document.
	*/
	public void empty()
	{
		Lib.WriteableDocument_setEmpty(this);
	}
}
