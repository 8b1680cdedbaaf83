/*
 * Stand-in for com.jclark.xml.sax.CommentDriver, the SAX1 driver of an outside XML parser that
 * SAXParserImpl loads by name when no other parser is configured. It hands on to the JDK's own
 * SAX parser: namespace processing is off, so xmlns declarations arrive as attributes, and
 * comments outside the DTD go to the document handler when it is a DocumentCommentHandler.
 */
package com.jclark.xml.sax;

import com.novell.xml.sax.DocumentCommentHandler;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.DefaultHandler;

public class CommentDriver implements Parser {

    private DocumentHandler documentHandler;
    private DTDHandler dtdHandler;
    private ErrorHandler errorHandler;
    private EntityResolver entityResolver;

    public void setLocale(Locale locale) throws SAXException {
    }

    public void setEntityResolver(EntityResolver resolver) {
        entityResolver = resolver;
    }

    public void setDTDHandler(DTDHandler handler) {
        dtdHandler = handler;
    }

    public void setDocumentHandler(DocumentHandler handler) {
        documentHandler = handler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public void parse(String systemId) throws SAXException, IOException {
        parse(new InputSource(systemId));
    }

    public void parse(InputSource source) throws SAXException, IOException {
        XMLReader reader;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            reader = factory.newSAXParser().getXMLReader();
            reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        Adapter adapter = new Adapter();
        reader.setContentHandler(adapter);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", adapter);
        if (dtdHandler != null) {
            reader.setDTDHandler(dtdHandler);
        }
        if (errorHandler != null) {
            reader.setErrorHandler(errorHandler);
        }
        if (entityResolver != null) {
            reader.setEntityResolver(entityResolver);
        }
        reader.parse(source);
    }

    /** Passes SAX2 content and lexical events on as SAX1 document handler calls. */
    private class Adapter extends DefaultHandler implements LexicalHandler {
        private boolean inDTD = false;

        public void setDocumentLocator(Locator locator) {
            if (documentHandler != null) {
                documentHandler.setDocumentLocator(locator);
            }
        }

        public void startDocument() throws SAXException {
            if (documentHandler != null) {
                documentHandler.startDocument();
            }
        }

        public void endDocument() throws SAXException {
            if (documentHandler != null) {
                documentHandler.endDocument();
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes atts)
                throws SAXException {
            if (documentHandler != null) {
                AttributeListImpl list = new AttributeListImpl();
                for (int i = 0; i < atts.getLength(); i++) {
                    list.addAttribute(atts.getQName(i), atts.getType(i), atts.getValue(i));
                }
                documentHandler.startElement(qName, list);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (documentHandler != null) {
                documentHandler.endElement(qName);
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (documentHandler != null) {
                documentHandler.characters(ch, start, length);
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (documentHandler != null) {
                documentHandler.ignorableWhitespace(ch, start, length);
            }
        }

        public void processingInstruction(String target, String data) throws SAXException {
            if (documentHandler != null) {
                documentHandler.processingInstruction(target, data);
            }
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
            if (!inDTD && documentHandler instanceof DocumentCommentHandler) {
                ((DocumentCommentHandler) documentHandler).comment(new String(ch, start, length));
            }
        }

        public void startDTD(String name, String publicId, String systemId) {
            inDTD = true;
        }

        public void endDTD() {
            inDTD = false;
        }

        public void startEntity(String name) {
        }

        public void endEntity(String name) {
        }

        public void startCDATA() {
        }

        public void endCDATA() {
        }
    }
}
