package com.novell.xsl.functions;

import com.novell.xml.dom.NodeImpl;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathResetCache;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.process.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <code>xsltDocument</code> implements the XSLT document function.
 *
 * @exclude
 */
public class xsltDocument extends Function implements XPathResetCache
{
    // The internal XMLParser used for getting the associated documents
    private XMLParser   xmlParser = null;

    // Store any parse errors
    private StringBuffer   errorBuffer = null;

    // Map that stores parsed documents by URL
    private Map            documentMap = null;

    // Cached document for empty URI strings
    private Document        cachedStylesheet = null;

    public xsltDocument()
    {
	super(createSignature());
    }

    public ExpressionValue invoke(Object[] args)
	throws XPathEvaluationException
    {
	    try
	    {
		Context context = (Context)args[1];
		ExpressionValue uriValue = (ExpressionValue)args[2];

		// Get the node-set, if any, for the basis of a relative URI
		NodeSet baseURINodeSet = null;
		// A fourth argument is the optional node-set that gives the base URI for relative
		// references.
		if (args.length> 3)
		    baseURINodeSet = ((ExpressionValue)args[3]).getNodeSetValue();

		NodeSet docNodeSet = new NodeSet();

		// Make sure we have a map
		if (documentMap == null) {
		    documentMap = new HashMap();
		}

		// Create the internal XMLParser on first use
		if (xmlParser == null) {
		    xmlParser = XMLParserFactory.newParser();
		}

		// The error buffer is reused across calls, so it is cleared so earlier parse errors are
		// not reported again.
		if (errorBuffer != null)
		    errorBuffer.setLength(0);

		if (uriValue.getValueType() == ExpressionValue.NODE_SET) {
		    // If arg 1 type is node-set, then do the following:
		    //   For each node in the node-set, convert its string to a URI
		    //   return a node-set from the union of all the nodes in
		    //   the documents specified by the URIs
		    //
		    // A document found for an empty URI string is cached
		    // separately from the URL map.
		    Document doc;
		    NodeSet argNodes = uriValue.getNodeSetValue();

		    for (Node node = argNodes.first();
			node != null; node = argNodes.next()) {
			String uriString = XPathUtil.getNodeValue(node);
			// Documents for an empty URI string go to cachedStylesheet, not the URL map, so
			// resetCache leaves that entry in place.
			boolean mayCache = (uriString != null && uriString.length() == 0);
			URL url = getURL(uriString, baseURINodeSet, node,
				    context);
			// If parsed doc isn't present, parse it now
			if (((doc = (Document)documentMap.get(url.toString())) ==
			    null) &&
			     (!mayCache ||
			     ((doc = cachedStylesheet) == null)))
			{
			     xmlParser.setContextURI(url.toString());

			     doc = xmlParser.parse(url.openStream());

			     // Have to check for parse errors
			     if (xmlParser.anyErrors()) {
				 // A document with parse errors is neither added nor cached; the errors gathered
				 // are thrown after the loop as one exception.
				 packageErrors(xmlParser);
			     }
			     else {
				 // The stylesheet's XML hook, when present, may replace the parsed document before
				 // it is cached and returned.
				 if (context.getStylesheet().getXmlHook() != null) {
				     doc = context.getStylesheet().getXmlHook().processDocument(doc);
				 }
				docNodeSet.add(doc);
				// Insert the doc into the base URI table
				// so that we can get base URI from a node
				context.addBaseURI(doc, url);

				// Cache it
				if (mayCache)
				     cachedStylesheet = doc;
				else
				     documentMap.put(url.toString(), doc);
			     }
			}
			else {
			    docNodeSet.add(doc);
			}
		    }
		}
		else {
		    // Otherwise:
		    //   Convert the argument to a string and return the
		    //     document specified by that URI as a node-set
		    Document doc;
		    String uriString = uriValue.getStringValue();
		    // A document found for an empty URI string is cached
		    // separately from the URL map.
		    boolean mayCache = (uriString != null && uriString.length() == 0);
		    // For a string argument without a base node-set, relative URIs resolve against the
		    // stylesheet node being processed.
		    URL url = getURL(uriString, baseURINodeSet, context.getCurrentStylesheetNode(),
				    context);
		    // If parsed doc isn't present, parse it now
		    if (((doc = (Document)documentMap.get(url.toString())) ==
			null) &&
			 (!mayCache ||
			 ((doc = cachedStylesheet) == null)))
		    {
			 xmlParser.setContextURI(url.toString());

			 doc = xmlParser.parse(url.openStream());

			 // Have to check for parse errors
			 if (xmlParser.anyErrors()) {
			     packageErrors(xmlParser);
			 }
			 else {
			     if (context.getStylesheet().getXmlHook() != null) {
				 doc = context.getStylesheet().getXmlHook().processDocument(doc);
			     }
			    docNodeSet.add(doc);
			    // Insert the doc into the base URI table
			    // so that we can get base URI from a node
			    context.addBaseURI(doc, url);

			    // Cache it
			    if (mayCache)
				 cachedStylesheet = doc;
			    else
				 documentMap.put(url.toString(), doc);
			 }
		    }
		    else {
			docNodeSet.add(doc);
		    }
		}

		// Parse errors from every URI are thrown together here, so earlier good documents are
		// already cached.
		if (errorBuffer != null && errorBuffer.length() > 0)
		{
		    // Problems with document args
		    throw new XPathEvaluationException(toString() +
			"(): " + errorBuffer.toString());
		}

		return docNodeSet;
	    }

	    catch (ClassCastException e)
	    {
		throw new XPathEvaluationException("pe11");
	    }
	    catch (ArrayIndexOutOfBoundsException e)
	    {
		throw new XPathEvaluationException("pe9");
	    }
	    catch (MalformedURLException e)
	    {
		throw new XPathEvaluationException(toString() + "(): " + e.toString());
	    }
	    catch (IOException e)
	    {
		throw new XPathEvaluationException(toString() + "(): " + e.toString());
	    }
	    catch (Exception e)
	    {
		// Any other failure, including a null URL from getURL, is wrapped with the function name.
		throw new XPathEvaluationException(toString() + "(): " + e.toString());
	    }
    }

    /**
     * getURL -- given a string, builds a URL to the document
     */
    private URL getURL(String uriString, NodeSet contextNode, Node currentStylesheetNode,
	    Context context)
	throws MalformedURLException
    {
	/*
	 * There are two cases for URI resolution:
	 * 	(1) If a context node is provided, that document's
	 * 	    base URL is used to resolve a relative URI.
	 *	(2) If no context node is provided, the given
	 *	    node's base URL is used to resolve a
	 *	    relative URI.
	 */
	URL baseURL = null; // resolved base URI, if any
	URL fullURI = null; // resolved URI

	// Get its context node (e.g. the one we were invoked on)
	Node contextRoot =
	    (contextNode == null) ? currentStylesheetNode : contextNode.first();

	// Attempt to get the node's base URI
	String baseURIString = null;
	if (contextRoot instanceof NodeImpl) {
	    baseURIString = ((NodeImpl)contextRoot).getBaseURI();
	}

	// A node's own base URI must be absolute, as new URL here takes no parent base.
	if (baseURIString != null && baseURIString.length() > 0) {
	    // It is an absolute URI
	    baseURL = new URL(baseURIString);
	}
	else {
	    baseURL = context.getBaseURI(contextRoot);
	}

	// Is it relative to the base URI?
	if (uriString.length() > 0) {
	    if (baseURL != null) {
		// Resolve the relative URI
		fullURI = new URL(baseURL, uriString);
	    }
	    else {
		fullURI = new URL(uriString);
	    }
	}
	else {
	    // Its value is an empty string
	    fullURI = baseURL;
	}

	return fullURI;
    }

    /**
     * Package any parse error messages into a StringBuffer.
     */
    private void packageErrors(XMLParser parser) {
	if (errorBuffer == null) {
	    errorBuffer = new StringBuffer(128);
	}
	errorBuffer.append(parser.getErrorMsgString());
    }

    public String toString()
    {
	return "document";
    }


    /**
     * registerForReset
     * Function to allow an XPath function to register itself
     * for callback if and when the XPathExpressionManager
     * is reset.
     */
    public void registerForReset(XPathResetRegistrar registrar)
    {
	// Register this function until the engine is reset
	registrar.registerResetCache(this);
    }

    /**
     * Clears the document map.
     */
    public void resetCache()
    {
	// Only the URL map is dropped; the parser, error buffer and the empty-URI document stay.
	documentMap = null;
    }

    private static FunctionSignature createSignature()
    {
	try
	{
	    Class[] requiredArgTypes = new Class[] {
		FunctionSignature.getContextArgTypes()[0],
		FunctionSignature.getContextArgTypes()[1],
		Class.forName("com.novell.xml.xpath.ExpressionValue") };

	    // The optional argument is the node-set whose first node gives the base URI.
	    Class[] optionalArgTypes = new Class[] {
		NodeSet.getArgType() };

	    return new FunctionSignature(
		new ExpandedQName("", "document"),
		NodeSet.getArgType(), requiredArgTypes, optionalArgTypes);
	}
	catch (ClassNotFoundException e)
	{
	    throw new Error(e.getLocalizedMessage());
	}
    }
}
