/*
 * Removes comments that start with two dashes and run to the end of the line from a byte stream
 * before SchemaParser tokenizes it. Bytes from the wrapped stream fill buf up to BUF_SIZE at a
 * time, stripComments deletes comment text in place, and the read methods hand out what remains
 * and shift the rest down. inComment carries an unfinished comment into the next fill, and
 * endOfStream lets later reads drain buf without reading the wrapped stream again.
 */
package com.novell.utility.nds.schema.extend;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class CommentFilter extends FilterInputStream {
    static final int BUF_SIZE = 2048;
    static final char[] COMMENT = {'-', '-'};

    /**
     * The COMMENT.length spare bytes leave room for bytes that stripComments reads past a full
     * buffer to finish a marker split across fills.
     */
    byte[] buf = new byte[BUF_SIZE + COMMENT.length];
    int bufLength;
    boolean inComment = false;
    boolean endOfStream = false;

    public CommentFilter(InputStream in) {
        super(in);
    }

    /**
     * Rescans all of buf; commentOffset counts how many marker characters have matched in a row,
     * and any mismatch resets it.
     */
    private void stripComments() throws IOException {
        int commentOffset = 0;

        for (int i = 0; i < bufLength; i++) {
            if (inComment || (byte) COMMENT[commentOffset] != buf[i]) {
                commentOffset = 0;
            } else {
                commentOffset++;
            }

            if (commentOffset == COMMENT.length) {
                commentOffset = 0;
                inComment = true;
            }

            int start;

            if (inComment) {
                // i is on the second dash, so start points at the first one; i is 0 only when the
                // comment was carried over from the previous fill.
                start = (i > 0) ? (i - (COMMENT.length - 1)) : 0;

                // search to end of line for '\n', end comment
                for (; ((i < bufLength) && (buf[i] != '\n')); i++);

                // The newline is kept: the tail from the newline onward moves down over the
                // comment.
                if (i < bufLength) {
                    inComment = false;
                    System.arraycopy(buf, i, buf, start, bufLength - i);
                }

                // Without a newline the buffer is cut at start and inComment stays set for the
                // next fill; with one, the newline now sits at start and scanning resumes after
                // it.
                bufLength -= (i - start);
                i = start;
            }
        }

        // a comment marker may be split across the end of the buffer
        if ((commentOffset > 0) && (commentOffset < COMMENT.length)) {
            int r;

            // Reads the missing marker bytes straight from the wrapped stream; a mismatching byte
            // is kept as data, while a full match drops the marker and skips input up to and
            // including the newline.
            for (int i = 0, s = COMMENT.length - commentOffset; i < s; i++) {
                if ((r = super.read()) == -1) {
                    return;
                }

                buf[bufLength++] = (byte) r;

                if (((byte) r) != COMMENT[commentOffset++]) {
                    return;
                }

                if (commentOffset == COMMENT.length) {
                    bufLength -= COMMENT.length;

                    while (((r = super.read()) != '\n') && (r >= 0));
                    return;
                }
            }
        }
    }

    /**
     * Keeps filling and copying until len bytes are delivered or the stream ends, so it returns
     * fewer than len only at end of stream, and -1 only when nothing at all was delivered.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (endOfStream && (bufLength == 0)) {
            return -1;
        }

        if (bufLength >= len) {
            System.arraycopy(buf, 0, b, off, len);
            if (bufLength > len) {
                System.arraycopy(buf, len, buf, 0, bufLength - len);
            }
            bufLength -= len;
            return len;
        }

        if (endOfStream) {
            int ret = bufLength;
            System.arraycopy(buf, 0, b, off, bufLength);
            bufLength = 0;
            return ret;
        }

        boolean hasDataToReturn = false;
        int ret = 0;
        int bytes2Read;

        while (!hasDataToReturn) {
            if (bufLength < BUF_SIZE) {
                bytes2Read = BUF_SIZE - bufLength;
            } else {
                bytes2Read = 0;
            }

            if (bytes2Read > 0) {
                int rc = super.read(buf, bufLength, bytes2Read);

                if (rc == -1) {
                    endOfStream = true;
                    // The recursive call finds endOfStream set and copies whatever is still
                    // buffered into the unfilled part of b.
                    int rrc = read(b, off, len);

                    if (rrc != -1) {
                        ret += rrc;
                    } else if (ret == 0) {
                        return -1;
                    }

                    hasDataToReturn = true;
                    continue;
                } else {
                    bufLength += rc;
                    stripComments();
                }
            }

            if (bufLength > 0) {
                // We have some data to return.
                bytes2Read = (bufLength > len) ? len : bufLength;
                System.arraycopy(buf, 0, b, off, bytes2Read);
                ret += bytes2Read;
                off += bytes2Read;
                len -= bytes2Read;

                if (bytes2Read == bufLength) {
                    bufLength = 0;
                } else {
                    System.arraycopy(buf, bytes2Read, buf, 0, bufLength - bytes2Read);
                    bufLength -= bytes2Read;
                }

                if (len == 0) {
                    hasDataToReturn = true;
                }
            }
        }

        return ret;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int read() throws IOException {
        if (bufLength > 0) {
            // Masking keeps the byte unsigned: 0x80 comes back as 128.
            int ret = buf[0] & 0xFF;
            System.arraycopy(buf, 1, buf, 0, bufLength - 1);
            bufLength--;
            return ret;
        } else {
            byte[] b = new byte[1];
            if (read(b) == -1) {
                return -1;
            }
            return b[0] & 0xFF;
        }
    }
}
