/*
 * Exercises global configuration values from end to end. The tests parse definitions documents and
 * merge a driver's values over those of its driver set. They substitute ~name~ references in
 * string arrays and in DOM documents, and check that an undefined reference fails with the missing
 * name. They also check that malformed definitions are rejected and that engine controls survive a
 * round trip through toXml and constructFromDocument.
 */
package com.novell.nds.dirxml.engine.gcv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.driver.XmlDocument;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GCDefinitionsTest {

    private static Document parse(String xml) {
        return new XmlDocument(xml).getDocumentNS();
    }

    private static Document definitions(String defs) {
        return parse("<configuration-values><definitions>" + defs + "</definitions></configuration-values>");
    }

    /** The values of a driver merged over those of its driver set, as ConfigAbstraction.initGCVs does. */
    private static GCDefinitions driverOverSet() throws GCVException {
        GCDefinitions driver = GCDefinitions.construct(definitions(
            "<definition name=\"dept\" display-name=\"Department\" type=\"string\">"
            + "<description>d</description><value>sales</value></definition>"));
        GCDefinitions set = GCDefinitions.construct(definitions(
            "<definition name=\"dept\" type=\"string\"><value>hq</value></definition>"
            + "<definition name=\"base\" type=\"dn\"><value>o=org</value></definition>"));
        // After the merge the driver's own "dept" (value sales, display name Department) still
        // wins over the set's "hq". The set contributes only "base", which the driver lacks.
        driver.merge(set);
        // The tree name is appended after the merge, so ~dirxml.auto.treename~ resolves like any
        // defined value.
        GCStringValue tree = new GCStringValue("dirxml.auto.treename");
        tree.setValue("TREE");
        driver.appendValue(tree);
        return driver;
    }

    @Test
    public void substitutesDriverOverDriverSetInStringsAndDocuments() throws Exception {
        GCDefinitions gcvs = driverOverSet();
        assertEquals("Department", gcvs.getValue("dept").getDisplayName());

        // Each ~name~ pair is replaced in place in the array element. The trailing "~ x" names no
        // value and is left as written. apply returns true because at least one replacement was
        // made.
        String[] s = { "ou=~dept~,~base~ in ~dirxml.auto.treename~ ~ x" };
        assertTrue(gcvs.apply(s));
        assertEquals("ou=sales,o=org in TREE ~ x", s[0]);

        String[] plain = { "no reference ~ here" };
        // A lone tilde forms no reference, so nothing is replaced and apply returns false.
        assertFalse(gcvs.apply(plain));

        // References are replaced both in attribute values (the name attribute becomes
        // "sales-var") and in text nodes (token-text becomes "o=org").
        Document policy = parse("<policy><rule><do-set-local-variable name=\"~dept~-var\">"
            + "<arg-string><token-text>~base~</token-text></arg-string></do-set-local-variable></rule></policy>");
        assertTrue(gcvs.apply(policy));
        Element action = (Element) policy.getElementsByTagNameNS(null, "do-set-local-variable").item(0);
        assertEquals("sales-var", action.getAttributeNS(null, "name"));
        assertEquals("o=org", policy.getElementsByTagNameNS(null, "token-text").item(0).getFirstChild().getNodeValue());
    }

    @Test
    public void undefinedReferenceNamesTheValue() throws Exception {
        GCDefinitions gcvs = driverOverSet();
        try {
            // A reference to an undefined value throws instead of being left in place, and the
            // exception carries the bare name without tildes.
            gcvs.apply(parse("<policy><rule><token-text>~missing~</token-text></rule></policy>"));
            fail();
        } catch (GCValueNotFoundException e) {
            assertEquals("missing", e.getValueName());
        }
    }

    @Test
    public void invalidDefinitionsAreRejected() {
        // The cases are an integer below its range-lo, a boolean whose text is not a boolean, and
        // an unknown type. Each must make construct throw GCVException.
        String[] bad = {
            "<definition name=\"n\" type=\"integer\" range-lo=\"1\"><value>0</value></definition>",
            "<definition name=\"b\" type=\"boolean\"><value>maybe</value></definition>",
            "<definition name=\"t\" type=\"no-such-type\"><value/></definition>"
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                GCDefinitions.construct(definitions(bad[i]));
                // The failure message is the definition that was wrongly accepted.
                fail(bad[i]);
            } catch (GCVException e) {
                // expected
            }
        }
    }

    @Test
    public void engineControlsRoundTripThroughXml() throws Exception {
        EngineControls controls = new EngineControls();
        // The casts show that type code 2 yields a GCIntegerValue and type code 1 a
        // GCBooleanValue.
        GCIntegerValue retry = (GCIntegerValue) GCValue.construct("dirxml.engine.retry-interval", "Retry", 2);
        retry.setRangeLo(1);
        retry.setValue("30");
        controls.appendValue(retry);
        GCValue mode = GCValue.construct("dirxml.engine.xslt-bc-mode", "Mode", 1);
        mode.setValue("true");
        controls.appendValue(mode);

        // The controls are serialized and parsed back. The range-lo of 1 survives the trip, and
        // the range-hi that was never set reads back as Integer.MAX_VALUE.
        EngineControls read = EngineControls.constructFromDocument(controls.toXml());
        GCIntegerValue retryRead = (GCIntegerValue) read.getValue("dirxml.engine.retry-interval");
        assertEquals(30, retryRead.getIntegerValue());
        assertEquals(1, retryRead.getRangeLo());
        assertEquals(Integer.MAX_VALUE, retryRead.getRangeHi());
        assertTrue(((GCBooleanValue) read.getValue("dirxml.engine.xslt-bc-mode")).getBooleanValue());
    }
}
