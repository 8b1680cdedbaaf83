// Part of the stand-in for the directory server host: a console to work on the directory as a
// client of the server would, while the engine runs in the same JVM.
//
//   java -Dnds.stub.file=dir.xml novell.jclient.stub.Console [<main class> [<args>...]]
//
// starts the main class (e.g. the engine) in a thread, then reads commands from standard input.
// Names are slash names, absolute (\TREE\system\jdoe) or from the tree root (system\jdoe);
// values are text, parts separated by '#' (e.g. a path: \TREE\system\DriverSet\D1#assoc#1).
package novell.jclient.stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.wire.DSWire;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCException;
import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

/**
 * Reads commands line by line, splits each into words (a quoted part keeps its blanks) and runs it
 * against the one Directory of the JVM, after optionally starting a given main class in a daemon
 * thread so that an engine can run beside it. Entry commands go through the client calls on
 * contexts resolved from slash names. The engine verbs (submit, checkpassword, initdriver, cache,
 * cacheskip) are built as byte requests: sub-verb, version, then a name padded to 4 bytes. They
 * are sent with ndsRequest from a context logged in as the server, and a long result is fetched in
 * CHUNK-sized pieces by its result ID and then closed. A failing command prints its error code or
 * exception, and the loop goes on until quit, exit or the end of input, which leads to cleanup and
 * exit.
 */
public class Console
{
	private static final String SLASH = "00.\\+=*'";
	/** The largest chunk of a result fetched at once. */
	private static final int CHUNK = 256;

	private static final String HELP =
		"add <dn> <class> [<attr>=<value>...]      add an entry\n"
		+ "modify <dn> <change>...                  <attr>=<value> replace, +<attr>=<value> add value,\n"
		+ "                                         -<attr>=<value> remove value, -<attr> remove attribute\n"
		+ "delete <dn>                              remove an entry\n"
		+ "rename <dn> <new rdn>                    rename an entry\n"
		+ "move <dn> <new parent dn>                move an entry\n"
		+ "print <dn>                               print an entry\n"
		+ "list [<dn>]                              print the names under an entry\n"
		+ "password <dn> <password>                 set the password of an entry\n"
		+ "stream <dn> <attr> <file>                set a stream attribute from a file\n"
		+ "namedpassword <driver dn> <name> <pwd>   add a named password to a driver\n"
		+ "command \"<dirxml-command>...\"          add a command to the driver set (DirXML-Command),\n"
		+ "                                         e.g. <driver-stop driver-rdn='D1' rdn-format='slash'/>\n"
		+ "submit <driver dn> <file>                submit an XDS document to the running driver; prints\n"
		+ "                                         the result, fetched in chunks\n"
		+ "checkpassword <dn> <driver dn>           check the entry's password against the application\n"
		+ "                                         (0 same; 9046 not the same or not confirmed;\n"
		+ "                                         8019 not associated)\n"
		+ "initdriver <driver dn>                   write the default engine control values to a driver\n"
		+ "cache <driver dn> [<count>]              list cached transactions of a stopped driver (10)\n"
		+ "cacheskip <driver dn> <count> [<id>]     skip cached transactions of a stopped driver (or\n"
		+ "                                         up to the one of that event id)\n"
		+ "resync <driver dn>                       resync the entries the driver's filter synchronizes\n"
		+ "migrate <driver dn> <file>               migrate from the application what the query\n"
		+ "                                         document finds\n"
		+ "save                                     write the directory file\n"
		+ "quit                                     leave (the directory file is written)\n";

	public static void main(String[] args) throws Exception
	{
		JClient.initialize();
		if (args.length > 0)
		{
			final Method main = Class.forName(args[0]).getMethod("main", new Class[] { String[].class });
			final String[] rest = new String[args.length - 1];
			System.arraycopy(args, 1, rest, 0, rest.length);
			Thread t = new Thread(args[0])
			{
				public void run()
				{
					try
					{
						main.invoke(null, new Object[] { rest });
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
		readCommands(new BufferedReader(new InputStreamReader(System.in)));
		JClient.cleanup();
		System.exit(0);
	}

	/**
	 * Reads and runs commands until "quit" or the end of the input.
	 */
	public static void readCommands(BufferedReader in) throws Exception
	{
		System.out.println("Directory console; \"help\" lists the commands.");
		String line;
		while ((line = in.readLine()) != null)
		{
			List words = split(line);
			if (words.isEmpty())
				continue;
			String cmd = (String) words.get(0);
			if (cmd.equals("quit") || cmd.equals("exit"))
				break;
			try
			{
				run(cmd, words);
			}
			catch (JCException e)
			{
				System.out.println("error " + e.getErrorCode());
			}
			catch (Exception e)
			{
				System.out.println(e.toString());
			}
		}
	}

	private static void run(String cmd, List w) throws Exception
	{
		Directory d = Directory.get();
		if (cmd.equals("help"))
		{
			System.out.print(HELP);
		}
		else if (cmd.equals("save"))
		{
			d.save();
		}
		else if (cmd.equals("add") && w.size() >= 3)
		{
			String dn = absolute((String) w.get(1));
			int cut = dn.lastIndexOf('\\');
			JCContext parent = at(dn.substring(0, cut));
			List values = new ArrayList();
			values.add(value(d, "Object Class", (String) w.get(2), 0));
			for (int i = 3; i < w.size(); i++)
				values.add(change(d, (String) w.get(i), 0));
			JClient.createEntry(parent, dn.substring(cut + 1), (JCValue[]) values.toArray(new JCValue[values.size()]));
			print(at(dn));
		}
		else if (cmd.equals("modify") && w.size() >= 3)
		{
			JCContext ctx = at((String) w.get(1));
			List values = new ArrayList();
			for (int i = 2; i < w.size(); i++)
			{
				String word = (String) w.get(i);
				if (!word.startsWith("+") && !word.startsWith("-"))
					values.add(change(d, "-" + word.substring(0, Math.max(0, word.indexOf('='))), 6));
				values.add(change(d, word, 4));
			}
			JClient.modifyEntry(ctx, (JCValue[]) values.toArray(new JCValue[values.size()]));
			print(ctx);
		}
		else if (cmd.equals("delete") && w.size() == 2)
		{
			JClient.removeEntry(at((String) w.get(1)));
		}
		else if (cmd.equals("rename") && w.size() == 3)
		{
			JCContext ctx = at((String) w.get(1));
			JClient.modifyRDN(ctx, (String) w.get(2), true);
			print(ctx);
		}
		else if (cmd.equals("move") && w.size() == 3)
		{
			JCContext ctx = at((String) w.get(1));
			JClient.moveEntry(ctx, at((String) w.get(2)), 0, null);
			print(ctx);
		}
		else if (cmd.equals("print") && w.size() == 2)
		{
			print(at((String) w.get(1)));
		}
		else if (cmd.equals("list"))
		{
			JCContext ctx = w.size() > 1 ? at((String) w.get(1)) : at("\\" + d.tree);
			long[] ids = d.list(ctx.getEntryID(), null);
			for (int i = 0; i < ids.length; i++)
				System.out.println(d.dnOf(ids[i], SLASH) + " (" + d.entry(ids[i]).baseClass + ")");
		}
		else if (cmd.equals("password") && w.size() == 3)
		{
			at((String) w.get(1)).generateKeyPair((String) w.get(2));
		}
		else if (cmd.equals("stream") && w.size() == 4)
		{
			JCContext ctx = at((String) w.get(1));
			String attr = (String) w.get(2);
			byte[] data = Files.readAllBytes(Paths.get((String) w.get(3)));
			JClient.modifyEntry(ctx, new JCValue[] { new JCStreamValue(attr, 5, 0, new JCTimestamp()) });
			JClient.openStream(ctx, attr, 2);
			JClient.writeStream(ctx, 0, 0, new byte[1]);
			JClient.writeStream(ctx, 0, data.length, data);
			JClient.closeStream(ctx);
		}
		else if (cmd.equals("command") && w.size() == 2)
		{
			JCContext ctx = new JCContext(0, null, SLASH);
			ctx.setEntryID(EngineVerbs.driverSetID(d));
			JClient.modifyEntry(ctx, new JCValue[] { new JCOctetstringValue("DirXML-Command", 2, 0, new JCTimestamp(),
					((String) w.get(1)).getBytes("UTF-8")) });
		}
		else if (cmd.equals("namedpassword") && w.size() == 4)
		{
			byte[][] parts = { ((String) w.get(2)).getBytes("UTF-8"), HostNatives.encryptNamedPassword((String) w.get(3)) };
			JClient.modifyEntry(at((String) w.get(1)),
					new JCValue[] { new JCOctetlistValue("DirXML-NamedPasswords", 2, 0, new JCTimestamp(), parts) });
		}
		else if (cmd.equals("submit") && w.size() == 3)
		{
			ByteArrayOutputStream req = verbRequest(11, 0, (String) w.get(1));
			DSWire.WPutInt32(req, 1);
			putData(req, Files.readAllBytes(Paths.get((String) w.get(2))));
			printResult(request(120, req, 8));
		}
		else if (cmd.equals("checkpassword") && w.size() == 3)
		{
			ByteArrayOutputStream req = verbRequest(15, 0, (String) w.get(1));
			putName(req, (String) w.get(2));
			System.out.println("result " + DSWire.WGetInt32(new ByteArrayInputStream(request(121, req, 4))));
		}
		else if (cmd.equals("initdriver") && w.size() == 2)
		{
			request(120, verbRequest(16, 0, (String) w.get(1)), 0);
		}
		else if (cmd.equals("cache") && (w.size() == 2 || w.size() == 3))
		{
			ByteArrayOutputStream req = verbRequest(18, 0, (String) w.get(1));
			DSWire.WPutInt32(req, 1);
			DSWire.WPutInt32(req, 0);
			DSWire.WPutInt32(req, w.size() == 3 ? Integer.parseInt((String) w.get(2)) : 10);
			byte[] reply = request(120, req, 12);
			printResult(reply);
			System.out.println("next offset " + DSWire.WGetInt32(new ByteArrayInputStream(reply, 8, 4)));
		}
		else if (cmd.equals("cacheskip") && (w.size() == 3 || w.size() == 4))
		{
			ByteArrayOutputStream req = verbRequest(18, 1, (String) w.get(1));
			DSWire.WPutInt32(req, 0);
			DSWire.WPutInt32(req, Integer.parseInt((String) w.get(2)));
			putData(req, (w.size() == 4 ? (String) w.get(3) : "").getBytes("UTF-8"));
			request(120, req, 0);
		}
		else if (cmd.equals("resync") && w.size() == 2)
		{
			JCContext ctx = at((String) w.get(1));
			MiscDS.resyncDriver(ctx, ctx.getEntryID(), (int) (System.currentTimeMillis() / 1000));
		}
		else if (cmd.equals("migrate") && w.size() == 3)
		{
			EventCapture.migrate(d, at((String) w.get(1)).getEntryID(), Files.readAllBytes(Paths.get((String) w.get(2))));
		}
		else
		{
			System.out.println("unknown command or wrong arguments; \"help\" lists the commands");
		}
	}

	/**
	 * A request of an administration client to the server; returns the reply.
	 */
	private static byte[] request(int verb, ByteArrayOutputStream req, int replyMax) throws JCException
	{
		JCContext ctx = new JCContext(0, null, SLASH);
		ctx.loginAsServer();
		byte[] reply = new byte[replyMax];
		int n = JClient.ndsRequest(ctx, verb, req.size(), req.toByteArray(), replyMax, reply);
		byte[] out = new byte[n];
		System.arraycopy(reply, 0, out, 0, n);
		return out;
	}

	/**
	 * The start of a DirXML verb request: sub-verb, version and the name of the object.
	 */
	private static ByteArrayOutputStream verbRequest(int subVerb, int version, String dn) throws IOException
	{
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		DSWire.WPutInt32(req, subVerb);
		DSWire.WPutInt32(req, version);
		putName(req, dn);
		return req;
	}

	/**
	 * A name: DN flags 2 (the slash name as it is) and the name, then aligned to 4 bytes.
	 */
	private static void putName(ByteArrayOutputStream req, String dn) throws IOException
	{
		DSWire.WPutInt32(req, 2);
		DSWire.WPutString(req, absolute(dn));
		while (req.size() % 4 != 0)
			req.write(0);
	}

	private static void putData(ByteArrayOutputStream req, byte[] data) throws IOException
	{
		DSWire.WPutInt32(req, data.length);
		req.write(data);
	}

	/**
	 * Prints a result of the engine (reply: result ID, length) fetched in chunks, then closes it.
	 */
	private static void printResult(byte[] reply) throws IOException, JCException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(reply);
		int id = DSWire.WGetInt32(in);
		int length = DSWire.WGetInt32(in);
		if (length == 0)
		{
			System.out.println("no result");
			return;
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		int chunks = 0;
		for (;;)
		{
			ByteArrayOutputStream req = new ByteArrayOutputStream();
			DSWire.WPutInt32(req, 12);
			DSWire.WPutInt32(req, 0);
			DSWire.WPutInt32(req, id);
			DSWire.WPutInt32(req, 1);
			byte[] chunk = request(121, req, CHUNK);
			if (chunk.length == 0)
				break;
			all.write(chunk);
			chunks++;
		}
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		DSWire.WPutInt32(req, 13);
		DSWire.WPutInt32(req, 0);
		DSWire.WPutInt32(req, id);
		request(121, req, 0);
		System.out.println(all.toString("UTF-8"));
		System.out.println("result " + id + ": " + all.size() + " of " + length + " bytes in " + chunks + " chunks");
	}

	/**
	 * Words separated by blanks; "..." keeps blanks.
	 */
	private static List split(String line)
	{
		List out = new ArrayList();
		StringBuffer cur = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '"')
			{
				quoted = !quoted;
				if (cur == null)
					cur = new StringBuffer();
			}
			else if (Character.isWhitespace(c) && !quoted)
			{
				if (cur != null)
					out.add(cur.toString());
				cur = null;
			}
			else
			{
				if (cur == null)
					cur = new StringBuffer();
				cur.append(c);
			}
		}
		if (cur != null)
			out.add(cur.toString());
		return out;
	}

	private static String absolute(String dn)
	{
		return dn.startsWith("\\") ? dn : "\\" + Directory.get().tree + "\\" + dn;
	}

	private static JCContext at(String dn) throws JCException
	{
		JCContext ctx = new JCContext(0, null, SLASH);
		ctx.nameToID(1, absolute(dn));
		return ctx;
	}

	private static JCValue value(Directory d, String attr, String text, int operation)
	{
		JCValue v = Values.newValue(d.schema.attr(attr) != null ? d.schema.attr(attr).syntax : 3, d.canonicalName(attr));
		Values.setParts(v, text.split("#", -1));
		v.operation = operation;
		v.timestamp = new JCTimestamp();
		return v;
	}

	/**
	 * attr=value (operation as given), +attr=value (add value), -attr=value (remove value),
	 * -attr (remove attribute).
	 */
	private static JCValue change(Directory d, String word, int setOperation)
	{
		int op = setOperation;
		if (word.startsWith("+"))
		{
			op = 2;
			word = word.substring(1);
		}
		else if (word.startsWith("-"))
		{
			op = word.indexOf('=') >= 0 ? 3 : (setOperation == 6 ? 6 : 1);
			word = word.substring(1);
		}
		int eq = word.indexOf('=');
		if (eq < 0)
			return value(d, word, "", op);
		return value(d, word.substring(0, eq), word.substring(eq + 1), op);
	}

	private static void print(JCContext ctx) throws JCException
	{
		Directory d = Directory.get();
		JCEntryInfo info = JClient.getEntryInfo(ctx, 0x2902);
		System.out.println(info.getEntryDN() + " (" + info.getBaseClass() + ", ID " + info.getEntryID() + ")");
		JCValue[] values = JClient.readEntry(ctx, 1, null);
		for (int i = 0; i < values.length; i++)
		{
			String text = values[i].syntax == 21 ? "<stream, " + d.getStream(ctx.getEntryID(), values[i].attributeName).length
					+ " bytes>" : values[i].toString();
			System.out.println("  " + values[i].attributeName + ": " + text);
		}
	}
}
