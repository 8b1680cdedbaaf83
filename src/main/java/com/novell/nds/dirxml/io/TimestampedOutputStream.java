package com.novell.nds.dirxml.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An output stream that puts the current time in front of each line.
 */
public class TimestampedOutputStream extends FilterOutputStream
{
	/** The format of the time stamp */
	private static final String TIME_FORMAT = "[MM/dd/yy HH:mm:ss.SSS] ";

	/**
	 * SimpleDateFormat keeps state between calls, so it is used only inside the synchronized
	 * writes.
	 */
	private SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);

	/** True when the next byte starts a line */
	private boolean lineStart = true;

	/**
	 * @param out the stream to write to
	 */
	public TimestampedOutputStream(OutputStream out)
	{
		super(out);
	}

	public synchronized void write(int c) throws IOException
	{
		if (lineStart) {
			// The stamp is encoded with the platform default charset.
			out.write(format.format(new Date()).getBytes());
			lineStart = false;
		}
		out.write(c);
		if (c == '\n') {
			lineStart = true;
		}
	}

	public synchronized void write(byte [] buf, int off, int len) throws IOException
	{
		int start = off;
		int end = off + len;
		for (int i = off; i < end; i++) {
			if (lineStart) {
				// The bytes before the new line are written, then the stamp. A line's stamp is
				// therefore written only when its first byte arrives, not right after the newline.
				out.write(buf, start, i - start);
				start = i;
				out.write(format.format(new Date()).getBytes());
				lineStart = false;
			}
			if (buf[i] == '\n') {
				lineStart = true;
			}
		}
		// Writes the rest after the last stamp; with len 0 this writes nothing.
		out.write(buf, start, end - start);
	}
}
