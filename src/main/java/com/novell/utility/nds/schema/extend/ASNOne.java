package com.novell.utility.nds.schema.extend;

import java.io.ByteArrayOutputStream;
import java.util.StringTokenizer;

/**
 * The BER/DER encoding of an object identifier given in dotted form: tag 0x06, the length, then
 * 40 * first arc + second arc and each further arc in base 128, high bit set on all but the last
 * byte of an arc. "2.16.840" gives 06 03 60 86 48.
 */
class ASNOne {
    String oid;

    public ASNOne(String oid) {
        this.oid = oid;
    }

    public byte[] getAsn1() {
        StringTokenizer st = new StringTokenizer(oid, ".");
        int count = st.countTokens();
        long[] arcs = new long[count];

        for (int i = 0; i < count; i++) {
            // StringTokenizer skips empty tokens, so "2..16" reads as "2.16"; a non-number throws
            // NumberFormatException.
            arcs[i] = Long.parseLong(st.nextToken().trim());

            if (arcs[i] < 0) {
                throw new IllegalArgumentException("invalid object identifier: " + oid);
            }
        }

        // The first two arcs share one encoded value, so fewer than two cannot be encoded.
        if (count < 2) {
            throw new IllegalArgumentException("invalid object identifier: " + oid);
        }

        ByteArrayOutputStream content = new ByteArrayOutputStream();

        // For "2.16" this is 2 * 40 + 16 = 96, written 0x60.
        putArc(content, arcs[0] * 40 + arcs[1]);

        for (int i = 2; i < count; i++) {
            putArc(content, arcs[i]);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = content.size();

        out.write(0x06);

        // Short form below 128, else 0x80 | number of length bytes, then the length big-endian.
        if (length < 128) {
            out.write(length);
        } else {
            int bytes = 0;

            // Counts the bytes the length needs: 300 needs two, written 82 01 2C.
            for (int l = length; l > 0; l >>>= 8) {
                bytes++;
            }

            out.write(0x80 | bytes);

            for (int i = bytes - 1; i >= 0; i--) {
                out.write((length >>> (8 * i)) & 0xff);
            }
        }

        byte[] c = content.toByteArray();

        out.write(c, 0, c.length);

        return out.toByteArray();
    }

    /**
     * Writes 7-bit groups, most significant first: 840 = 6 * 128 + 72 gives 86 48; 0 gives a
     * single 00.
     */
    private static void putArc(ByteArrayOutputStream out, long arc) {
        int shift = 0;

        while ((arc >>> (shift + 7)) != 0) {
            shift += 7;
        }

        for (; shift > 0; shift -= 7) {
            out.write((int) ((arc >>> shift) & 0x7f) | 0x80);
        }

        out.write((int) (arc & 0x7f));
    }
}
