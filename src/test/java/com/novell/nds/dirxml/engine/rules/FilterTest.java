/*
 * Checks Filter's class and attribute lookups and its two passes over a subscriber document.
 * FILTER gives User attributes every subscriber setting (sync, notify, reset and ignore) and
 * ignores Group entirely. filterDocument runs first, and filterNotifyAttrs then works on the
 * document that pass left. Along the way the reset attributes are collected as ResetItems. The
 * modify helper builds the input operations, and describe reduces the result to a comparable
 * string.
 */
package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.XdsUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilterTest {

    /**
     * The publisher channel ignores everything, so only subscriber settings decide what survives
     * the passes.
     */
    private static final String FILTER = "<filter>"
        + "<filter-class class-name='User' subscriber='sync' publisher='ignore'>"
        + " <filter-attr attr-name='Surname' subscriber='sync' publisher='ignore'/>"
        + " <filter-attr attr-name='Telephone Number' subscriber='notify' publisher='ignore'/>"
        + " <filter-attr attr-name='Title' subscriber='reset' publisher='ignore'/>"
        + " <filter-attr attr-name='Description' subscriber='ignore' publisher='ignore'/>"
        + "</filter-class>"
        + "<filter-class class-name='Group' subscriber='ignore' publisher='ignore'/>"
        + "</filter>";

    /**
     * The association is used both as the last DN component and as the association text. Every
     * operation carries src-entry-id 7. Names are split on commas, so a name may contain spaces
     * but not commas.
     */
    private static String modify(String assoc, String attrs) {
        StringBuffer op = new StringBuffer("<modify class-name='User' src-dn='\\TREE\\org\\").append(assoc)
            .append("' src-entry-id='7'><association>").append(assoc).append("</association>");
        String[] names = attrs.split(",");
        for (int i = 0; i < names.length; i++) {
            op.append("<modify-attr attr-name='").append(names[i]).append("'><add-value><value>x</value>")
                .append("</add-value></modify-attr>");
        }
        return op.append("</modify>").toString();
    }

    /** "op:assoc:attr attr;..." for the operations of the input. */
    private static String describe(Document doc) {
        StringBuffer s = new StringBuffer();
        Element[] ops = XdsUtil.getChildElements(
            XdsUtil.getFirstChildElementByTagNameNS(doc.getDocumentElement(), null, "input"));
        for (int i = 0; i < ops.length; i++) {
            s.append(ops[i].getNodeName()).append(':').append(XdsUtil.getAssociationValue(ops[i])).append(':');
            Element[] attrs = XdsUtil.getElementsByTagNameWithAttrNS(ops[i], "*", "*", null, "attr-name");
            for (int j = 0; j < attrs.length; j++) {
                s.append(j == 0 ? "" : " ").append(attrs[j].getAttributeNS(null, "attr-name"));
            }
            s.append(';');
        }
        return s.toString();
    }

    @Test
    public void subscriberEventPassesSyncNotifyAndResetThenLosesNotifyAndReset() throws Exception {
        EngineTrace tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setTraceFile("stderr");
        tracer.setLevel(0);
        Filter filter = new Filter(new XmlDocument(FILTER).getDocumentNS(), tracer);
        Document doc = new XmlDocument("<nds dtdversion='2.0'><input>"
            + modify("A1", "Surname,Telephone Number,Title,Description")
            + modify("A2", "Description")
            + modify("A3", "telephone number")
            + "<add class-name='Group' src-dn='\\TREE\\org\\g'/>"
            + "<delete class-name='user' src-dn='\\TREE\\org\\A4'><association>A4</association></delete>"
            + "</input></nds>").getDocumentNS();

        // Class and attribute names match regardless of case: "user" and "TELEPHONE NUMBER" find
        // the notify setting.
        assertEquals(Filter.SYNC_NOTIFY, filter.checkAttrFilter("user", "TELEPHONE NUMBER", Filter.SUB));
        assertEquals(Filter.SYNC_IGNORE, filter.checkAttrFilter("User", "Surname", Filter.PUB));
        assertEquals(Filter.SYNC_IGNORE, filter.checkClassFilter("Group", Filter.SUB));

        // as the subscriber filters an event: attributes up to notify pass
        filter.filterDocument(doc, Filter.SUB, Filter.SYNC_NOTIFY, false);
        assertEquals("modify:A1:Surname Telephone Number Title;modify:A3:telephone number;delete:A4:;",
            describe(doc));

        // as the transformer strips them before the application: reset attributes become reset items
        List resetItems = new ArrayList();
        // Notify and reset attributes are removed. A1 keeps only Surname, and A3 loses its only
        // attribute and is dropped. Only reset attributes produce a ResetItem, so A1's Title
        // yields one item and A3's notify attribute yields none.
        filter.filterNotifyAttrs(doc, Filter.SUB, resetItems);
        assertEquals("modify:A1:Surname;delete:A4:;", describe(doc));
        assertEquals(1, resetItems.size());
        Filter.ResetItem reset = (Filter.ResetItem) resetItems.get(0);
        assertEquals("A1", reset.getAssociation());
        assertEquals("modify", reset.getOpName());
        assertArrayEquals(new String[] {"Title"}, reset.getAttrNames());
        // The entry id comes from the operation's src-entry-id, 7.
        assertEquals(7, reset.getEntry().getEntryID());
    }
}
