/*
 * Sends raw requests to the handlers for verbs 120 and 121 through VerbProcessor and checks the
 * replies and DSErr codes. Requests are built with Wire. setUp creates a driver object in the
 * driver set, writes its DirXML-DriverStartOption, and only then initializes DirXMLVerbs; tearDown
 * cleans up once after all tests. Each request begins with a sub-verb number and a second int32,
 * followed by that sub-verb's fields. A sub-verb with nothing to return answers with null or an
 * empty array.
 */
package com.novell.nds.dirxml.engine.verb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dhutil.VerbProcessor;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.wire.DSWire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import novell.jclient.JCIntegerValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sub-verbs of verbs 120 and 121 as the host hands them to the engine.
 */
public class DirXMLVerbsTest {

    /**
     * Delimiter table passed to Directory.modify when the start option is written.
     */
    private static final String SLASH = "00.\\+=*'";
    /** Typeless dot name of the driver; DN flag 1 selects that form. */
    private static final String DRIVER = "VerbDriver.DriverSet.system";

    /**
     * The server's own ID serves as the client for every request.
     */
    private static long clientID;
    private static long driverID;

    @BeforeClass
    public static void setUp() throws Exception {
        EngineTrace.getDefaultTracer();
        Directory d = Directory.get();
        clientID = d.serverID;
        driverID = d.newEntry(EngineVerbs.driverSetID(d), "CN", "VerbDriver", "DirXML-Driver").id;
        // The start option is written before DirXMLVerbs.initialize runs.
        d.modify(driverID, new JCValue[] {
            new JCIntegerValue("DirXML-DriverStartOption", 5, 0, new JCTimestamp(), 2) }, SLASH, null);
        DirXMLVerbs.initialize();
    }

    @AfterClass
    public static void tearDown() {
        DirXMLVerbs.cleanup();
    }

    /** Request fields: int32, string, data, 4-byte alignment. */
    private static class Wire {
        private ByteArrayOutputStream out = new ByteArrayOutputStream();

        Wire int32(int v) throws IOException {
            DSWire.WPutInt32(out, v);
            return this;
        }

        Wire string(String s) throws IOException {
            DSWire.WPutString(out, s);
            return align();
        }

        Wire data(byte[] b) throws IOException {
            // A 4-byte length prefix is followed by the raw bytes, with no padding.
            DSWire.WPutInt32(out, b.length);
            out.write(b);
            return this;
        }

        Wire utf8(String s) throws IOException {
            return data(s.getBytes("UTF-8"));
        }

        /**
         * For example, with 6 bytes written, two zero bytes bring the size up to 8.
         */
        Wire align() {
            while (out.size() % 4 != 0) {
                out.write(0);
            }
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /**
     * replyMax caps the size of the reply; fetch relies on this with a limit of 16.
     */
    private static byte[] send(int verb, Wire request, int replyMax) throws DSErr {
        return VerbProcessor.getHandler(verb).processVerb(clientID, request.bytes(), replyMax);
    }

    /**
     * Fails the test if the request succeeds; otherwise the DSErr code must equal code.
     */
    private static void assertRefused(int code, int verb, Wire request) {
        try {
            send(verb, request, 4096);
            fail("no error " + code);
        } catch (DSErr e) {
            assertEquals(code, e.getCode());
        }
    }

    /**
     * Sub-verb 12 of verb 121 asks for the next chunk of a registered result, and sub-verb 13
     * below closes it.
     */
    private static Wire getChunk(int resultID) throws IOException {
        return new Wire().int32(12).int32(0).int32(resultID).int32(1);
    }

    private static Wire close(int resultID) throws IOException {
        return new Wire().int32(13).int32(0).int32(resultID);
    }

    /** Fetches the rest of a result in chunks of at most 16 bytes. */
    private static String fetch(int resultID) throws Exception {
        // Every chunk must fit the 16-byte limit, and a null reply ends the loop. The 53-byte
        // document in the test therefore takes at least four requests.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] chunk;
        while ((chunk = send(121, getChunk(resultID), 16)) != null) {
            assertTrue(chunk.length <= 16);
            all.write(chunk);
        }
        return all.toString("UTF-8");
    }

    @Test
    public void resultIsFetchedInChunksUntilClosed() throws Exception {
        String xml = "<nds><output><status level=\"success\"/></output></nds>";
        // Registers the document for the driver and returns the ID that the chunk and close
        // requests name.
        int id = DirXMLVerbs.registerResult(xml.getBytes("UTF-8"), 1, driverID, 16L);

        assertEquals(xml, fetch(id));

        // Close answers null. After it, the same ID is refused with -322, so a closed result can
        // no longer be read.
        assertNull(send(121, close(id), 0));
        assertRefused(-322, 121, getChunk(id));
    }

    @Test
    public void unknownSubVerbIsRefused() throws Exception {
        // 99 is unknown to verb 120, and the request is refused with -714 even though it carries
        // only the two leading int32 fields.
        assertRefused(-714, 120, new Wire().int32(99).int32(0));
        // 11 is a set sub-verb
        assertRefused(-714, 121, new Wire().int32(11).int32(0));
    }

    @Test
    public void driverActionsAreRefusedWhenTheDriverIsNotRunning() throws Exception {
        // Sub-verb 11 takes the driver name, padded to 4 bytes, then a flag, then the query
        // document as length-prefixed UTF-8.
        Wire request = new Wire().int32(11).int32(0).int32(1).string(DRIVER).int32(1)
            .utf8("<nds dtdversion=\"2.0\"><input><query scope=\"entry\"/></input></nds>");
        // No test starts the driver, so the action is refused with -641.
        assertRefused(-641, 120, request);

        // the password check answers with its result code
        Wire check = new Wire().int32(15).int32(0).int32(1).string("server.system").int32(1).string(DRIVER);
        // The code comes back as the first int32 of a 4-byte reply rather than being thrown as a
        // DSErr.
        assertEquals(-641, DSWire.WGetInt32(new ByteArrayInputStream(send(121, check, 4))));
    }

    @Test
    public void initDriverObjectWritesTheDefaultControlValues() throws Exception {
        // Sub-verb 16 replies with an empty array; its effect shows only in the stream it writes
        // to the driver object.
        assertEquals(0, send(120, new Wire().int32(16).int32(0).int32(1).string(DRIVER), 0).length);

        // Read straight from the directory. Only two of the control value names are checked for.
        String stored = new String(Directory.get().getStream(driverID, "DirXML-EngineControlValues"), "UTF-8");
        assertTrue(stored, stored.indexOf("dirxml.engine.retry-interval") > 0);
        assertTrue(stored, stored.indexOf("dirxml.engine.xslt-bc-mode") > 0);
    }
}
