/*
 * Creates driver entries in the stub directory and checks how ConfigAbstraction reads them. Named
 * passwords and password-ref configuration values are resolved, but the password is kept out of
 * the trace. Trace level and file set later on the driver set reach a running driver's tracer, and
 * the XSL trace writes to the same file. A driver that traces to stdout leaves System.out usable
 * after it shuts down. Each test makes its own driver under the driver set, with a Subscriber
 * child, before constructing ConfigAbstraction.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import novell.jclient.JCCIstringValue;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;
import novell.jclient.stub.HostNatives;

import org.junit.Test;
import org.w3c.dom.Element;

public class ConfigAbstractionTest {

    private static final String SLASH = "00.\\+=*'";

    @Test
    public void namedPasswordAndPasswordRefAreResolvedAndNotTraced() throws Exception {
        NDSURLConnection.enableURLHandlers();
        Directory d = Directory.get();
        long driver = d.newEntry(EngineVerbs.driverSetID(d), "CN", "PasswordDriver", "DirXML-Driver").id;
        d.newEntry(driver, "CN", "Subscriber", "DirXML-Subscriber");
        File file = File.createTempFile("trace", ".log");
        file.deleteOnExit();
        // The named password is stored as a pair of octet strings: its name, and its value
        // encrypted by HostNatives. getNamedPassword later turns this pair back into s3cret. Trace
        // level 3 together with a trace file makes the later trace call write to that file.
        d.modify(driver, new JCValue[] {
            new JCOctetstringValue("GUID", 5, 0, new JCTimestamp(),
                new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xEF, (byte) 0xBE, 0, 0, 0, 0, 0, 0, 0, 0 }),
            new JCIntegerValue("DirXML-TraceLevel", 5, 0, new JCTimestamp(), 3),
            new JCCIstringValue("DirXML-TraceFile", 5, 0, new JCTimestamp(), file.getPath()),
            new JCOctetlistValue("DirXML-NamedPasswords", 5, 0, new JCTimestamp(), new byte[][] {
                "smtp".getBytes("UTF-8"), HostNatives.encryptNamedPassword("s3cret") }) },
            "00.\\+=*'", null);
        // The password-ref definition holds the name smtp, not the password itself. getInitParams
        // replaces that name with the resolved named password, as the assertion on pwd shows.
        d.putStream(driver, "DirXML-ShimConfigInfo", ("<driver-config><driver-options><configuration-values>"
            + "<definitions><definition name='pwd' display-name='Password' type='password-ref'>"
            + "<value>smtp</value></definition></definitions></configuration-values></driver-options>"
            + "</driver-config>").getBytes("UTF-8"));

        ConfigAbstraction config = new ConfigAbstraction(driver);

        // the value of dirxml.auto.driverguid
        assertEquals("{00000000-0000-BEEF-0000-000000000000}", config.getDriverGUID());
        // The GUID assertion above shows bytes 6 and 7 (EF, BE) written in reverse order, as BEEF,
        // in the third group.
        assertEquals("s3cret", config.getNamedPassword("smtp"));
        Element options = XdsUtil.getFirstElementByTagNameNS(config.getInitParams("driver-options", null), null,
            "driver-options");
        assertEquals("s3cret", XdsUtil.getNodeText(XdsUtil.getFirstChildElementByTagNameNS(options, null, "pwd")));
        // traced as a channel traces its init parameters
        config.getTracer().trace(new XmlDocument(options.getOwnerDocument()));
        // The trace must show the pwd element but not its value, so the resolved password is
        // masked whenever the parameters are traced.
        assertTrue(trace(file), trace(file).contains("<pwd") && !trace(file).contains("s3cret"));
        try {
            config.getNamedPassword("ldap");
            fail("resolved");
        } catch (VRDException e) {
            // Asking for a name that has no stored named password fails with error code 9153.
            assertEquals(9153, e.getErrorCode());
        }
    }

    /** Trace level and file set on the driver set while the driver runs; the XSL trace shares the file. */
    @Test
    public void traceSettingsChangedLaterTakeEffectAndKeepTheFile() throws Exception {
        Directory d = Directory.get();
        long set = EngineVerbs.driverSetID(d);
        long driver = d.newEntry(set, "CN", "TraceDriver", "DirXML-Driver").id;
        d.newEntry(driver, "CN", "Subscriber", "DirXML-Subscriber");
        d.modify(driver, new JCValue[] { new JCOctetstringValue("GUID", 5, 0, new JCTimestamp(), new byte[16]) },
            SLASH, null);
        File file = File.createTempFile("trace", ".log");
        file.deleteOnExit();
        PrintStream out = System.out;
        // The event monitor and the XSL trace are set up before the driver's ConfigAbstraction.
        // The finally block tears them down in the reverse order.
        DriverEventMonitor.initialize();
        ConfigAbstraction.initializeXSLTrace();
        ConfigAbstraction config = new ConfigAbstraction(driver);
        try {
            // The change is made on the driver set, not on the driver. The loop keeps tracing
            // until the line shows up in the file, since the new settings reach the tracer only
            // after a delay; it allows up to 100 tries of 50 ms.
            d.modify(set, new JCValue[] { new JCIntegerValue("DirXML-DriverTraceLevel", 5, 0, new JCTimestamp(), 1),
                new JCCIstringValue("DirXML-JavaTraceFile", 5, 0, new JCTimestamp(), file.getPath()) }, SLASH, null);
            for (int i = 0; !trace(file).contains("first line"); i++) {
                assertTrue("trace change not applied", i < 100);
                Thread.sleep(50);
                config.getTracer().trace("first line");
            }

            d.modify(set, new JCValue[] { new JCIntegerValue("DirXML-XSLTraceLevel", 5, 0, new JCTimestamp(), 1) },
                SLASH, null);
            // Turning the XSL trace on replaces System.out, and this loop waits for that. The next
            // lines then check that the second trace line went into the same file as the first.
            for (int i = 0; System.out == out; i++) {
                assertTrue("XSL trace change not applied", i < 100);
                Thread.sleep(50);
            }
            config.getTracer().trace("second line");
            assertTrue(trace(file).contains("first line") && trace(file).contains("second line"));
        } finally {
            // Sets both levels back to 0 and the file back to empty, so later tests start
            // untraced. The loop that follows waits for System.out to be restored and gives up
            // without failing after 100 tries.
            d.modify(set, new JCValue[] { new JCIntegerValue("DirXML-XSLTraceLevel", 6, 0, new JCTimestamp(), 0),
                new JCIntegerValue("DirXML-DriverTraceLevel", 6, 0, new JCTimestamp(), 0),
                new JCCIstringValue("DirXML-JavaTraceFile", 6, 0, new JCTimestamp(), "") }, SLASH, null);
            for (int i = 0; System.out != out && i < 100; i++) {
                Thread.sleep(50);
            }
            config.shutdown();
            ConfigAbstraction.cleanupXSLTrace();
            DriverEventMonitor.cleanup();
        }
    }

    /** A driver that traces to the standard output leaves it open when it shuts down. */
    @Test
    public void traceToStandardOutputLeavesItOpenAtShutdown() throws Exception {
        Directory d = Directory.get();
        long driver = d.newEntry(EngineVerbs.driverSetID(d), "CN", "StdoutDriver", "DirXML-Driver").id;
        d.newEntry(driver, "CN", "Subscriber", "DirXML-Subscriber");
        d.modify(driver, new JCValue[] { new JCOctetstringValue("GUID", 5, 0, new JCTimestamp(), new byte[16]),
            new JCCIstringValue("DirXML-TraceFile", 5, 0, new JCTimestamp(), "stdout") }, SLASH, null);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = new PrintStream(printed, true, "UTF-8");
        PrintStream out = System.out;
        // System.out is swapped for a stream on a buffer so the test can see whether shutdown
        // closes it. The finally block puts the old stream back.
        System.setOut(console);
        try {
            new ConfigAbstraction(driver).shutdown();
            System.out.println("after shutdown");
        } finally {
            System.setOut(out);
        }
        // checkError turns true once a write to a closed stream fails. Seeing it false, with the
        // printed line present, shows shutdown left the stream open.
        assertFalse(console.checkError());
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("after shutdown"));
    }

    /**
     * Reads the whole file again on each call, so the polling loops see lines written since the
     * last read.
     */
    private static String trace(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
