/*
 * Checks DN conversion between named formats in two ways: directly through
 * DNConverterImpl.convert, and through the token-parse-dn policy token inside a DirXML Script run.
 * The script run uses a static context built with the source-side delimiters and the ldap
 * delimiters, a tracer at level 0, and an empty set of configuration values.
 */
package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertEquals;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.TraceImpl;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DN conversions between the formats, as policies make them without a local directory.
 */
public class DNConverterImplTest {

    @Test
    public void convertsBetweenFormats() {
        // qualified-slash to ldap reverses the order and drops the tree. qualified-dot to
        // qualified-slash drops the tree and the trailing dot. slash to dot escapes the dot inside
        // "a.b" as "\." because the dot is the separator in dot format.
        String[][] cases = {
            // dn, from, to, result
            {"\\TREE\\O=org\\OU=users\\CN=jdoe", "qualified-slash", "ldap", "CN=jdoe,OU=users,O=org"},
            {"CN=jdoe.OU=users.O=org.TREE.", "qualified-dot", "qualified-slash", "O=org\\OU=users\\CN=jdoe"},
            {"\\TREE\\org\\a.b", "slash", "dot", "a\\.b.org"},
            // an unknown format leaves the DN as it is
            {"\\TREE\\org", "slash", "x500", "\\TREE\\org"},
        };
        DNConverterImpl converter = new DNConverterImpl();
        for (int i = 0; i < cases.length; i++) {
            // The failure message names the input DN and the target format, so the failing case
            // can be identified.
            assertEquals(cases[i][0] + " " + cases[i][2], cases[i][3],
                converter.convert(cases[i][0], cases[i][1], cases[i][2]));
        }
    }

    @Test
    public void parseDnTokenTakesAFragmentInTheGivenFormats() throws Exception {
        // The script processor needs a tracer, so tracing is registered and sent to stderr, with
        // DS trace disabled.
        Trace.registerImpl(TraceImpl.class, 10.0);
        EngineTrace tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setTraceFile("stderr");
        tracer.setLevel(0);
        char[] slash = "00.\\+=*'".toCharArray();
        // Source DNs are split with the slash char array, and the destination side uses the
        // delimiters that getDelims returns for "ldap".
        RuleStaticContext sc = new RuleStaticContext("\\TREE\\driver", slash,
            DNConverterImpl.getDelims("ldap", new boolean[1]), true, null, tracer, new GCDefinitions(), null);
        // The first token-parse-dn, with start 1, drops the tree: \TREE\org\sales\jdoe becomes
        // jdoe,sales,org in ldap form. The second, with start 0 and length -2, yields TREE, org
        // and sales without jdoe, written in qualified-dot form as "sales.org.TREE.".
        String policy = "<policy><rule><conditions/><actions>"
            + "<do-set-op-dest-dn><arg-dn><token-parse-dn src-dn-format='src-dn' dest-dn-format='dest-dn' start='1'>"
            + " <token-src-dn/></token-parse-dn></arg-dn></do-set-op-dest-dn>"
            + "<do-set-xml-attr expression='.' name='parent'><arg-string><token-parse-dn src-dn-format='slash'"
            + " dest-dn-format='qualified-dot' start='0' length='-2'><token-src-dn/></token-parse-dn>"
            + "</arg-string></do-set-xml-attr>"
            + "</actions></rule></policy>";
        Document input = new XmlDocument("<nds dtdversion='2.0'><input>"
            + "<add class-name='User' src-dn='\\TREE\\org\\sales\\jdoe'/></input></nds>").getDocumentNS();

        // The dynamic context is all null because these tokens convert only the operation's own
        // src-dn and never query a directory.
        Document result = new DirXMLScriptProcessor(new XmlDocument(policy).getDocumentNS().getDocumentElement(), sc)
            .applyRules(input, new RuleDynamicContext(null, null, null, null, null));

        Element add = XdsUtil.getFirstChildElement(
            XdsUtil.getFirstChildElementByTagNameNS(result.getDocumentElement(), null, "input"));
        assertEquals("jdoe,sales,org", add.getAttributeNS(null, "dest-dn"));
        assertEquals("sales.org.TREE.", add.getAttributeNS(null, "parent"));
    }
}
