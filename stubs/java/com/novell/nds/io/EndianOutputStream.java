// Stand-in for the directory server host's I/O library (com.novell.nds.io): writes numbers low
// byte first.
package com.novell.nds.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EndianOutputStream
	extends FilterOutputStream
{
	public EndianOutputStream(OutputStream out)
	{
		super(out);
	}

	public void writeLoHiInt(int v) throws IOException
	{
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
		out.write((v >> 16) & 0xFF);
		out.write((v >> 24) & 0xFF);
	}
}
