/*
 * Checks DOMWriter output as exact strings. Each document either comes from the XML parser through
 * parse or is built by hand with DocumentFactory. It is then written to a StringWriter or, with an
 * encoding, to a byte stream. Options such as the XML declaration and CDATA-section elements are
 * set on the writer before write is called.
 */
package com.novell.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.util.ExpandedQName;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMWriterTest {

    private static Document parse(String xml) {
        XMLParser parser = XMLParserFactory.newParser();
        Document doc = parser.parse(new StringReader(xml));
        // Fails the test with the parser's message if any error was reported, so each test starts
        // from a tree that parsed without errors.
        assertFalse(parser.getErrorMsgString(), parser.anyErrors());
        return doc;
    }

    @Test
    public void parsesAndWritesBackWithComments() throws Exception {
        String xml = "<!-- head --><r a=\"1\" xmlns:p=\"urn:p\"><p:x>t &amp; &lt;</p:x>"
            + "<![CDATA[<z>]]><?pi data?><e/></r>";
        StringWriter out = new StringWriter();
        new DOMWriter(parse(xml), out).write();
        // The comment and the processing instruction come back unchanged, while the CDATA section
        // is written as escaped text.
        assertEquals("<!-- head --><r a=\"1\" xmlns:p=\"urn:p\"><p:x>t &amp; &lt;</p:x>"
            + "&lt;z&gt;<?pi data?><e/></r>", out.toString());
    }

    @Test
    public void escapesAttributeValuesAndWritesDeclaration() throws Exception {
        Document doc = DocumentFactory.newDocument();
        Element r = doc.createElement("r");
        r.setAttribute("a", "\"x\"\t<&>");
        doc.appendChild(r);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DOMWriter writer = new DOMWriter(doc, bytes, "UTF-8");
        writer.setWriteDeclaration(true);
        writer.write();
        // Quotes, the tab and the ampersand and less-than characters are escaped, but the closing
        // angle bracket is left as is.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r a=\"&quot;x&quot;&#9;&lt;&amp;>\"/>",
            bytes.toString("UTF-8"));
    }

    @Test
    public void writesAnAttributeUnderThePrefixDeclaredForItsNamespace() throws Exception {
        Document doc = DocumentFactory.newDocument();
        Element r = doc.createElement("r");
        r.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:a", "urn:x");
        r.setAttributeNS("urn:y", "a:b", "1");
        doc.appendChild(r);
        DOMUtil.addNamespaceDecls(doc);
        StringWriter out = new StringWriter();
        new DOMWriter(doc, out).write();
        // Prefix a is already bound to urn:x, so the attribute in urn:y is written under a-1,
        // which is declared on the same element.
        assertEquals("<r a-1:b=\"1\" xmlns:a=\"urn:x\" xmlns:a-1=\"urn:y\"/>", out.toString());
    }

    @Test
    public void writesTheTextOfAListedElementDeclaringItsOwnNamespaceAsCData() throws Exception {
        StringWriter out = new StringWriter();
        DOMWriter writer = new DOMWriter(parse("<r><n:e xmlns:n=\"urn:n\">&lt;</n:e></r>"), out);
        // The list holds the expanded name (urn:n, e), so that element's text is wrapped in CDATA
        // without escaping.
        writer.setCdataSectionElements(Arrays.asList(new Object[] { new ExpandedQName("urn:n", "e") }));
        writer.write();
        assertEquals("<r><n:e xmlns:n=\"urn:n\"><![CDATA[<]]></n:e></r>", out.toString());
    }
}
