package com.novell.xml.dom;

import com.novell.xml.sax.SAXWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Writes a DOM node and its descendants as XML text: a SAXWriter fed by a DOMtoSAX walk of the
 * node.
 */
public class DOMWriter extends SAXWriter
{
    /**
     * @param node the node to write
     * @param writer the output writer
     */
    public DOMWriter(Node node, Writer writer)
    {
        // DOMtoSAX ignores the input source, so an empty one is enough.
        super(new DOMtoSAX(node), new InputSource(), writer);
        this.node = node;
    }

    /**
     * @param node the node to write
     * @param stream the output stream
     * @param encoding the encoding used for generating the XML
     */
    public DOMWriter(Node node, OutputStream stream, String encoding)
        throws UnsupportedEncodingException
    {
        super(new DOMtoSAX(node), new InputSource(), stream, encoding);
        this.node = node;
    }

    /**
     * Writes the node. The document type of a document is written as well, unless a system id
     * was set on this writer.
     */
    public void write() throws IOException
    {
        // Only a Document has a doctype; a system id set on this writer beforehand is kept,
        // together with whatever public id was set.
        if (node.getNodeType() == Node.DOCUMENT_NODE
            && (getDoctypeSystem() == null || getDoctypeSystem().length() == 0))
        {
            DocumentType docType = ((Document)node).getDoctype();
            if (docType != null) {
                setDoctypePublic(docType.getPublicId());
                setDoctypeSystem(docType.getSystemId());
            }
        }
        // The ids must be set before writing, since DOMtoSAX never reports document type nodes.
        super.write();
    }

    private final Node node;
}
