// Stand-in for the directory server host's wire library (com.novell.nds.wire): the request
// format of the client verbs: int32 low byte first; string = int32 byte length, UTF-16LE
// characters and a 0 character (counted); data = int32 length and bytes; fields after a string
// or data start on a 4-byte boundary (WGetAlign32).
package com.novell.nds.wire;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DSWire
{
	public static int WGetInt32(InputStream in) throws IOException
	{
		int v = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = in.read();
			if (b < 0)
				throw new EOFException();
			v |= b << (8 * i);
		}
		return v;
	}

	private static byte[] readFully(InputStream in, int len) throws IOException
	{
		byte[] b = new byte[len];
		int n = 0;
		while (n < len)
		{
			int k = in.read(b, n, len - n);
			if (k < 0)
				throw new EOFException();
			n += k;
		}
		return b;
	}

	public static String WGetString(InputStream in) throws IOException
	{
		int len = WGetInt32(in);
		byte[] b = readFully(in, len);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i + 1 < len; i += 2)
		{
			char c = (char) ((b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8));
			if (c == 0)
				break;
			s.append(c);
		}
		return s.toString();
	}

	public static byte[] WGetData(PositionInputStream in) throws IOException
	{
		return readFully(in, WGetInt32(in));
	}

	public static void WGetAlign32(PositionInputStream in) throws IOException
	{
		int pad = (int) ((4 - in.getPosition() % 4) % 4);
		readFully(in, pad);
	}

	public static void WPutInt32(OutputStream out, int v) throws IOException
	{
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
		out.write((v >> 16) & 0xFF);
		out.write((v >> 24) & 0xFF);
	}

	public static void WPutString(OutputStream out, String s) throws IOException
	{
		WPutInt32(out, (s.length() + 1) * 2);
		for (int i = 0; i < s.length(); i++)
		{
			out.write(s.charAt(i) & 0xFF);
			out.write((s.charAt(i) >> 8) & 0xFF);
		}
		out.write(0);
		out.write(0);
	}
}
