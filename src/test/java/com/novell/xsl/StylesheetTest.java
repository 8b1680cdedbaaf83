/*
 * Loads XSLT stylesheets through Stylesheet and checks either the result tree or the serialized
 * bytes. load attaches an error handler that appends to the shared errors list. It also sets the
 * base URI to a temporary folder, so files written there by write can be imported by href.
 * transform collects output in a DOM and renders it as a string with sorted attributes, while
 * serialize sends output to a byte stream. Most tests end by asserting that errors is still empty.
 */
package com.novell.xsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.result.DOMResultHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stylesheets loaded and run through Stylesheet as the engine's XSLT policies do.
 */
public class StylesheetTest {

    private static final String XSL =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

    private static final String SOURCE =
        "<items><item name='b' price='3'/><item name='a' price='1'/><item name='c' price='2'/></items>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by CollectingErrorHandler; JUnit makes a new instance for each test, so messages
     * never carry over between tests.
     */
    private final List errors = new ArrayList();

    @Test
    public void transformsWithTemplatesModesSortNumberVariablesAndImport() throws Exception {
        write("common.xsl", XSL
            + "<xsl:template match='item' mode='list'>"
            + "<li><xsl:number/>.<xsl:value-of select='@name'/></li></xsl:template>"
            + "</xsl:stylesheet>");
        Stylesheet ss = load(XSL
            + "<xsl:import href='common.xsl'/>"
            + "<xsl:param name='title' select=\"'none'\"/>"
            + "<xsl:variable name='count' select='count(//item)'/>"
            + "<xsl:template match='/'>"
            + "  <out title='{$title}' count='{$count}'>"
            + "    <list><xsl:apply-templates select='items/item' mode='list'>"
            + "      <xsl:sort select='@name'/></xsl:apply-templates></list>"
            + "    <xsl:for-each select='items/item[@price &gt; 1]'>"
            + "      <xsl:sort select='@price' data-type='number' order='descending'/>"
            + "      <p><xsl:value-of select='@name'/></p></xsl:for-each>"
            + "  </out>"
            + "</xsl:template></xsl:stylesheet>");
        // The value is an XPath expression, so the string needs its own quotes.
        ss.setParameter("title", "'T'");

        // xsl:number counts source siblings (b=1, a=2, c=3), so sorting by name gives 2.a, 1.b,
        // 3.c. The price filter keeps b (3) and c (2), sorted descending. Whitespace-only text in
        // the template is not copied.
        assertEquals("<out count=\"3\" title=\"T\"><list><li>2.a</li><li>1.b</li><li>3.c</li></list>"
            + "<p>b</p><p>c</p></out>", transform(ss, SOURCE));
        assertEquals("[]", errors.toString());
    }

    @Test
    public void literalElementsKeepTheDefaultNamespaceInScope() throws Exception {
        String xml = serialize("<xsl:output omit-xml-declaration='yes' cdata-section-elements='d:c'"
            + " xmlns:d='urn:d'/>", "<r xmlns='urn:d'><c>a &lt; b</c><e xmlns=''/></r>");
        // Prefix d and the default namespace both mean urn:d, so c matches and its text is written
        // as CDATA; e undeclares the default namespace.
        assertEquals("<r xmlns=\"urn:d\"><c><![CDATA[a < b]]></c><e xmlns=\"\"/></r>", xml.trim());
    }

    @Test
    public void attributeInANamespaceLeavesTheElementNamespaceAlone() throws Exception {
        String xml = serialize("<xsl:output omit-xml-declaration='yes'/>",
            "<r><xsl:attribute name='a' namespace='urn:x'>1</xsl:attribute></r>");
        // With no prefix given, the attribute gets the generated prefix ns0, and r stays in no
        // namespace.
        assertEquals("<r xmlns:ns0=\"urn:x\" ns0:a=\"1\"/>", xml.trim());
    }

    @Test
    public void javaExtensionResultsOfOneCallKeepTheirOwnValues() throws Exception {
        Stylesheet ss = load("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:sb='http://www.novell.com/nxsl/java/java.lang.StringBuffer'"
            + " xmlns:i='http://www.novell.com/nxsl/java/java.lang.Integer' exclude-result-prefixes='sb i'>"
            + "<xsl:template match='/'><r><xsl:call-template name='t'>"
            + "<xsl:with-param name='n' select='10'/></xsl:call-template></r></xsl:template>"
            + "<xsl:template name='t'><xsl:param name='n'/>"
            + "<xsl:variable name='b' select='sb:new(string($n))'/>"
            + "<xsl:variable name='h' select='i:toHexString($n)'/>"
            + "<xsl:if test='$n &lt; 11'><xsl:call-template name='t'>"
            + "<xsl:with-param name='n' select='$n + 1'/></xsl:call-template></xsl:if>"
            + "[<xsl:value-of select='$b'/>-<xsl:value-of select='$h'/>]"
            + "</xsl:template></xsl:stylesheet>");

        // The inner call (n=11) writes first, and each level shows its own StringBuffer and hex
        // string: 11-b, then 10-a.
        assertEquals("<r>[11-b][10-a]</r>", transform(ss, SOURCE));
        assertEquals("[]", errors.toString());
    }

    @Test
    public void reportsStylesheetErrorsWithTheirMessages() throws Exception {
        // The stylesheet is only loaded, never run; both faults must be reported, in document
        // order.
        load(XSL + "<xsl:template match='/'><r><xsl:frobnicate/>"
            + "<xsl:value-of select='1 +'/></r></xsl:template></xsl:stylesheet>");

        assertEquals(errors.toString(), 2, errors.size());
        assertTrue(errors.get(0).toString(),
            errors.get(0).toString().contains("<xsl:frobnicate>: Invalid content"));
        assertTrue(errors.get(1).toString(),
            errors.get(1).toString().contains("Error in attribute expression select"));
    }

    @Test
    public void forwardsCompatibleModeRunsFallbackOfUnknownInstruction() throws Exception {
        Stylesheet ss = load("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><r><xsl:frobnicate><xsl:fallback>fb</xsl:fallback>"
            + "</xsl:frobnicate></r></xsl:template></xsl:stylesheet>");

        // Version 2.0 turns on forwards-compatible processing, so the unknown instruction runs its
        // fallback instead of being reported.
        assertEquals("<r>fb</r>", transform(ss, SOURCE));
        assertEquals("[]", errors.toString());
    }

    @Test
    public void importingStylesheetTakesPrecedenceOverHigherPriority() throws Exception {
        write("base.xsl", XSL
            + "<xsl:variable name='v' select=\"'imported'\"/>"
            + "<xsl:template match='items/item'>[imported <xsl:value-of select='@name'/>]</xsl:template>"
            + "</xsl:stylesheet>");
        Stylesheet ss = load(XSL
            + "<xsl:import href='base.xsl'/>"
            + "<xsl:variable name='v' select=\"'main'\"/>"
            + "<xsl:template match='/'><r><xsl:value-of select='$v'/>"
            + "<xsl:apply-templates select='items/item[1]'/></r></xsl:template>"
            + "<xsl:template match='item'>[main]<xsl:apply-imports/></xsl:template>"
            + "</xsl:stylesheet>");

        // The main item template has a lower default priority than items/item but wins by import
        // precedence. apply-imports then runs the imported template for b, the first item. The
        // main v likewise hides the imported one.
        assertEquals("<r>main[main][imported b]</r>", transform(ss, SOURCE));
        assertEquals("[]", errors.toString());
    }

    @Test
    public void keyFindsNodesByValue() throws Exception {
        Stylesheet ss = load(XSL
            + "<xsl:key name='byPrice' match='item' use='@price'/>"
            + "<xsl:template match='/'><r><xsl:value-of select=\"key('byPrice', '2')/@name\"/>"
            + "<xsl:value-of select=\"count(key('byPrice', '5'))\"/></r></xsl:template>"
            + "</xsl:stylesheet>");

        // Price 2 finds c; no item has price 5, so the count is 0.
        assertEquals("<r>c0</r>", transform(ss, SOURCE));
    }

    @Test
    public void stripSpaceRemovesWhitespaceTextUnlessPreserved() throws Exception {
        Stylesheet ss = load(XSL
            + "<xsl:strip-space elements='*'/><xsl:preserve-space elements='keep'/>"
            + "<xsl:template match='/'><r><xsl:value-of select='count(doc/node())'/>-"
            + "<xsl:value-of select='count(doc/keep/node())'/>-"
            + "<xsl:value-of select='count(doc/descendant::node())'/>-"
            + "<xsl:value-of select='count(doc/descendant-or-self::node())'/></r></xsl:template>"
            + "</xsl:stylesheet>");

        // Whitespace text in doc and a is stripped, while the one in keep stays. So doc has a and
        // keep (2), keep has one text node (1), descendants add that node (3), and
        // descendant-or-self adds doc (4).
        assertEquals("<r>2-1-3-4</r>", transform(ss, "<doc> <a> </a> <keep> </keep> </doc>"));
    }

    @Test
    public void parameterPassedWithoutSelectOrContentIsAnEmptyString() throws Exception {
        Stylesheet ss = load(XSL
            + "<xsl:template match='/'><r><xsl:call-template name='t'><xsl:with-param name='p'/>"
            + "</xsl:call-template></r></xsl:template>"
            + "<xsl:template name='t'><xsl:param name='p' select='1'/>[<xsl:if test='$p'>true</xsl:if>]"
            + "</xsl:template></xsl:stylesheet>");

        // An empty with-param passes the empty string, which overrides the default 1 and tests
        // false.
        assertEquals("<r>[]</r>", transform(ss, SOURCE));
    }

    // Helpers

    private Stylesheet load(String xsl) throws Exception {
        Stylesheet ss = new Stylesheet(getClass().getClassLoader());
        // The handler is set before load so that errors found while loading reach the errors list.
        ss.setErrorHandler(new CollectingErrorHandler());
        ss.setBaseURI(folder.getRoot().toURI().toString());
        ss.load(parse(xsl));
        return ss;
    }

    private String transform(Stylesheet ss, String source) throws Exception {
        Document result = DocumentFactory.newDocument();
        ss.setResultHandler(new DOMResultHandler(result));
        ss.process(parse(source), null);
        // Only the document element is rendered, so nodes outside it are not compared.
        return render(result.getDocumentElement());
    }

    private String serialize(String output, String body) throws Exception {
        Stylesheet ss = load(XSL + output + "<xsl:template match='/'>" + body
            + "</xsl:template></xsl:stylesheet>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ss.setSerializerStream(out);
        ss.process(parse("<doc/>"), null);
        // Covers errors from both loading and processing.
        assertEquals("[]", errors.toString());
        return out.toString("UTF-8");
    }

    private void write(String name, String content) throws Exception {
        // The file goes into the folder used as base URI, so href='name' in a loaded stylesheet
        // finds it.
        Writer w = new OutputStreamWriter(new FileOutputStream(new File(folder.getRoot(), name)), "UTF-8");
        w.write(content);
        w.close();
    }

    private static Document parse(String xml) {
        XMLParser parser = XMLParserFactory.newParser();
        Document doc = parser.parse(new StringReader(xml));
        // Only requires a document to be returned; parse errors reported alongside one do not fail
        // the test.
        assertNotNull(parser.getErrorMsgString(), doc);
        return doc;
    }

    /** Elements with sorted attributes, and text; enough to compare results. */
    private static String render(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE) {
            // Text is returned without escaping.
            return node.getNodeValue();
        }
        StringBuffer buf = new StringBuffer("<").append(node.getNodeName());
        NamedNodeMap attrs = node.getAttributes();
        // TreeMap orders attributes by name, so the comparison doesn't depend on attribute order
        // in the result tree; count comes before title.
        TreeMap sorted = new TreeMap();
        for (int i = 0; i < attrs.getLength(); i++) {
            sorted.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Iterator it = sorted.keySet().iterator(); it.hasNext();) {
            Object name = it.next();
            buf.append(' ').append(name).append("=\"").append(sorted.get(name)).append('"');
        }
        buf.append('>');
        // Children are rendered recursively in document order.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            buf.append(render(child));
        }
        return buf.append("</").append(node.getNodeName()).append('>').toString();
    }

    /**
     * Stores each error message in errors in arrival order and drops warnings, so getWarningCount
     * is always 0 and resetCounts empties the shared list.
     */
    private class CollectingErrorHandler implements ErrorHandler {
        public int getErrorCount() { return errors.size(); }
        public int getWarningCount() { return 0; }
        public void resetCounts() { errors.clear(); }
        public void error(String message) { errors.add(message); }
        public void warning(String message) { }
    }
}
