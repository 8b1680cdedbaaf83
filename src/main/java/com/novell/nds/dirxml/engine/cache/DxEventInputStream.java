/*
 * Bounds reads from a wrapped stream to one length-prefixed record and decodes big-endian
 * integers, variable-length counts, strings, octet blobs and timestamps from it. The constructor
 * peeks at the 32-bit size at the record start, adds 4 for the size field itself and rewinds, so
 * the first four bytes a caller reads are that size again. Every read, skip and available call is
 * clamped by dataSize, the count of bytes left in the record. At zero the stream reports end of
 * data, which the typed readers turn into EOFException. The wrapped stream must support mark and
 * reset.
 */
package com.novell.nds.dirxml.engine.cache;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DxEventInputStream
    extends InputStream
{
	public static final byte STRING_ENCODING_MASK = 0x01;
    public static final byte STRING_ENCODING_UTF8 = 0x00; // low bit off
    public static final byte STRING_ENCODING_UTF16= 0x01; // low bit on

    protected InputStream is;
	protected int dataSize;
	/**
	 * -1 means no mark is set; otherwise it holds dataSize as it was when mark was called.
	 */
	protected int markPos = -1;

    public DxEventInputStream(InputStream is)
        throws IOException
    {
        this.is = is;
		// dataSize is 4 while the size is read, so read() lets exactly those four bytes through;
		// bytes 00 00 00 10 give a 20-byte record. Both paths reset, so a failure also leaves the
		// wrapped stream at the record start.
		is.mark(Integer.MAX_VALUE);
		dataSize = 4;
		try {
	        dataSize = read_uint32();
			dataSize += 4;
			is.reset();
		} catch (IOException e) {
			is.reset();
			throw e;
		}
	}

	protected int readOne()
	    throws IOException
	{
		// Goes through read() so the record limit applies, and -1 becomes EOFException instead of
		// being folded into a value.
		int b = read();

		if (b == -1) {
			throw new EOFException();
	    }

		return b;
    }

	public byte read_uint8()
        throws IOException
    {
		return (byte)readOne();
    }

	public char read_uint16()
        throws IOException
    {
        // Operands evaluate left to right, so the first byte is the high one: 0x12 then 0x34 gives
        // 0x1234.
        return (char)((readOne() << 8) | readOne());
    }

	public int read_uint32()
        throws IOException
    {
		// Big-endian; the int is negative when the first byte is 0x80 or more, which readEntryID
		// masks back to an unsigned long.
		return (readOne() << 24) | (readOne() << 16) | (readOne() << 8) | readOne();
    }

	public long readEntryID()
        throws IOException
    {
		return (long)read_uint32() & 0xFFFFFFFFL;
    }

	public long readSchemaID()
        throws IOException
    {
		return (long)read_uint32() & 0xFFFFFFFF;
    }

	public int readUTF8Length()
	    throws IOException
    {
		// The high bits of the first byte pick how many further bytes follow, as in a UTF-8 lead
		// byte, and each further byte adds 6 bits: 0xC2 0x85 gives (0x02 << 6) | 0x05 = 133. A
		// first byte that matches none of the earlier patterns takes the six-byte form.
		int len, b = readOne();

		if ((b & 0x80) == 0) {
			/* len = x */
			len = b;
		}
		else if ((b & 0xe0) == 0xc0) {
			/* len = (x & 0x1f) << 6 | (y & 0x3f) */
			len = (b & 0x1f) << 6 | (readOne() & 0x3f);
		}
		else if ((b & 0xf0) == 0xe0) {
			/* len = (x & 0x0f) << 12 | (y & 0x3f) << 6 | (z & 0x3f) */
			len = (b & 0x0f) << 12 | (readOne() & 0x3f) << 6 | readOne() & 0x3f;
		}
		else if ((b & 0xf8) == 0xf0) {
			/* len = (x & 0x07) << 18 | (y & 0x3f) << 12 | (z & 0x3f) << 6 | (z1 & 0x3f)*/
			len = (b & 0x07) << 18 | (readOne() & 0x3f) << 12 |
				(readOne() & 0x3f) << 6 | readOne() & 0x3f;
		}
		else if ((b & 0xfc) == 0xf8) {
			len = (b & 0x03) << 24 | (readOne() & 0x3f) << 18 |
				(readOne() & 0x3f) << 12 | (readOne() & 0x3f) << 6 |
				readOne() & 0x3f;
		}
		else {
			len = (b & 0x01) << 30 | (readOne() & 0x3f) << 24 |
				(readOne() & 0x3f) << 18 | (readOne() & 0x3f) << 12 |
				(readOne() & 0x3f) << 6 | readOne() & 0x3f;
		}
		return len;
    }

	public String readString()
        throws IOException
    {
		boolean utf16;
		int len;
		StringBuffer buf;

		/* Read the encoding */
		byte encoding = read_uint8();
		// Only the low bit counts; the other bits of the encoding byte are ignored.
		utf16 = ((encoding & STRING_ENCODING_MASK) == STRING_ENCODING_UTF16);

		/* Read the length in octets */
		len = readUTF8Length();

		if (utf16) {
			buf = new StringBuffer(len / 2);
			// The length is in octets, two per UTF-16 char read big-endian, so a length of 6 gives
			// 3 chars.
			while (len > 1) {
				buf.append(read_uint16());
				len -= 2;
			}
			return buf.toString();
		} else {
			byte utf8Octets[] = new byte[len];

			readAll(utf8Octets);
			return new String(utf8Octets, "UTF-8");
		}
    }

    public byte[] readOctets()
        throws IOException
    {
        int len = readUTF8Length();
        byte octets[] = new byte[len];

        readAll(octets);
        return octets;
    }

	public String readTimestamp()
	    throws IOException
    {
		int secs = read_uint32();
		// Masked to 0..65535. The result is "secs#ticks", so 1000 and 5 give "1000#5".
		int ticks = read_uint16() & 0xFFFF;
		return new StringBuffer().append(Integer.toString(secs)).append('#')
		    .append(Integer.toString(ticks)).toString();
    }

    public void readAll(byte octets[])
        throws IOException
    {
        int len = octets.length;
        int off = 0, count;

        // read may return fewer bytes than asked, so this loops until the array is filled or a
        // read makes no progress, then throws if bytes are still missing.
        do {
            count = read(octets, off, len);
            off += count;
            len -= count;
        } while (count > 0 && len > 0);
        if (len > 0) {
			throw new EOFException();
        }
    }

	public int read()
	    throws IOException
	{
		int b = -1;

		if (dataSize > 0) {

			// The budget drops before the wrapped read, whatever that read returns.
			dataSize--;
			b = is.read();
		}
		return b;
	}

	public int read(byte[] b)
	    throws IOException
	{
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len)
	    throws IOException
	{
		// A zero-length read still reaches the wrapped stream when the record is used up.
		if (len > 0 && dataSize <= 0) {
			return -1;
		}
		if (len > dataSize) {
			len = dataSize;
		}

		int count = is.read(b, off, len);

		if (count > 0) {
			dataSize -= count;
		}
		return count;
	}

	public long skip(long n)
	    throws IOException
	{
		long count = n;

		// Clamped so a skip never passes the record end.
		if (count > dataSize) {
			count = dataSize;
		}

		int actual = (int)is.skip(count);
		dataSize -= actual;
		return actual;
	}

	public int available()
        throws IOException
    {
		int avail = is.available();

		if (avail > dataSize) {
			avail = dataSize;
		}

		return avail;
    }

	public void close()
	    throws IOException
	{
		dataSize = 0;
		is.close();
	}

	public void mark(int readLimit)
    {
		// The record budget is saved with the position, so reset restores both; readLimit is
		// clamped to what is left of the record.
		markPos = dataSize;
		if (readLimit > dataSize) {
			readLimit = dataSize;
		}
		is.mark(readLimit);
	}

	public void reset()
	    throws IOException
	{
		// A reset consumes the mark, so a second reset without a new mark changes nothing.
		if (markPos != -1) {
			dataSize = markPos;
			markPos = -1;
			is.reset();
		}
	}

	public boolean markSupported()
    {
		return is.markSupported();
	}
}
