// Stand-in for the directory server host's trace screen (com.novell.nds.dstrace): writes the
// trace to standard error, or to the file -Dnds.stub.trace, without its colour codes.
package com.novell.nds.dstrace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DDSTrace
{
	private static PrintWriter out;

	private static synchronized PrintWriter out()
	{
		if (out == null)
		{
			String file = System.getProperty("nds.stub.trace");
			try
			{
				out = file == null ? new PrintWriter(new OutputStreamWriter(System.err), true)
						: new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"), true);
			}
			catch (IOException e)
			{
				out = new PrintWriter(new OutputStreamWriter(System.err), true);
			}
		}
		return out;
	}

	/**
	 * Writes the text without the colour codes (%nC, %+C, %-C).
	 */
	public static void trace(int module, int color, String text)
	{
		String plain = text == null ? "" : text.replaceAll("%([0-9]+|\\+|-)C", "");
		PrintWriter w = out();
		synchronized (w)
		{
			w.println(plain);
		}
	}

	/**
	 * The code of a colour, e.g. "%12C".
	 */
	public static String getColorString(int color)
	{
		return "%" + color + "C";
	}

	public static String getStackTrace(Throwable t)
	{
		StringWriter s = new StringWriter();
		t.printStackTrace(new PrintWriter(s));
		return s.toString();
	}
}
