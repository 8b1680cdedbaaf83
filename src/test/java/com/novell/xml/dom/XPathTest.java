/*
 * Tests XPath evaluation on documents from the project's parser. DOMEvaluator is built from an
 * expression and a namespace context node and then evaluated on a document. DOMQuery's static
 * helpers and compiled queries return node sets. Cases cover prefixes, the namespace axis, compile
 * errors, number comparison, substring and nodes of a foreign DOM.
 */
package com.novell.xml.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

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
        // The n attributes are 1, 2 and 3, so the sum is 6.
        assertEquals(6.0, new DOMEvaluator("sum(//@n)", doc, null).evaluate(doc).getNumberValue(), 0.0);
        // prefixes come from the declarations in scope at the given node
        assertEquals("c", new DOMEvaluator("string(/list/p:item)", doc.getDocumentElement(), null)
            .evaluate(doc).getStringValue());
    }

    @Test
    public void queriesThroughDOMQuery() throws Exception {
        Document doc = parse();
        // The array binds prefix q to urn:p, so //q:item finds p:item even though the document
        // writes p. Together with item n=2 from the first branch, the union holds 2 nodes.
        NodeSet items = DOMQuery.query(doc, "/list/item[@n > 1] | //q:item", new String[] {"q", "urn:p"});
        assertEquals(2, items.count());
        // item matches only the unprefixed items, so the last of those is n=2, with text b.
        Node first = DOMQuery.queryFirst(doc, "//item[last()]");
        assertEquals("b", first.getFirstChild().getNodeValue());
        assertEquals("1", new DOMQuery("/list/item/@n").evaluate(doc).first().getNodeValue());
    }

    @Test
    public void namespaceAxisTakesTheNearestDeclaration() throws Exception {
        Document doc = XMLParserFactory.newParser().parse(new StringReader(
            "<r xmlns='urn:d' xmlns:p='urn:p'><d xmlns='' xmlns:p='urn:q'/></r>"));
        Node d = doc.getDocumentElement().getFirstChild();
        // d redeclares p, so the nearest declaration, urn:q, wins over the urn:p on r.
        assertEquals("urn:q", DOMQuery.queryFirst(d, "namespace::p").getNodeValue());
        // xmlns='' undeclares urn:d: the default namespace node is left empty
        assertEquals("", DOMQuery.queryFirst(d, "namespace::*[name() = '']").getNodeValue());
    }

    @Test
    public void syntaxErrorsReportBundleMessages() {
        try {
            // The constructor throws compile errors as IllegalArgumentException. A space between $
            // and the name is refused.
            new DOMEvaluator("$ x", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("DOMEvaluator parser error: Variable name expected after \"$\"", e.getMessage());
        }
        try {
            // With no namespace context given, the prefix x cannot be resolved when the query is
            // compiled.
            new DOMQuery("//x:item");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Namespace prefix not declared: x"));
        }
    }

    private static ExpressionValue eval(Document doc, String xpath) throws Exception {
        return new DOMEvaluator(xpath, doc, null).evaluate(doc);
    }

    @Test
    public void relationalComparisonsOfNodesCompareNumbers() throws Exception {
        Document doc = XMLParserFactory.newParser().parse(new StringReader(
            "<r><v>9</v><v>10</v><w>abc</w><e>1e3</e></r>"));
        // The node text is compared as a number: 10 > 9 holds. As strings, "10" would sort before
        // "9", so only the second v is selected.
        assertEquals("10", eval(doc, "string(/r/v[. > '9'])").getStringValue());
        // text that is no XPath number is NaN: every comparison is false
        assertFalse(eval(doc, "/r/w < 5").getBooleanValue());
        // The exponent form 1e3 gives NaN, not 1000, so even > 5 is false.
        assertFalse(eval(doc, "/r/e > 5").getBooleanValue());
    }

    @Test
    public void scansWildcardArgumentAndLoneMinus() throws Exception {
        Document doc = parse();
        // Here * must be read as a name test, not as multiplication. It selects list, whose string
        // value abc follows the x.
        assertEquals("xabc", eval(doc, "concat('x', *)").getStringValue());
        // A lone minus sign converts to NaN.
        assertTrue(Double.isNaN(eval(doc, "number('-')").getNumberValue()));
    }

    @Test
    public void substringFollowsXPathRounding() throws Exception {
        Document doc = XMLParserFactory.newParser().parse(new StringReader(
            "<s>\uD800\uDC00\uD800\uDC00</s>"));
        // 1 div 0 is positive infinity. From position 2 with infinite length, every later
        // character is kept; starting at infinity keeps none.
        assertEquals("2345", eval(doc, "substring('12345', 2, 1 div 0)").getStringValue());
        assertEquals("", eval(doc, "substring('12345', 1 div 0)").getStringValue());
        // positions count characters: the two surrogate pairs are two characters
        assertEquals("", eval(doc, "substring(/s, 3)").getStringValue());
        // Positions 1 to 3 take both characters, which are 4 UTF-16 units.
        assertEquals(4, eval(doc, "substring(/s, 1, 3)").getStringValue().length());
    }

    @Test
    public void nodeSetTakesNodesOfAnotherDOM() throws Exception {
        // The JDK's DocumentBuilderFactory supplies a DOM other than the project's own.
        Document other = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        NodeSet set = new NodeSet();
        set.castFrom(other.appendChild(other.createElement("x")));
        assertEquals(1, set.count());
    }
}
