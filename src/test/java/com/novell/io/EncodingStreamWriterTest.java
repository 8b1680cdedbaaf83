/*
 * Checks that EncodingStreamWriter encodes through a named character set and reports the name in
 * upper case. It also checks that a character the set cannot hold is refused with a
 * CharEncodingException carrying its code, while the characters written before it still reach the
 * stream after flush.
 */
package com.novell.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class EncodingStreamWriterTest {

    @Test
    public void encodesThroughISOEncoder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The lower-case name given here comes back as "ISO-8859-2" from getEncoding.
        EncodingStreamWriter writer = new EncodingStreamWriter(bytes, "iso-8859-2");
        writer.write("\u0141\u00f3d\u017a");
        writer.flush();
        assertEquals("ISO-8859-2", writer.getEncoding());
        // These are the ISO-8859-2 bytes for the four characters written.
        assertArrayEquals(new byte[] {(byte)0xA3, (byte)0xF3, 'd', (byte)0xBC}, bytes.toByteArray());
    }

    @Test
    public void characterOutsideTheSetIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EncodingStreamWriter writer = new EncodingStreamWriter(bytes, "ISO-8859-7");
        try {
            // Alpha maps to 0xE1 in ISO-8859-7, but e-acute has no byte there, so the write stops
            // at it.
            writer.write("\u03b1\u00e9");
            fail();
        } catch (CharEncodingException e) {
            assertEquals(0xE9, e.getValue());
        }
        writer.flush();
        assertArrayEquals(new byte[] {(byte)0xE1}, bytes.toByteArray());
    }

    @Test
    public void loneSurrogateIsRefusedByAPlatformEncoding() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EncodingStreamWriter writer = new EncodingStreamWriter(bytes, "windows-1252");
        try {
            // A lone high surrogate has no encoding, so only the 'a' before it is written and the
            // 'b' after it is not.
            writer.write("a\uD800b");
            fail();
        } catch (CharEncodingException e) {
            assertEquals(0xD800, e.getValue());
        }
        writer.flush();
        assertArrayEquals(new byte[] {'a'}, bytes.toByteArray());
    }
}
