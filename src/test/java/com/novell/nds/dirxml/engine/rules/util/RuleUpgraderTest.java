/*
 * Upgrades older create and placement rule documents into a policy with RuleUpgrader and runs that
 * policy through DirXMLScriptProcessor. The tests therefore check what the policy does to real
 * input rather than the XML it is made of. upgradeAndApply first checks that the upgraded root is
 * a policy element. It then builds a static context that uses SLASH for both source and
 * destination and applies the policy with an empty dynamic context. Results are read from the
 * input element of the returned document.
 */
package com.novell.nds.dirxml.engine.rules.util;

import static org.junit.Assert.assertEquals;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.TraceImpl;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;
import com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor;
import com.novell.nds.dirxml.engine.rules.RuleDynamicContext;
import com.novell.nds.dirxml.engine.rules.RuleStaticContext;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RuleUpgraderTest {

    private static final char[] SLASH = "00.\\+=*'".toCharArray();

    private static Document parse(String xml) {
        return new XmlDocument(xml).getDocumentNS();
    }

    /** Upgrades the rules and runs the policy they give on the input document. */
    private static Document upgradeAndApply(String rules, String input) throws Exception {
        // Every attribute name gets the same syntax value, so the upgraded policy does not depend
        // on any schema.
        SyntaxProvider syntaxes = new SyntaxProvider() {
            public int getSyntax(String attrName) {
                return 3;
            }
        };

        Document policy = new RuleUpgrader(syntaxes).upgradeRules(parse(rules));

        assertEquals("policy", policy.getDocumentElement().getNodeName());
        // Trace registration and tracer creation are repeated on every call, and the tracer stays
        // local to it.
        Trace.registerImpl(TraceImpl.class, 10.0);
        EngineTrace tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setLevel(0);
        // SLASH is used for both source and destination delimiters, so DNs go in and come out in
        // the same slash form that the assertions use.
        RuleStaticContext sc = new RuleStaticContext("\\TREE\\org\\driverset\\driver", SLASH, SLASH,
            true, null, tracer, new GCDefinitions(), null);
        // The dynamic context holds no query processors, so the policy works on the input document
        // alone.
        return new DirXMLScriptProcessor(policy.getDocumentElement(), sc)
            .applyRules(parse(input), new RuleDynamicContext(null, null, null, null, null));
    }

    @Test
    public void createRulesBecomeAPolicyThatAppliesThem() throws Exception {
        // Worked trace: jdoe lies under the match-path prefix and has Surname, so it gets the
        // template-dn and Title is filled in with Staff. nobody lacks the required Surname and is
        // dropped. \OTHER\x is outside the prefix and passes untouched.
        Document result = upgradeAndApply("<create-rules>"
            + "<create-rule class-name='User' description='users'>"
            + " <match-path prefix='\\TREE\\org'/>"
            + " <required-attr attr-name='Surname'/>"
            + " <required-attr attr-name='Title'><value>Staff</value></required-attr>"
            + " <template template-dn='\\TREE\\org\\templates\\user'/>"
            + "</create-rule></create-rules>",
            "<nds dtdversion='2.0'><input>"
            + "<add class-name='User' src-dn='\\TREE\\org\\jdoe'>"
            + "<add-attr attr-name='Surname'><value>Doe</value></add-attr></add>"
            + "<add class-name='User' src-dn='\\TREE\\org\\nobody'/>"
            + "<add class-name='User' src-dn='\\OTHER\\x'/></input></nds>");

        Element[] adds = XdsUtil.getChildElements(XdsUtil.getFirstChildElementByTagNameNS(
            result.getDocumentElement(), null, "input"));
        // Three adds went in and two come out, in their original order.
        assertEquals(2, adds.length);
        assertEquals("\\TREE\\org\\templates\\user", adds[0].getAttributeNS(null, "template-dn"));
        assertEquals("Staff", XdsUtil.getNodeText(XdsUtil.getFirstValue(adds[0], "Title")));
        assertEquals("\\OTHER\\x", adds[1].getAttributeNS(null, "src-dn"));
        // The add outside the prefix gets no template-dn, so the attribute reads as empty.
        assertEquals("", adds[1].getAttributeNS(null, "template-dn"));
    }

    @Test
    public void placementLaidOutOnLinesGivesAPlainDN() throws Exception {
        Document result = upgradeAndApply("<placement-rules><placement-rule>"
            + "<match-class class-name='User'/>"
            + "<placement>\n    \\TREE\\org\\users\\<copy-name/>\n  </placement>"
            + "</placement-rule></placement-rules>",
            "<nds dtdversion='2.0'><input>"
            + "<add class-name='User' src-dn='\\TREE\\org\\jdoe'/></input></nds>");

        Element add = XdsUtil.getFirstChildElement(XdsUtil.getFirstChildElementByTagNameNS(
            result.getDocumentElement(), null, "input"));
        assertEquals("\\TREE\\org\\users\\jdoe", add.getAttributeNS(null, "dest-dn"));
    }
}
