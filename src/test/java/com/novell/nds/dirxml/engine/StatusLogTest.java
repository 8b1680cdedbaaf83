/*
 * Two tests of the engine's logging, both driven by the driver set's DirXML-LogEvents attribute.
 * The first lets warnings through, writes one through StatusLog while the persistent log is open,
 * and reads the newest DirXML-StatusLog value back as a record of four strings. The second lets
 * add values through and checks that the events built for an add keep Surname's value but leave
 * out the nspmPassword value. Each change to the attribute is followed by
 * resetDriverSetLogSettings, and logNoMore rewrites the attribute after every test so that the
 * next one starts from a known setting.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.ArrayList;

import novell.jclient.JCCIlistValue;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

public class StatusLogTest {

    private static final String SLASH = "00.\\+=*'";

    @After
    public void logNoMore() throws Exception {
        // Writes DirXML-LogEvents back with a zero event; the reset after it keeps the engine's
        // settings in step with what the directory now holds.
        Directory.get().modify(EngineVerbs.driverSetID(Directory.get()), new JCValue[] {
            new JCIntegerValue("DirXML-LogEvents", 6, 0, new JCTimestamp(), 0) }, SLASH, null);
        ConfigAbstraction.resetDriverSetLogSettings();
    }

    @Test
    public void warningIsWrittenToTheDriverSetStatusLogAndReadBack() throws Exception {
        Directory d = Directory.get();
        long set = EngineVerbs.driverSetID(d);
        // log warnings (event 39) only
        d.modify(set, new JCValue[] { new JCIntegerValue("DirXML-LogEvents", 5, 0, new JCTimestamp(), 39) },
            SLASH, null);
        // Without this reset, the engine would not be in step with the value just written.
        ConfigAbstraction.resetDriverSetLogSettings();
        // The log is opened before the warning and closed in finally, so it is closed even when
        // logWarning throws.
        PersistentLog.initialize();
        try {
            StatusLog.logWarning(8023, "Driver1", "bad value");
        } finally {
            PersistentLog.cleanup();
        }

        JCValue[] log = d.read(set, new String[] { "DirXML-StatusLog" }, SLASH);
        // The last value read is taken as the record just written.
        String[] record = ((JCCIlistValue) log[log.length - 1]).getStrings();
        assertEquals(4, record.length);
        // The second string must contain the localized level text for 2, and the third must be
        // warning 8023's message followed by CRLF.
        assertTrue(record[1], record[1].indexOf(NdsDtd.getLocalizedLevelString(2)) >= 0);
        assertEquals(Warnings.getMessage(8023, "Driver1", "bad value") + "\r\n", record[2]);
    }

    @Test
    public void sensitiveValuesOfAnAddAreLeftOutOfItsLogEvents() throws Exception {
        Directory d = Directory.get();
        // log the attribute values of adds (event 47) only
        d.modify(EngineVerbs.driverSetID(d), new JCValue[] {
            new JCIntegerValue("DirXML-LogEvents", 5, 0, new JCTimestamp(), 47) }, SLASH, null);
        ConfigAbstraction.resetDriverSetLogSettings();
        Element add = new XmlDocument("<add class-name='User' dest-dn='\\TREE\\system\\jdoe'>"
            + "<add-attr attr-name='Surname'><value>Doe</value></add-attr>"
            + "<add-attr attr-name='nspmPassword'><value>s3cret</value></add-attr></add>")
            .getDocumentNS().getDocumentElement();

        // as XmlInputProcessor logs an add
        ArrayList events = Events.getOperationEvents(8, add, 2);

        StringBuffer logged = new StringBuffer();
        for (int i = 0; i < events.size(); i++) {
            Events.LogEvent event = (Events.LogEvent) events.get(i);
            // Each event becomes its first text and its data, joined by '|', one line per event,
            // so a failing assertion shows everything that was logged.
            logged.append(event.getText1()).append('|').append(event.getData()).append('\n');
        }
        assertTrue(logged.toString(), logged.indexOf("Doe") >= 0 && logged.indexOf("s3cret") < 0);
    }
}
