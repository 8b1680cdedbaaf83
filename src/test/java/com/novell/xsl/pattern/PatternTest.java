/*
 * Tests XSLT patterns: default priorities, matching against the nodes of the document built in
 * setUp, predicate chains, key() and id() patterns run through a whole Stylesheet, and patterns
 * that must be rejected. The helpers priority and matches parse with the second argument true, the
 * mode in which a variable is refused. They match against the shared context, whose namespace
 * context lets prefix p resolve.
 */
package com.novell.xsl.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.xml.parser.XMLParserFactory;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.parser.PatternParser;
import com.novell.xsl.parser.XsltFunctionLibrary;
import com.novell.xsl.result.DOMResult;

import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PatternTest {

    private Document doc;
    private ExpressionContext context;
    private PatternParser parser;

    @Before
    public void setUp() {
        // p:a holds text t, two b, a comment and a processing instruction. It also declares q,
        // which the DOM keeps as an attribute node. c holds a third b.
        doc = parse("<doc xmlns:p='urn:p'><p:a x='1' xmlns:q='urn:q'>t<b/><b/><!--c--><?pi d?></p:a>"
                + "<c><b/></c></doc>");
        context = new ExpressionContext();
        context.setNamespaceContext(doc.getDocumentElement());
        parser = new PatternParser(null, null, new XsltFunctionLibrary(), context);
    }

    @Test
    public void defaultPrioritiesAndMatching() throws Exception {
        // These follow the XSLT 1.0 defaults: a name, or processing-instruction with a literal,
        // gives 0; prefix:* gives -0.25; other node tests give -0.5; anything else, such as /, c/b
        // or b[2], gives 0.5.
        assertEquals(0, priority("b"), 0);
        assertEquals(0, priority("@x"), 0);
        assertEquals(0, priority("processing-instruction('pi')"), 0);
        assertEquals(-0.25, priority("p:*"), 0);
        assertEquals(-0.5, priority("*"), 0);
        assertEquals(-0.5, priority("@*"), 0);
        assertEquals(-0.5, priority("text()"), 0);
        assertEquals(0.5, priority("/"), 0);
        assertEquals(0.5, priority("c/b"), 0);
        assertEquals(0.5, priority("b[2]"), 0);

        Element root = doc.getDocumentElement();
        Element a = (Element) root.getFirstChild();
        Node text = a.getFirstChild();
        Node b1 = text.getNextSibling();
        Node b2 = b1.getNextSibling();
        Node comment = b2.getNextSibling();
        Node pi = comment.getNextSibling();
        Node cb = root.getLastChild().getFirstChild();

        assertTrue(matches("/", doc));
        // As a pattern, node() matches only nodes that have a parent, so it does not match the
        // document node.
        assertFalse(matches("node()", doc));
        assertTrue(matches("/doc", root));
        assertTrue(matches("p:*", a));
        assertFalse(matches("p:*", root));
        assertTrue(matches("c/b", cb));
        assertFalse(matches("c/b", b1));
        assertTrue(matches("doc//b", b1));
        // /b needs b to be a child of the document node, but b1 lies two levels deeper.
        assertFalse(matches("/b", b1));
        // b[2] counts only the b siblings, not the text, comment or instruction beside them.
        assertTrue(matches("b[2]", b2));
        assertFalse(matches("b[2]", b1));
        assertTrue(matches("p:a/@x", a.getAttributeNode("x")));
        assertTrue(matches("@x[. = '1']", a.getAttributeNode("x")));
        // Namespace declarations are not attributes in XPath, so @* skips xmlns:q.
        assertFalse(matches("@*", a.getAttributeNode("xmlns:q")));
        assertTrue(matches("text()|comment()", text));
        assertTrue(matches("text()|comment()", comment));
        assertFalse(matches("text()|comment()", pi));
        assertTrue(matches("processing-instruction('pi')", pi));
    }

    @Test
    public void eachPredicateFiltersTheNodesOfThePreviousOne() throws Exception {
        Node b1 = doc.getDocumentElement().getFirstChild().getFirstChild().getNextSibling();
        Node b2 = b1.getNextSibling();

        // [2] keeps b2 alone, and [1] then picks the first of that one-node list, so b2 matches.
        // Applied to both b siblings, [1] would have chosen b1.
        assertTrue(matches("b[2][1]", b2));
        assertFalse(matches("b[2][1]", b1));
    }

    @Test
    public void keyAndIdPatternsSelectTemplates() throws Exception {
        // Key k indexes items by their code attribute. The key and id templates default to
        // priority 0.5 and beat the item template at 0. So the three items give -, K (code b) and
        // I (id i3).
        Document xsl = parse("<xsl:stylesheet version='1.0'"
                + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:key name='k' match='item' use='@code'/>"
                + "<xsl:template match='/'><out><xsl:apply-templates select='r/item'/></out></xsl:template>"
                + "<xsl:template match='item'>-</xsl:template>"
                + "<xsl:template match=\"key('k', 'b')\">K</xsl:template>"
                + "<xsl:template match=\"id('i3')\">I</xsl:template>"
                + "</xsl:stylesheet>");
        // The internal DTD makes id an ID attribute, which id() needs in order to find i3.
        Document source = parse("<!DOCTYPE r [<!ATTLIST item id ID #IMPLIED>]>"
                + "<r><item code='a'/><item code='b'/><item id='i3' code='c'/></r>");

        Stylesheet stylesheet = new Stylesheet(xsl);
        stylesheet.process(source, null);

        // No serializer stream is set, and the result handler is expected to be a DOMResult.
        Document result = ((DOMResult) stylesheet.getResultHandler()).getDocument();
        assertEquals("-KI", XPathUtil.getNodeValue(result.getDocumentElement()));
    }

    @Test
    public void badPatternsAreRejected() {
        // In order: empty text; the parent axis, where patterns allow only child and attribute
        // steps; two names with no operator; a number; a function other than id or key; key with
        // one argument; and an unclosed predicate.
        String[] bad = { "", "a/parent::b", "a b", "1", "concat('a')", "key('k')", "a[" };
        for (int i = 0; i < bad.length; i++) {
            try {
                parser.parsePattern(bad[i], false);
                fail(bad[i]);
            }
            catch (XPathParserException expected) {
            }
        }
        // Variables are allowed in xsl:number patterns, not in template or key patterns.
        try {
            parser.parsePattern("b[$v]", true);
            fail("variable in a top-level pattern");
        }
        catch (XPathParserException expected) {
            assertFalse(expected.getMessage().equals("spe21"));
        }
    }

    private double priority(String pattern) throws XPathParserException {
        return parser.parsePattern(pattern, true).getDefaultPriority();
    }

    private boolean matches(String pattern, Node node) throws Exception {
        return parser.parsePattern(pattern, true).match(node, context);
    }

    private static Document parse(String xml) {
        return XMLParserFactory.newParser().parse(new StringReader(xml));
    }
}
