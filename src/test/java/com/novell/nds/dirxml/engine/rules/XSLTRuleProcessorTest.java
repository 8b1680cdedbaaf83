/*
 * Runs an XSLT output stylesheet through XSLTRuleProcessor on a single add and checks that its two
 * extension calls reach the DN converter and the destination query processor given in the rule
 * contexts. apply builds a static context, then a dynamic context whose query processor records
 * each query and answers with a fixed document. It applies the stylesheet and hands back the first
 * element under input in the result. The queries list is an instance field, and JUnit makes a new
 * instance for each test, so each test starts with it empty. The tracer is built once for the
 * whole class.
 */
package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.TraceImpl;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsQueryProcessor;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XSLTRuleProcessorTest {

    /**
     * Delimiter table passed to RuleStaticContext as the source side; the same text is used again
     * in RuleUpgraderTest.
     */
    private static final char[] SLASH = "00.\\+=*'".toCharArray();

    /**
     * An output transformation: the ldap form of the source DN as dest-dn (dnConverter), and the
     * association of the object that a read through destQueryProcessor finds.
     */
    private static final String STYLESHEET =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
        + " xmlns:dnc='http://www.novell.com/nxsl/java/com.novell.nds.dirxml.driver.DNConverter'"
        + " xmlns:query='http://www.novell.com/nxsl/java/com.novell.nds.dirxml.driver.XdsQueryProcessor'"
        + " exclude-result-prefixes='dnc query'>"
        + "<xsl:param name='fromNds'/><xsl:param name='destQueryProcessor'/><xsl:param name='dnConverter'/>"
        + "<xsl:template match='add'>"
        + " <xsl:variable name='dn' select=\"dnc:convert($dnConverter, string(@src-dn), 'qualified-slash', 'ldap')\"/>"
        + " <xsl:copy><xsl:apply-templates select='@*'/>"
        + "  <xsl:if test='$fromNds'><xsl:attribute name='dest-dn'><xsl:value-of select='$dn'/></xsl:attribute>"
        + "   <xsl:copy-of select=\"query:readObject($destQueryProcessor, '', $dn, string(@class-name), 'cn')/association\"/>"
        + "  </xsl:if>"
        + "  <xsl:apply-templates select='node()'/></xsl:copy>"
        + "</xsl:template>"
        + "<xsl:template match='@*|node()'><xsl:copy><xsl:apply-templates select='@*|node()'/></xsl:copy></xsl:template>"
        + "</xsl:stylesheet>";

    /**
     * Shared by both tests and set in registerTrace, which runs before any test calls apply. apply
     * passes it into the static context.
     */
    private static EngineTrace tracer;

    /** Queries sent to the destination. */
    private final List queries = new ArrayList();

    @BeforeClass
    public static void registerTrace() {
        // The trace implementation is registered before the EngineTrace is created. Directory-side
        // tracing is then turned off, and output goes to the stderr trace file at level 0.
        Trace.registerImpl(TraceImpl.class, 10.0);
        tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setTraceFile("stderr");
        tracer.setLevel(0);
    }

    private static Document parse(String xml) {
        // getDocumentNS gives a namespace-aware DOM, which matters because every lookup below goes
        // through the NS methods with a null namespace.
        return new XmlDocument(xml).getDocumentNS();
    }

    /** Applies the stylesheet to an add from the directory; the destination answers with answer. */
    private Element apply(final String answer) throws VRDException {
        // The driver DN is rooted at the tree. Source names use the SLASH table and destination
        // names use the ldap delimiters from DNConverterImpl.
        RuleStaticContext sc = new RuleStaticContext("\\TREE\\org\\driverset\\driver", SLASH,
            DNConverterImpl.getDelims("ldap", new boolean[1]), true, null, tracer, new GCDefinitions(), null);
        // Each call records the query document and answers with a fresh parse of answer, so
        // readObject in the stylesheet sees answer as the destination's reply.
        XdsQueryProcessor destQuery = new XdsQueryProcessor() {
            public Document query(Document query) {
                queries.add(query);
                return parse(answer);
            }
        };
        // Only the destination query processor is supplied; that is the processor whose calls the
        // tests count through queries.
        RuleDynamicContext dc = new RuleDynamicContext(null, destQuery, null, null, null);

        RuleProcessor processor = new XSLTRuleProcessor(parse(STYLESHEET).getDocumentElement(), sc);
        // The input is one add of a User with a qualified-slash src-dn and a single Surname value.
        // The Surname value must pass through the copy templates unchanged.
        Document result = processor.applyRules(parse("<nds dtdversion='2.0'><input>"
            + "<add class-name='User' src-dn='\\TREE\\O=org\\OU=sales\\CN=jdoe'>"
            + "<add-attr attr-name='Surname'><value>Doe</value></add-attr></add></input></nds>"), dc);
        // The result's document element is nds, and its input child holds the transformed add.
        return XdsUtil.getFirstChildElement(
            XdsUtil.getFirstChildElementByTagNameNS(result.getDocumentElement(), null, "input"));
    }

    @Test
    public void stylesheetUsesTheDnConverterAndTheQueryProcessor() throws Exception {
        // The answer's instance carries association A-7, which the stylesheet copies into the add
        // through the readObject result.
        Element add = apply("<nds dtdversion='2.0'><output><instance class-name='User' src-dn='cn=jdoe,ou=sales,o=org'>"
            + "<association>A-7</association></instance></output></nds>");

        // Worked trace: the qualified-slash name \TREE\O=org\OU=sales\CN=jdoe becomes
        // CN=jdoe,OU=sales,O=org in ldap form. The tree name is dropped and the order becomes leaf
        // first.
        assertEquals("CN=jdoe,OU=sales,O=org", add.getAttributeNS(null, "dest-dn"));
        assertEquals("A-7", XdsUtil.getAssociationValue(add));
        assertEquals("Doe", XdsUtil.getNodeText(XdsUtil.getFirstValue(add, "Surname")));
        // The recorded query is an entry-scope read of the converted DN, so the stylesheet's query
        // goes to the destination under its ldap name.
        Element query = XdsUtil.getFirstElementByTagNameNS((Document) queries.get(0), null, "query");
        assertEquals("entry", query.getAttributeNS(null, "scope"));
        assertEquals("CN=jdoe,OU=sales,O=org", query.getAttributeNS(null, "dest-dn"));
    }

    @Test
    public void queryErrorReachesTheCallerAfterTheRun() throws Exception {
        // A fatal status in the destination's answer does not stop the transform where the query
        // is made. applyRules throws it as a VRDException with code 9005, and the status text is
        // kept in the message.
        try {
            apply("<nds dtdversion='2.0'><output><status level='fatal'>no connection</status></output></nds>");
            fail();
        } catch (VRDException e) {
            assertEquals(9005, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().indexOf("no connection") >= 0);
        }
        // Exactly one query was sent before the error surfaced.
        assertEquals(1, queries.size());
    }
}
