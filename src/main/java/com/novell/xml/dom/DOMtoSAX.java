package com.novell.xml.dom;

import com.novell.xml.sax.DocumentCommentHandler;

import java.io.IOException;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * A SAX1 parser whose input is a DOM node rather than a stream: parse walks the node and its
 * descendants and reports them to the document handler. Namespace declarations are reported as
 * attributes, comments only to a DocumentCommentHandler, entity references by their content,
 * and document type nodes not at all.
 */
public class DOMtoSAX implements Parser
{
    public DOMtoSAX(Node node)
    { this.node = node; }

    // methods implementing org.xml.sax.Parser

    public void setLocale(Locale locale) throws SAXException
    { }

    /**
     * Resolver, DTD handler, error handler and locale are ignored; nothing is resolved or reported
     * through them.
     */
    public void setEntityResolver(EntityResolver resolver)
    { }

    public void setDTDHandler(DTDHandler handler)
    { }

    public void setDocumentHandler(DocumentHandler handler)
    { this.handler = handler; }

    public void setErrorHandler(ErrorHandler handler)
    { }

    /**
     * Reports the node given at construction; the input source is ignored.
     */
    public void parse(InputSource source) throws SAXException, IOException
    {
        // A document handler must be set first; otherwise this throws NullPointerException.
        handler.startDocument();
        walk(node);
        handler.endDocument();
    }

    /**
     * Reports the node given at construction; the system id is ignored.
     */
    public void parse(String systemId) throws SAXException, IOException
    {
        // The cast selects the InputSource overload.
        parse((InputSource)null);
    }

    // implementation

    private void walk(Node n) throws SAXException
    {
        switch (n.getNodeType()) {
        case Node.DOCUMENT_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
        // An entity reference is reported as its children, that is its replacement content.
        case Node.ENTITY_REFERENCE_NODE:
            walkChildren(n);
            break;

        case Node.ELEMENT_NODE:
            // Every attribute, namespace declarations included, is reported with type CDATA and
            // its qualified name, in map order.
            AttributeListImpl attrList = new AttributeListImpl();
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node attr = attrs.item(i);
                attrList.addAttribute(attr.getNodeName(), "CDATA", attr.getNodeValue());
            }
            // Qualified names are passed as they stand; SAX1 has no namespace processing.
            handler.startElement(n.getNodeName(), attrList);
            walkChildren(n);
            handler.endElement(n.getNodeName());
            break;

        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            char[] text = n.getNodeValue().toCharArray();
            // Each text or CDATA node is one characters call with its whole value.
            handler.characters(text, 0, text.length);
            break;

        case Node.PROCESSING_INSTRUCTION_NODE:
            handler.processingInstruction(n.getNodeName(), n.getNodeValue());
            break;

        case Node.COMMENT_NODE:
            if (handler instanceof DocumentCommentHandler) {
                ((DocumentCommentHandler)handler).comment(n.getNodeValue());
            }
            break;

        // Document type, entity, notation and attribute nodes produce no events.
        default:
        }
    }

    private void walkChildren(Node n) throws SAXException
    {
        // Recursion goes as deep as the tree.
        for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling()) {
            walk(child);
        }
    }

    private final Node node;
    private DocumentHandler handler;
}
