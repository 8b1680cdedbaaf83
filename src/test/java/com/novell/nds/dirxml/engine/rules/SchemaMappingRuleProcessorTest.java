/*
 * Checks SchemaMappingRuleProcessor, which renames classes and attributes from directory names to
 * application names according to an attr-name-map. Attribute renaming takes the operation's
 * directory class into account, and a map entry without both names is rejected when the processor
 * is built. The tracer is set up once for the class because the processor needs one.
 */
package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.TraceImpl;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaMappingRuleProcessorTest {

    private static final char[] SLASH = "00.\\+=*'".toCharArray();

    /**
     * User maps to inetOrgPerson. Surname maps to sn only for class User, and Given Name maps to
     * givenName for any class.
     */
    private static final String MAP = "<attr-name-map>"
        + "<class-name><nds-name>User</nds-name><app-name>inetOrgPerson</app-name></class-name>"
        + "<attr-name class-name='User'><nds-name>Surname</nds-name><app-name>sn</app-name></attr-name>"
        + "<attr-name><nds-name>Given Name</nds-name><app-name>givenName</app-name></attr-name>"
        + "</attr-name-map>";

    private static EngineTrace tracer;

    @BeforeClass
    public static void registerTrace() {
        Trace.registerImpl(TraceImpl.class, 10.0);
        tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setTraceFile("stderr");
        tracer.setLevel(0);
    }

    private static RuleProcessor mapping(String map) throws VRDException {
        // Both the source and destination delimiter sets are the same slash set.
        return new SchemaMappingRuleProcessor(new XmlDocument(map).getDocumentNS().getDocumentElement(),
            new RuleStaticContext("\\TREE\\driver", SLASH, SLASH, true, null, tracer, new GCDefinitions(), null));
    }

    @Test
    public void classAttributesMapBeforeTheClassFromTheDirectory() throws Exception {
        Document doc = new XmlDocument("<nds dtdversion='2.0'><input>"
            + "<add class-name='User'><add-attr attr-name='surname'/><add-attr attr-name='Given Name'/></add>"
            + "<modify class-name='Group'><modify-attr attr-name='Surname'/><modify-attr attr-name='Given Name'/></modify>"
            + "</input></nds>").getDocumentNS();

        Element[] ops = XdsUtil.getChildElements(XdsUtil.getFirstChildElementByTagNameNS(
            mapping(MAP).applyRules(doc, null).getDocumentElement(), null, "input"));

        assertEquals("inetOrgPerson", ops[0].getAttributeNS(null, "class-name"));
        Element[] attrs = XdsUtil.getChildElements(ops[0]);
        // The lower-case "surname" still maps to sn, so matching ignores case. The User-specific
        // entry is found even though the add's class is now inetOrgPerson, which shows attributes
        // are mapped by the directory class name.
        assertEquals("sn", attrs[0].getAttributeNS(null, "attr-name"));
        assertEquals("givenName", attrs[1].getAttributeNS(null, "attr-name"));
        // the class-specific name is not used for another class; the general one is
        assertEquals("Group", ops[1].getAttributeNS(null, "class-name"));
        attrs = XdsUtil.getChildElements(ops[1]);
        assertEquals("Surname", attrs[0].getAttributeNS(null, "attr-name"));
        assertEquals("givenName", attrs[1].getAttributeNS(null, "attr-name"));
    }

    @Test
    public void entryWithoutBothNamesIsRejected() throws Exception {
        try {
            // The entry gives an nds-name but no app-name, so building the processor must throw
            // VRDException with code 9025.
            mapping("<attr-name-map><attr-name><nds-name>Surname</nds-name></attr-name></attr-name-map>");
            fail();
        } catch (VRDException e) {
            assertEquals(9025, e.getErrorCode());
        }
    }
}
