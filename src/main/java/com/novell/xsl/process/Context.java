package com.novell.xsl.process;

import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.FunctionLibrary;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.Stylesheet;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The specialized flat context for the stylesheet engine.
 * This contains the map of document base URIs and the stripping
 * list. This is the general context class for the xsl engine, it is
 * part of the expression context hierarchy. 
 *<p><b>Note:</b> This class doesn't save state.
 *
 */

public class Context extends ExpressionContext
    implements URIcontext  
{
    /** 
     * Constructor to set the base context to the top of the stylesheet
     * hierarchy. 
     *
     * @param sheet is the stylesheet.
     */
    public Context (Stylesheet sheet, FunctionLibrary library)
    {
        super();
        stylesheet = sheet;
        this.library = library;
    }
    
    public Context(ExpressionContext baseContext)
    {
        super(baseContext);
        // A Context base shares its strip list, stylesheet and library by reference, while the URI
        // map is copied, so new entries do not leak back to the base.
        if (baseContext instanceof Context)
        {
            // take static things from base context
            uriMap.putAll(((Context)baseContext).uriMap);
            stripList  = ((Context)baseContext).stripList;
            stylesheet = ((Context)baseContext).stylesheet;
            library    = ((Context)baseContext).library;
        }
        else
        {
            stylesheet =  null;
            library    = null;
            stripList = null;
        }
    }

    /**
     * Get the stylesheet current in the context.
     */
    public Stylesheet getStylesheet ()
    {
        return stylesheet;
    }

    /**
     * Get the FunctionLibrary in the context.
     */
    public FunctionLibrary getFunctionLibrary()
    {
        return library;
    }


    public Node getCurrentStylesheetNode()
    {
        // return the name space context of the current expression.
        return getNamespaceContext();
    }

    /**
     * Clear the base URI map.
     */
    public void clearBaseURIs()
    {
        uriMap.clear();
    }

    /**
     * Set the stripping white space list.
     *
     * @param list is the strip list.
     */
    public void setStripList(StripList list)
    {
        stripList = list;
    }

    public URL getBaseURI(Node node)
    {
        Document doc;
        // A node with no owner document is taken to be the Document itself; any other ownerless
        // node causes a ClassCastException.
        if ((doc = node.getOwnerDocument()) == null)
            doc = (Document)node;
        return (URL)uriMap.get(doc);
    }

    public void addBaseURI(Node node, URL url)
    {
        Document doc;
        if ((doc = node.getOwnerDocument()) == null)
            doc = (Document)node;
        // Keys are Document objects, so every node of one document shares a single base URI.
        uriMap.put(doc, url);
    }

    /** 
     * Check whether text whitespace node should be stripped. Used with
     * checkStrip for whitespace stripping. 
     * @param node is the text node in question.
     * @return true if node is supposed to be stripped.
     */
    public boolean stripNode(Node node)
    {
        // Checks run cheapest first: an empty list, a null value or non-whitespace text returns
        // false before any tree walk.
        if (stripList == null || stripList.size() == 0)
            return false;

        String value = node.getNodeValue();
        if (value == null)
            return false;

        if (!XMLUtil.isXMLWhitespace(value))
            return false;

        // Is there an appropriate strip cast on the parent of this node
        Node parent = node.getParentNode();
        // The strip list has to select the parent before xml:space is even looked at.
        if (!stripList.checkStrip(parent))
            return false;

        // XML, can override the stylesheet strip state
        // busywalk backwards up the tree, and check for nodes with
        // the "xml:space" attribute. Nodes lower down the tree override 
        // settings closer to the root of the tree

        for ( ; parent != null; parent = parent.getParentNode())
        {
            if (parent.getNodeType() != Node.ELEMENT_NODE)
                continue;

            // get any xml:space settings
            Attr space = ((Element)parent).getAttributeNode("xml:space");
            
            if (space == null)
            {
                // no space attr check the next node up 
                continue;
            }

            String vspace = space.getNodeValue();

            if (vspace.equals("preserve"))
                return false;

            if (vspace.equals("default"))
                return true;

            // someone made this attribute with some string value
            // other than preserve or default.
        }

        // only stripped if all adjacent text siblings are whitespace too
        Node sibling = node.getPreviousSibling();
        while (sibling != null && XPathUtil.getNodeType(sibling) ==
               Node.TEXT_NODE)
        {
            if (!XMLUtil.isXMLWhitespace(sibling.getNodeValue()))
                return false;
           sibling = sibling.getPreviousSibling();
        }
        sibling = node.getNextSibling();
        while (sibling != null && XPathUtil.getNodeType(sibling) ==
               Node.TEXT_NODE)
        {
            if (!XMLUtil.isXMLWhitespace(sibling.getNodeValue()))
                return false;
           sibling = sibling.getNextSibling();
        }
        return true;
    }

    /**
     * The map from documents to their base URIs.
     */
    protected Map uriMap = new HashMap();

    /**
     * The strip list.
     */
    protected StripList stripList;

    /**
     * The top most stylesheet.
     */
    protected Stylesheet stylesheet;

    /**
     * The function library.
     */
    protected FunctionLibrary library;
}
