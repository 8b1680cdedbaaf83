/*
 * Runs DirXML Script policies through DirXMLScriptProcessor against an input document and checks
 * the result. It covers condition operators and modes, where added attribute values are placed,
 * direct commands, building an association, and the error codes for faulty policies. apply builds
 * a static context with one global variable, dept, and fakes the destination: queries are answered
 * with an empty output, and each command document is recorded in commands. It then returns the
 * input element of the result.
 */
package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.TraceImpl;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsCommandProcessor;
import com.novell.nds.dirxml.engine.XdsQueryProcessor;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;
import com.novell.nds.dirxml.engine.gcv.GCStringValue;
import com.novell.xml.dom.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DirXMLScriptProcessorTest {

    private static final char[] SLASH = "00.\\+=*'".toCharArray();

    /**
     * Shared by every test. registerTrace sets it up once, at level 0, writing to stderr, with DS
     * trace turned off.
     */
    private static EngineTrace tracer;

    /** Commands sent to the destination. */
    private final List commands = new ArrayList();

    @BeforeClass
    public static void registerTrace() {
        // The implementation class is registered before the EngineTrace is created.
        Trace.registerImpl(TraceImpl.class, 10.0);
        tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setTraceFile("stderr");
        tracer.setLevel(0);
    }

    /** Applies a policy from the directory to an ldap application and returns the input element. */
    private Element apply(String policy, String input) throws Exception {
        GCDefinitions gcvs = new GCDefinitions();
        GCStringValue dept = new GCStringValue("dept");
        dept.setValue("sales");
        gcvs.appendValue(dept);
        // The destination delimiters come from the ldap format. The only global variable is dept,
        // set to sales.
        RuleStaticContext sc = new RuleStaticContext("\\TREE\\org\\driverset\\driver", SLASH,
            DNConverterImpl.getDelims("ldap", new boolean[1]), true, null, tracer, gcvs, null);

        XdsQueryProcessor destQuery = new XdsQueryProcessor() {
            public Document query(Document query) {
                // Every destination query gets an empty output, so no lookup finds an object.
                return NdsDtd.createDoc("output").getOwnerDocument();
            }
        };
        XdsCommandProcessor destCommands = new XdsCommandProcessor() {
            public Document execute(Document cmd) {
                commands.add(cmd);
                // Each direct command is recorded and answered with a status document of level 0.
                return NdsDtd.createStatusDocument(0, null, "");
            }
        };
        RuleDynamicContext dc = new RuleDynamicContext(null, destQuery, null, destCommands, null);

        Document policyDoc = parse(policy);
        // The processor is built from the policy element, and faults in the policy already surface
        // here, as the last test shows.
        RuleProcessor processor = new DirXMLScriptProcessor(policyDoc.getDocumentElement(), sc);
        // x is declared above the operations, as the engine's documents may declare prefixes
        Document result = processor.applyRules(parse("<nds dtdversion=\"2.0\" xmlns:x=\"urn:x\"><input>" + input
            + "</input></nds>"), dc);
        // The children of the returned input element are the operations as they stand after the
        // policy.
        return XdsUtil.getFirstChildElementByTagNameNS(result.getDocumentElement(), null, "input");
    }

    private static Document parse(String xml) {
        return new XmlDocument(xml).getDocumentNS();
    }

    private static String value(Element op, String attrName) {
        Element value = XdsUtil.getFirstValue(op, attrName);
        // Gives null when the operation has no value for that attribute.
        return value == null ? null : XdsUtil.getNodeText(value);
    }

    @Test
    public void conditionOperatorsAndModes() throws Exception {
        // Each case becomes one rule whose action sets attribute c<i> on the operation when its
        // condition holds, and the second column says whether it should fire for the modify below.
        // Smith matches smith unless mode='case' is given, and 042 equals 42 in numeric mode. The
        // source DN is in the container \TREE\org\sales but only in the subtree of \TREE\org.
        // sales equals Sales. Class User equals user, so not-equal fails and the whole and fails.
        // In the or, add does not match modify, but the xpath finds the Age modify-attr.
        String[][] cases = {
            {"<and><if-op-attr name='Surname' op='available'/></and>", "true"},
            {"<and><if-op-attr name='Title' op='not-available'/></and>", "true"},
            {"<and><if-op-attr name='Surname' op='changing-from'>smith</if-op-attr></and>", "true"},
            {"<and><if-op-attr name='Surname' op='changing-from' mode='case'>smith</if-op-attr></and>", "false"},
            {"<and><if-op-attr name='Surname' op='changing-to' mode='regex'>d.e</if-op-attr></and>", "true"},
            {"<and><if-op-attr name='Age' op='equal' mode='numeric'>42</if-op-attr></and>", "true"},
            {"<and><if-src-dn op='in-container'>\\TREE\\org\\sales</if-src-dn></and>", "true"},
            {"<and><if-src-dn op='in-container'>\\TREE\\org</if-src-dn></and>", "false"},
            {"<and><if-src-dn op='in-subtree'>\\TREE\\org</if-src-dn></and>", "true"},
            {"<and><if-global-variable name='dept' op='equal'>Sales</if-global-variable></and>", "true"},
            {"<and><if-association op='associated'/><if-class-name op='not-equal'>user</if-class-name></and>", "false"},
            {"<or><if-operation op='equal'>add</if-operation><if-xpath op='true'>modify-attr[@attr-name='Age']</if-xpath></or>", "true"},
        };
        StringBuffer policy = new StringBuffer("<policy>");
        for (int i = 0; i < cases.length; i++) {
            policy.append("<rule><conditions>").append(cases[i][0]).append("</conditions><actions>")
                .append("<do-set-xml-attr expression='.' name='c").append(i)
                .append("'><arg-string><token-text>true</token-text></arg-string></do-set-xml-attr>")
                .append("</actions></rule>");
        }
        policy.append("</policy>");
        String input =
            "<modify class-name='User' src-dn='\\TREE\\org\\sales\\jdoe'><association>A1</association>"
            + "<modify-attr attr-name='Surname'><remove-value><value>Smith</value></remove-value>"
            + "<add-value><value>Doe</value></add-value></modify-attr>"
            + "<modify-attr attr-name='Age'><add-value><value>042</value></add-value></modify-attr></modify>";

        Element modify = XdsUtil.getFirstChildElement(apply(policy.toString(), input));

        for (int i = 0; i < cases.length; i++) {
            // The attribute is present only when its rule fired; an absent attribute reads as an
            // empty string.
            String result = modify.getAttributeNS(null, "c" + i).length() != 0 ? "true" : "false";
            assertEquals(cases[i][0], cases[i][1], result);
        }
    }

    @Test
    public void addedValuesGoBeforeAfterIntoOrDirect() throws Exception {
        // auto comes first: it joins the last matching operation, the current one until others are added
        String policy =
            "<policy><rule><conditions><and><if-operation op='equal'>modify</if-operation></and></conditions>"
            + "<actions>"
            + "<do-add-dest-attr-value name='c'><arg-value><token-text>4</token-text></arg-value></do-add-dest-attr-value>"
            + "<do-add-dest-attr-value name='b' when='before'><arg-value><token-text>1</token-text></arg-value></do-add-dest-attr-value>"
            + "<do-add-dest-attr-value name='a' when='after'><arg-value><token-text>2</token-text></arg-value></do-add-dest-attr-value>"
            + "<do-add-dest-attr-value name='d' direct='true'><arg-value><token-text>3</token-text></arg-value></do-add-dest-attr-value>"
            + "</actions></rule></policy>";
        String input = "<modify class-name='User' src-dn='\\TREE\\org\\jdoe'><association>A1</association>"
            + "<modify-attr attr-name='Surname'><add-value><value>Doe</value></add-value></modify-attr></modify>";

        Element[] ops = XdsUtil.getChildElements(apply(policy, input));

        // There are three operations: one placed before the current one for the before-value, the
        // current modify holding c and Surname, and one placed after it for the after-value. The
        // direct value is not in the output; it went straight to the command processor.
        assertEquals(3, ops.length);
        assertEquals("1", value(ops[0], "b"));
        // The before operation carries the current operation's association, A1, so it targets the
        // same object.
        assertEquals("A1", XdsUtil.getAssociationValue(ops[0]));
        assertEquals("4", value(ops[1], "c"));
        assertEquals("Doe", value(ops[1], "Surname"));
        assertEquals("2", value(ops[2], "a"));
        assertEquals(1, commands.size());
        Element direct = XdsUtil.getFirstChildElement(XdsUtil.getFirstChildElementByTagNameNS(
            ((Document) commands.get(0)).getDocumentElement(), null, "input"));
        assertEquals("3", value(direct, "d"));
        // The direct marker is removed from the command before it is sent.
        assertEquals("", direct.getAttributeNS(null, "direct"));
    }

    @Test
    public void directCommandKeepsThePrefixesDeclaredAboveIt() throws Exception {
        String policy = "<policy xmlns:x='urn:x'><rule><conditions/><actions>"
            + "<do-add-dest-object class-name='User' direct='true'><arg-dn><token-text>\\TREE\\org\\ann</token-text>"
            + "</arg-dn></do-add-dest-object>"
            + "<do-append-xml-element name='x:data' expression='../add[@direct]'/>"
            + "</actions></rule></policy>";
        String input = "<add class-name='User' src-dn='\\TREE\\org\\jdoe'/>";

        // The add is sent directly, and the x:data element appended by the second action ends up
        // inside that recorded add, as the first child of its input.
        apply(policy, input);

        // read as the XDS library reads a name: by the declarations in scope
        Element data = XdsUtil.getFirstChildElement(XdsUtil.getFirstChildElement(XdsUtil.getFirstChildElementByTagNameNS(
            ((Document) commands.get(0)).getDocumentElement(), null, "input")));
        // The name is resolved through the declarations in scope in the sent document. It gives
        // urn:x only if the prefix declaration travels with the command.
        assertEquals("urn:x", DOMUtil.getNamespaceName(data).getString());
    }

    @Test
    public void newAssociationIsBuiltFromTheOldOne() throws Exception {
        // token-association gives the current association, A1, and the text -2 is appended after
        // it, so the result is A1-2.
        String policy = "<policy><rule><conditions/><actions><do-set-op-association><arg-association>"
            + "<token-association/><token-text>-2</token-text></arg-association></do-set-op-association>"
            + "</actions></rule></policy>";
        String input = "<modify class-name='User' src-dn='\\TREE\\org\\jdoe'><association>A1</association>"
            + "<modify-attr attr-name='Surname'><add-value><value>Doe</value></add-value></modify-attr></modify>";

        Element modify = XdsUtil.getFirstChildElement(apply(policy, input));

        assertEquals("A1-2", XdsUtil.getAssociationValue(modify));
    }

    @Test
    public void policyMistakesGiveTheirErrorCodes() throws Exception {
        // Each case is a single action that must fail while the processor is being built, with the
        // listed error code. The codes are compared as integers.
        String[][] cases = {
            {"<do-set-op-dest-dn/>", "9127"},
            {"<do-set-op-dest-dn><arg-string/></do-set-op-dest-dn>", "9124"},
            {"<do-strip-op-attr nam='x'/>", "9122"},
            {"<do-set-local-variable name='x'><arg-bogus/></do-set-local-variable>", "9124"},
            {"<do-set-local-variable name='x'><arg-string>text</arg-string></do-set-local-variable>", "9141"},
            {"<do-add-dest-attr-value name='x'><arg-value type='structured'><token-text>a</token-text>"
                + "</arg-value></do-add-dest-attr-value>", "9124"},
            {"<do-add-dest-attr-value name='x'><arg-value type='float'/></do-add-dest-attr-value>", "9128"},
            {"<do-find-matching-object><arg-match-attr name='a'><arg-value/><arg-value/></arg-match-attr>"
                + "</do-find-matching-object>", "9126"},
        };
        for (int i = 0; i < cases.length; i++) {
            String policy = "<policy><rule><conditions/><actions>" + cases[i][0] + "</actions></rule></policy>";
            try {
                // Nothing is applied, since the failure comes from the constructor, so this
                // context has no global variables and uses SLASH for both delimiter sets.
                new DirXMLScriptProcessor(parse(policy).getDocumentElement(), new RuleStaticContext(
                    "\\TREE\\driver", SLASH, SLASH, true, null, tracer, new GCDefinitions(), null));
                fail(cases[i][0]);
            } catch (VRDException e) {
                assertEquals(cases[i][0], Integer.parseInt(cases[i][1]), e.getErrorCode());
            }
        }
    }
}
