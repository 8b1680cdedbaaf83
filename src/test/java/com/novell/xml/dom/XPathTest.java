package com.novell.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.xpath.NodeSet;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XPathTest {

    private static final String XML =
        "<list xmlns:p='urn:p'><item n='1'>a</item><item n='2'>b</item>"
        + "<p:item n='3'>c</p:item></list>";

    private static Document parse() {
        return XMLParserFactory.newParser().parse(new StringReader(XML));
    }

    @Test
    public void evaluatesThroughDOMEvaluator() throws Exception {
        Document doc = parse();
        assertEquals(6.0, new DOMEvaluator("sum(//@n)", doc, null).evaluate(doc).getNumberValue(), 0.0);
        // prefixes come from the declarations in scope at the given node
        assertEquals("c", new DOMEvaluator("string(/list/p:item)", doc.getDocumentElement(), null)
            .evaluate(doc).getStringValue());
    }

    @Test
    public void queriesThroughDOMQuery() throws Exception {
        Document doc = parse();
        NodeSet items = DOMQuery.query(doc, "/list/item[@n > 1] | //q:item", new String[] {"q", "urn:p"});
        assertEquals(2, items.count());
        Node first = DOMQuery.queryFirst(doc, "//item[last()]");
        assertEquals("b", first.getFirstChild().getNodeValue());
        assertEquals("1", new DOMQuery("/list/item/@n").evaluate(doc).first().getNodeValue());
    }

    @Test
    public void namespaceAxisTakesTheNearestDeclaration() throws Exception {
        Document doc = XMLParserFactory.newParser().parse(new StringReader(
            "<r xmlns='urn:d' xmlns:p='urn:p'><d xmlns='' xmlns:p='urn:q'/></r>"));
        Node d = doc.getDocumentElement().getFirstChild();
        assertEquals("urn:q", DOMQuery.queryFirst(d, "namespace::p").getNodeValue());
        // xmlns='' undeclares urn:d: the default namespace node is left empty
        assertEquals("", DOMQuery.queryFirst(d, "namespace::*[name() = '']").getNodeValue());
    }

    @Test
    public void syntaxErrorsReportBundleMessages() {
        try {
            new DOMEvaluator("$ x", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("DOMEvaluator parser error: Variable name expected after \"$\"", e.getMessage());
        }
        try {
            new DOMQuery("//x:item");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Namespace prefix not declared: x"));
        }
    }
}
