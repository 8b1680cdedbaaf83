/*
 * Builds binary event records by hand and reads them back through DSEEventInfo.construct, checking
 * the header fields and one typed-name body. Before each test a stub resolver is installed on
 * DDSIndirect, and after each test it is cleared, because the resolver is static state that every
 * test in the run would otherwise share. The stub knows exactly one schema id, 77, and fails every
 * entry-name lookup.
 */
package com.novell.nds.dirxml.engine.event;

import static org.junit.Assert.assertEquals;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DSEEventInfoTest {

    /** Offline names, as the cache dump tool installs them: one attribute, no entries. */
    @Before
    public void installResolver() {
        DDSIndirect.setResolver(new IDResolver() {
            public String getLocalSchemaName(long id) throws DSErr {
                if (id == 77) {
                    return "Typed Attr";
                }
                // Any id other than 77 fails with a DSErr, so a body that names an unexpected
                // attribute id makes the read fail instead of producing a made-up name.
                throw new DSErr(-601);
            }

            // The variant with the boolean flag ignores the flag and behaves exactly like the
            // single-argument lookup.
            public String getLocalSchemaName(long id, boolean specials) throws DSErr {
                return getLocalSchemaName(id);
            }

            public String getLocalEntryName(long id, int form) throws DSErr {
                throw new DSErr(-601);
            }
        });
    }

    @After
    public void removeResolver() {
        // Clearing the resolver keeps this stub from answering lookups in later tests.
        DDSIndirect.setResolver(null);
    }

    /** A record: size, marker, type, version 1, timestamp seconds and sub-count, then the body. */
    private static DSEEventInfo read(int type, long seconds, int sub, byte[] body) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // The length written first is the sum of the fixed header field sizes this helper counts
        // plus body.length, so the same helper frames a body of any length.
        out.writeInt(4 + 1 + 1 + 4 + 2 + body.length);
        out.write(DSEEventInfo.MAGIC_MARKER);
        out.writeByte(type);
        out.writeByte(1);
        // 0x8F5E1000 is larger than Integer.MAX_VALUE, so the cast gives a negative int, but
        // writeInt still emits the same four bytes. The reader must treat them as unsigned to get
        // 2405306368.
        out.writeInt((int) seconds);
        out.writeShort(sub);
        out.write(body);
        return DSEEventInfo.construct(
            new DxEventInputStream(new ByteArrayInputStream(record.toByteArray())));
    }

    /**
     * Writes a zero byte and a one-byte length before the UTF-8 bytes, so this helper suits
     * strings of at most 255 encoded bytes.
     */
    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] utf8 = s.getBytes("UTF-8");
        out.writeByte(0);
        out.writeByte(utf8.length);
        out.write(utf8);
    }

    @Test
    public void readsRequestResyncWithFullTimestamp() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeInt(1234);

        // Type 10 takes its seconds from the four-byte body (1234), not from the header. The
        // timestamp comes from the header: 0x8F5E1000 is 2405306368, giving "2405306368#3" as a
        // string and (seconds << 16) | 3 as a long.
        DSEEventInfo event = read(10, 0x8F5E1000L, 3, body.toByteArray());
        assertEquals(10, event.getType());
        assertEquals(1234, event.getSeconds());
        assertEquals("2405306368#3", event.getTimestampString());
        assertEquals((0x8F5E1000L << 16) | 3, event.getTimestamp());
    }

    @Test
    public void readsTypedNameValueWithItsSyntax() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // The body is laid out as: a syntax byte of 25, attribute id 77 (which the stub resolves
        // to "Typed Attr"), an int of 42 that no assertion reads, the entry DN, the level and the
        // interval.
        out.writeByte(25);
        out.writeInt(77);
        out.writeInt(42);
        writeString(out, "\\TREE\\org\\admin");
        out.writeInt(5);
        out.writeInt(60);

        DSEEventInfo event = read(1, 1000, 0, body.toByteArray());
        assertEquals(1, event.getType());
        DSETypedName value = (DSETypedName) event.getAttrValue();
        assertEquals("Typed Attr", value.getAttrName());
        assertEquals(25, value.getSyntax());
        assertEquals("\\TREE\\org\\admin", value.getEntryDN());
        assertEquals(5, value.getLevel());
        assertEquals(60, value.getInterval());
    }
}
