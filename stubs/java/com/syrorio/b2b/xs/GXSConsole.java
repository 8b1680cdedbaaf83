// Stand-in for the outside service runtime (com.syrorio.b2b.xs): a console through which a person
// changes the application of one context. Each line typed is one change, written as a file into
// <gxs.home>/<context>/drop, where the context's GetEvents service picks it up:
//   add CLASS NAME; attr=value; attr=value      modify NAME; attr=value; attr=
//   delete NAME      rename NAME; NEW-NAME      move NAME; NEW-CONTAINER
// Start: java -Dgxs.home=DIR -cp CLASSPATH com.syrorio.b2b.xs.GXSConsole CONTEXT
package com.syrorio.b2b.xs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class GXSConsole {
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: GXSConsole CONTEXT   (-Dgxs.home=DIR, default gxs)");
			System.exit(2);
		}
		File drop = new File(new File(System.getProperty("gxs.home", "gxs"), args[0]), "drop");
		drop.mkdirs();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		int n = 0;

		System.out.println("Changes go to " + drop.getAbsolutePath());
		while ((line = in.readLine()) != null) {
			if (line.trim().length() == 0) {
				continue;
			}
			// Written under another name first, so GetEvents never reads half a file.
			String name = System.currentTimeMillis() + "-" + (1000000 + n++);
			File tmp = new File(drop, name + ".tmp");
			Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
			out.write(line + "\n");
			out.close();
			tmp.renameTo(new File(drop, name + ".txt"));
			System.out.println("queued: " + line);
		}
	}
}
