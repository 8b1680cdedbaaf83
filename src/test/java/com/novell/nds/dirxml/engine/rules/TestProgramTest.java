/*
 * Runs the rule-test program (rules.Test.main) in-process on example files that sit beside this
 * class as resources, and checks its printed output. run swaps System.out and System.err for UTF-8
 * buffers and restores them in finally, so a throwing main cannot leave the streams redirected for
 * later tests. Afterwards the captured text is kept in out and err. resultOps parses out as an XDS
 * document and returns the operations under input. Most assertions pass err as their message, so a
 * failure shows the program's diagnostics.
 */
package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.XdsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The rule-test program (rules.Test) on the example files beside this class.
 */
public class TestProgramTest {

    /** Standard output and standard error of one run. */
    private String out;
    private String err;

    private void run(File testFile) throws Exception {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Both streams encode UTF-8 so that decoding the buffers with the same charset gives back
        // the text exactly.
        System.setOut(new PrintStream(outBytes, true, "UTF-8"));
        System.setErr(new PrintStream(errBytes, true, "UTF-8"));
        try {
            com.novell.nds.dirxml.engine.rules.Test.main(new String[] { testFile.getPath() });
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        out = outBytes.toString("UTF-8");
        err = errBytes.toString("UTF-8");
    }

    private static File example(String name) throws Exception {
        // The name resolves relative to this class's package. If the resource is missing,
        // getResource returns null and toURI throws.
        return new File(TestProgramTest.class.getResource(name).toURI());
    }

    /** The operations of the printed result. */
    private Element[] resultOps() {
        return XdsUtil.getChildElements(XdsUtil.getFirstChildElementByTagNameNS(
            new XmlDocument(out).getDocumentNS().getDocumentElement(), null, "input"));
    }

    private static String value(Element op, String attrName) {
        // A missing attribute gives null instead of throwing, which lets assertNull check that the
        // policy removed it.
        Element value = XdsUtil.getFirstValue(op, attrName);
        return value == null ? null : XdsUtil.getNodeText(value);
    }

    @Test
    public void appliesThePolicyExampleAndPrintsTheResult() throws Exception {
        run(example("policy-test.xml"));

        Element[] ops = resultOps();
        // The policy example must yield exactly two operations: the add and a following modify.
        assertEquals(err, 2, ops.length);
        Element add = ops[0];
        assertEquals("add", add.getNodeName());
        assertEquals("cn=john.doe,o=example", add.getAttributeNS(null, "dest-dn"));
        assertEquals("john.doe@example.com", value(add, "mail"));
        assertEquals("Doe", value(add, "sn"));
        // Surname appears only as the renamed sn, and Title has been stripped.
        assertNull(value(add, "Surname"));
        assertNull(value(add, "Title"));
        // the association of the instance in app-instance that the match query returned
        assertEquals("cn=john.doe,o=example", XdsUtil.getAssociationValue(add));
        assertTrue(err, err.indexOf("destQueryProcessor") >= 0);
        // an attribute of the joined account, read from the same instance, in a modify after the add
        assertEquals("modify", ops[1].getNodeName());
        assertEquals("SALES", value(ops[1], "ou"));
    }

    @Test
    public void appliesTheMappingExampleFromTheApplication() throws Exception {
        run(example("mapping-test.xml"));

        Element add = resultOps()[0];
        assertEquals(err, "User", add.getAttributeNS(null, "class-name"));
        assertEquals("Doe", value(add, "Surname"));
        assertEquals("John", value(add, "Given Name"));
        assertEquals("jdoe@example.com", value(add, "mail"));
    }

    @Test
    public void printsTheEngineErrorForAMistake() throws Exception {
        // A copy of the policy example with its Title-stripping action replaced by an unknown
        // element is written to a temp file, which is deleted when the JVM exits.
        String policy = new String(Files.readAllBytes(example("policy-test.xml").toPath()), "UTF-8");
        File bad = File.createTempFile("bad-policy", ".xml");
        bad.deleteOnExit();
        Files.write(bad.toPath(), policy.replace("<do-strip-op-attr name=\"Title\"/>", "<do-bogus/>")
            .getBytes("UTF-8"));

        run(bad);

        // On this error nothing reaches standard output. Standard error carries the VRDException
        // code -9124 and the offending element.
        assertEquals("", out);
        assertTrue(err, err.indexOf("VRDException: Code(-9124) ") >= 0);
        assertTrue(err, err.indexOf("<do-bogus>") >= 0);
    }
}
