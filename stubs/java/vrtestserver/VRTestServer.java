// Stand-in for the VRTest virtual resource server: the outside test application that the VRTest driver
// (com.novell.nds.dirxml.driver.vrtest) reaches through the client API com.novell.nds.dirxml.vrtest.
// Commands and replies on the given port, events on port + 1; each message is a 4-byte big-endian
// body length and a UTF-16BE body of {...} tokens, with { } \ escaped by a backslash.
package vrtestserver;

import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;
import com.novell.nds.dirxml.vrtest.VRTestException;
import com.novell.nds.dirxml.vrtest.VRTestSchema;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A small VRTest server: objects with handles, unique ids ("Unique Id") and paths ("Object Path"),
 * kept in memory, described by a schema read from a file. It answers CREATE, MODIFY, DELETE,
 * GETATTRIBUTES, FINDFIRST, FINDNEXT, GETCLIENTID and GETSCHEMA, and sends every change as an event,
 * carrying the id of the client that made it, to every event connection (a client drops the
 * events carrying its own id unless it allows loopback). A console on standard input lets a person
 * create, modify and delete objects.
 * <p>
 * Start: <code>java vrtestserver.VRTestServer &lt;port&gt; &lt;schemaFile&gt;</code>
 */
public class VRTestServer
{
	private static final String	UNIQUE_ID= "Unique Id";
	private static final String	OBJECT_PATH= "Object Path";
	private static final String	ROOT_PATH= "\\";

	private static final String	HELP=
		"Commands (fields separated by ';'):\n"
		+ "  list\n"
		+ "  create <class>; <dn>[; <attr>=<value>]...\n"
		+ "  modify <dn>|<handle>; <attr>=<value> (add) | -<attr>=<value> (remove) | -<attr> (remove all)...\n"
		+ "  delete <dn>|<handle>\n"
		+ "  help\n"
		+ "  quit\n"
		+ "A DN is the object path and the name, e.g. \\Sales\\jdoe; \"Object Path\" (e.g. \\Sales\\) moves.";

	private String			schemaText;
	private VRTestSchema	schema;

	private ServerSocket	commandServer;
	private ServerSocket	eventServer;

	/** Objects by handle, in creation order. */
	private Map				objects= new TreeMap();

	/** Output streams of the event connections. */
	private List			eventStreams= new ArrayList();

	/** Open command and event sockets, closed by stop. */
	private List			sockets= new ArrayList();

	private long			nextHandle= 1;
	private int				nextClientID= 1;

	/**
	 * Reads the schema and opens the command port and the event port (port + 1). Port 0 picks a
	 * free pair of ports.
	 */
	public VRTestServer(int port, String someSchemaText)
	throws IOException, VRTestException
	{
		schemaText= someSchemaText;
		schema= new VRTestSchema(schemaText);

		while (eventServer == null)
		{
			commandServer= new ServerSocket(port);
			try
			{
				eventServer= new ServerSocket(commandServer.getLocalPort() + 1);
			}
			catch (IOException e)
			{
				commandServer.close();
				if (port != 0)
				{
					throw e;
				}
			}
		}
	}

	public static void main(String[] args)
	throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: java vrtestserver.VRTestServer <port> <schemaFile>");
			System.exit(2);
		}

		String			text= new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8");
		VRTestServer	server= new VRTestServer(Integer.parseInt(args[0]), text);

		server.start();
		System.out.println("VRTest server: commands on port " + server.getPort()
							+ ", events on port " + (server.getPort() + 1) + ". Type help.");
		if (server.console(new InputStreamReader(System.in), System.out))
		{
			server.stop();
		}
		else
		{
			System.out.println("Console input ended; serving until stopped.");
		}
	}

	public int getPort()
	{
		return(commandServer.getLocalPort());
	}

	/**
	 * Starts accepting command and event connections.
	 */
	public void start()
	{
		new Thread("VRTest commands")
		{
			public void run()
			{
				acceptCommands();
			}
		}.start();

		new Thread("VRTest events")
		{
			public void run()
			{
				acceptEvents();
			}
		}.start();
	}

	/**
	 * Closes the ports and every connection.
	 */
	public void stop()
	{
		synchronized (this)
		{
			sockets.add(commandServer);
			sockets.add(eventServer);
			for (Iterator s= sockets.iterator(); s.hasNext(); )
			{
				try
				{
					((Closeable) s.next()).close();
				}
				catch (IOException e)
				{
					;
				}
			}
		}
	}

	private void acceptCommands()
	{
		try
		{
			while (true)
			{
				final Socket	socket= commandServer.accept();
				final int		clientID;

				synchronized (this)
				{
					clientID= nextClientID++;
					sockets.add(socket);
				}

				new Thread("VRTest client " + clientID)
				{
					public void run()
					{
						serve(socket, clientID);
					}
				}.start();
			}
		}
		catch (IOException e)
		{
			// closed by stop
		}
	}

	private void acceptEvents()
	{
		try
		{
			while (true)
			{
				Socket	socket= eventServer.accept();

				synchronized (this)
				{
					sockets.add(socket);
					eventStreams.add(socket.getOutputStream());
				}
			}
		}
		catch (IOException e)
		{
			// closed by stop
		}
	}

	/**
	 * Answers the commands of one client until its connection ends.
	 */
	private void serve(Socket socket, int clientID)
	{
		Session	session= new Session(clientID);

		try
		{
			DataInputStream	in= new DataInputStream(socket.getInputStream());
			OutputStream	out= socket.getOutputStream();

			while (true)
			{
				String	reply= session.handle(parse(readFrame(in)));

				writeFrame(out, reply);
			}
		}
		catch (IOException e)
		{
			// the client ended the session
		}
		finally
		{
			try
			{
				synchronized (this)
				{
					sockets.remove(socket);
				}
				socket.close();
			}
			catch (IOException e)
			{
				;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Commands of one client
	////////////////////////////////////////////////////////////////////////

	private class Session
	{
		private int		clientID;
		private List	found= new ArrayList();
		private int		next= 0;

		Session(int anID)
		{
			clientID= anID;
		}

		String handle(List tokens)
		{
			String	command= string(tokens, 0);

			try
			{
				synchronized (VRTestServer.this)
				{
					return(dispatch(command, tokens));
				}
			}
			catch (ServerError e)
			{
				return(reply("ERROR", "-1") + encode(e.getMessage()));
			}
		}

		private String dispatch(String command, List tokens)
		throws ServerError
		{
			if ("CREATE".equals(command))
			{
				return(reply("HANDLE", String.valueOf(create(string(tokens, 1), list(tokens, 2), clientID).handle)));
			}
			else if ("MODIFY".equals(command))
			{
				long	handle= toHandle(tokens, 1);

				modify(object(handle), list(tokens, 2), clientID);
				return(reply("HANDLE", String.valueOf(handle)));
			}
			else if ("DELETE".equals(command))
			{
				delete(object(toHandle(tokens, 1)), clientID);
				return(reply("ACK", null));
			}
			else if ("GETATTRIBUTES".equals(command))
			{
				Entry	entry= object(toHandle(tokens, 1));

				return(reply("ATTRIBUTES", String.valueOf(entry.handle)) + encode(entry.className)
						+ encodeAttributes(entry.attributes, "NONE"));
			}
			else if ("FINDFIRST".equals(command))
			{
				found= find(string(tokens, 1), list(tokens, 2));
				next= 0;
				return(findNext());
			}
			else if ("FINDNEXT".equals(command))
			{
				return(findNext());
			}
			else if ("GETCLIENTID".equals(command))
			{
				return(reply("CLIENTID", String.valueOf(clientID)));
			}
			else if ("GETSCHEMA".equals(command))
			{
				return(reply("SCHEMA", schemaText));
			}
			throw new ServerError("Unsupported command '" + command + "'.");
		}

		private String findNext()
		{
			long	handle= 0;

			if (next < found.size())
			{
				handle= ((Long) found.get(next++)).longValue();
			}
			return(reply("HANDLE", String.valueOf(handle)));
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Objects
	////////////////////////////////////////////////////////////////////////

	/** One object: its handle, class and attribute values, each a String[] {name, value}. */
	private static class Entry
	{
		long	handle;
		String	className;
		List	attributes= new ArrayList();
	}

	private static class ServerError extends Exception
	{
		ServerError(String message)
		{
			super(message);
		}
	}

	/**
	 * Creates an object of a class from a list of {name, value, action} changes; the server sets
	 * its unique id and, in a hierarchical schema, the root path when none is given.
	 */
	private synchronized Entry create(String className, List changes, int clientID)
	throws ServerError
	{
		VRTestClassSchema	classSchema= schema.getClassSchema(className);

		if (classSchema == null)
		{
			throw new ServerError("Class schema '" + className + "' undefined.");
		}

		Entry	entry= new Entry();

		entry.className= classSchema.getName();
		apply(entry, changes);
		if (schema.isHierarchical() && (value(entry, OBJECT_PATH) == null))
		{
			entry.attributes.add(new String[] { OBJECT_PATH, ROOT_PATH });
		}

		checkPlace(entry);

		entry.handle= nextHandle++;
		entry.attributes.add(0, new String[] { UNIQUE_ID, String.valueOf(entry.handle) });
		objects.put(Long.valueOf(entry.handle), entry);

		sendEvent("CREATE", entry, entry.attributes, "ADD", clientID);
		return(entry);
	}

	/**
	 * Applies a list of {name, value, action} changes to an object, all or none. When its DN
	 * changes, the paths of the objects below it follow.
	 */
	private synchronized void modify(Entry entry, List changes, int clientID)
	throws ServerError
	{
		String	oldDN= dn(entry);
		List	old= new ArrayList(entry.attributes);
		List	applied;

		try
		{
			applied= apply(entry, changes);
			if (!oldDN.equalsIgnoreCase(dn(entry)))
			{
				checkPlace(entry);
			}
		}
		catch (ServerError e)
		{
			entry.attributes= old;
			throw e;
		}

		String	newDN= dn(entry);

		if (!oldDN.equals(newDN))
		{
			for (Iterator o= objects.values().iterator(); o.hasNext(); )
			{
				Entry	below= (Entry) o.next();
				String	path= value(below, OBJECT_PATH);

				if ((path != null) && path.startsWith(oldDN + "\\"))
				{
					removeAll(below, OBJECT_PATH);
					below.attributes.add(new String[] { OBJECT_PATH, newDN + path.substring(oldDN.length()) });
				}
			}
		}

		sendEvent("MODIFY", entry, applied, null, clientID);
	}

	private synchronized void delete(Entry entry, int clientID)
	{
		objects.remove(Long.valueOf(entry.handle));
		sendEvent("DELETE", entry, entry.attributes, "REMOVE", clientID);
	}

	/**
	 * Handles, in creation order, of the objects of a class that have every attribute of the filter
	 * with its value (an empty value matches any).
	 */
	private synchronized List find(String className, List filter)
	throws ServerError
	{
		VRTestClassSchema	classSchema= schema.getClassSchema(className);

		if (classSchema == null)
		{
			throw new ServerError("Class schema '" + className + "' undefined.");
		}

		List	handles= new ArrayList();

		for (Iterator o= objects.values().iterator(); o.hasNext(); )
		{
			Entry	entry= (Entry) o.next();
			boolean	matches= entry.className.equals(classSchema.getName());

			for (Iterator f= filter.iterator(); matches && f.hasNext(); )
			{
				List					item= (List) f.next();
				VRTestAttributeSchema	attributeSchema= classSchema.getAttributeSchema(string(item, 0));

				matches= (attributeSchema != null) && has(entry, attributeSchema, string(item, 1));
			}
			if (matches)
			{
				handles.add(Long.valueOf(entry.handle));
			}
		}
		return(handles);
	}

	/**
	 * An object needs a name, a DN no other object has and, in a hierarchical schema, a parent.
	 */
	private void checkPlace(Entry entry)
	throws ServerError
	{
		VRTestAttributeSchema	naming= schema.getClassSchema(entry.className).getNamingAttributeSchema();
		String					path= value(entry, OBJECT_PATH);

		if (value(entry, naming.getName()) == null)
		{
			throw new ServerError("Missing naming attribute '" + naming.getName() + "'.");
		}
		Entry	same= lookup(dn(entry));

		if ((same != null) && (same != entry))
		{
			throw new ServerError("Object '" + dn(entry) + "' already exists.");
		}
		if (schema.isHierarchical() && !ROOT_PATH.equals(path)
			&& ((path == null) || !path.endsWith("\\") || (lookup(path.substring(0, path.length() - 1)) == null)))
		{
			throw new ServerError("Parent of '" + dn(entry) + "' not found.");
		}
	}

	private Entry object(long handle)
	throws ServerError
	{
		Entry	entry= (Entry) objects.get(Long.valueOf(handle));

		if (entry == null)
		{
			throw new ServerError("No object with handle '" + handle + "'.");
		}
		return(entry);
	}

	/**
	 * Finds an object by its DN; null if there is none.
	 */
	private Entry lookup(String dn)
	{
		for (Iterator o= objects.values().iterator(); o.hasNext(); )
		{
			Entry	entry= (Entry) o.next();

			if (dn(entry).equalsIgnoreCase(dn))
			{
				return(entry);
			}
		}
		return(null);
	}

	/**
	 * Applies ADD (a single-valued attribute loses its old value) and REMOVE (an empty value removes
	 * every value) changes; read-only attributes are left as they are. Returns the changes applied,
	 * with the attribute names of the schema.
	 */
	private List apply(Entry entry, List changes)
	throws ServerError
	{
		List				applied= new ArrayList();
		VRTestClassSchema	classSchema= schema.getClassSchema(entry.className);

		for (Iterator c= changes.iterator(); c.hasNext(); )
		{
			List					change= (List) c.next();
			VRTestAttributeSchema	attributeSchema= classSchema.getAttributeSchema(string(change, 0));
			String					value= string(change, 1);
			String					action= string(change, 2);

			if (attributeSchema == null)
			{
				throw new ServerError("Attribute schema '" + string(change, 0) + "' undefined.");
			}
			if (attributeSchema.isReadOnly())
			{
				continue;
			}

			if ("ADD".equals(action))
			{
				if (!attributeSchema.isMultiValued())
				{
					removeAll(entry, attributeSchema.getName());
				}
				if (!has(entry, attributeSchema, value))
				{
					entry.attributes.add(new String[] { attributeSchema.getName(), value });
				}
			}
			else if ("REMOVE".equals(action))
			{
				if (value.length() == 0)
				{
					// the event names each value removed
					for (Iterator a= entry.attributes.iterator(); a.hasNext(); )
					{
						String[]	attribute= (String[]) a.next();

						if (attribute[0].equals(attributeSchema.getName()))
						{
							applied.add(new String[] { attribute[0], attribute[1], action });
						}
					}
					removeAll(entry, attributeSchema.getName());
					continue;
				}
				else
				{
					removeValue(entry, attributeSchema, value);
				}
			}
			else
			{
				continue;
			}
			applied.add(new String[] { attributeSchema.getName(), value, action });
		}
		return(applied);
	}

	private static void removeAll(Entry entry, String name)
	{
		for (Iterator a= entry.attributes.iterator(); a.hasNext(); )
		{
			if (((String[]) a.next())[0].equals(name))
			{
				a.remove();
			}
		}
	}

	private static void removeValue(Entry entry, VRTestAttributeSchema attributeSchema, String value)
	{
		for (Iterator a= entry.attributes.iterator(); a.hasNext(); )
		{
			String[]	attribute= (String[]) a.next();

			if (attribute[0].equals(attributeSchema.getName()) && sameValue(attributeSchema, attribute[1], value))
			{
				a.remove();
				return;
			}
		}
	}

	/**
	 * Whether an object has a value of an attribute; an empty value stands for any value.
	 */
	private static boolean has(Entry entry, VRTestAttributeSchema attributeSchema, String value)
	{
		for (Iterator a= entry.attributes.iterator(); a.hasNext(); )
		{
			String[]	attribute= (String[]) a.next();

			if (attributeSchema.hasName(attribute[0])
				&& ((value.length() == 0) || sameValue(attributeSchema, attribute[1], value)))
			{
				return(true);
			}
		}
		return(false);
	}

	private static boolean sameValue(VRTestAttributeSchema attributeSchema, String a, String b)
	{
		return(attributeSchema.isCaseSensitive() ? a.equals(b) : a.equalsIgnoreCase(b));
	}

	private static String value(Entry entry, String name)
	{
		for (Iterator a= entry.attributes.iterator(); a.hasNext(); )
		{
			String[]	attribute= (String[]) a.next();

			if (attribute[0].equals(name))
			{
				return(attribute[1]);
			}
		}
		return(null);
	}

	/**
	 * The object path followed by the name, or the name alone in a flat schema.
	 */
	private String dn(Entry entry)
	{
		String	name= value(entry, schema.getClassSchema(entry.className).getNamingAttributeSchema().getName());
		String	path= schema.isHierarchical() ? value(entry, OBJECT_PATH) : "";

		return(path + name);
	}

	////////////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////////////

	/**
	 * Sends {type}{handle}{class}{attributes}{client id} to every event connection; the action of
	 * each attribute is given, or taken from the change when null.
	 */
	private void sendEvent(String type, Entry entry, List attributes, String action, int clientID)
	{
		String	event= encode(type) + encode(String.valueOf(entry.handle)) + encode(entry.className)
						+ encodeAttributes(attributes, action) + encode(String.valueOf(clientID));

		for (Iterator s= eventStreams.iterator(); s.hasNext(); )
		{
			try
			{
				writeFrame((OutputStream) s.next(), event);
			}
			catch (IOException e)
			{
				s.remove();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Console
	////////////////////////////////////////////////////////////////////////

	/**
	 * Reads console commands until quit (returns true) or the end of the input (returns false).
	 * Changes made here carry the client id 0.
	 */
	public boolean console(Reader input, PrintStream out)
	throws IOException
	{
		BufferedReader	in= new BufferedReader(input);
		String			line;

		while ((line= in.readLine()) != null)
		{
			String[]	fields= line.trim().split("\\s*;\\s*");
			String		first= fields[0];
			int			blank= first.indexOf(' ');
			String		command= (blank < 0) ? first : first.substring(0, blank);
			String		argument= (blank < 0) ? "" : first.substring(blank + 1).trim();

			try
			{
				if ("quit".equals(command))
				{
					return(true);
				}
				else if ("list".equals(command))
				{
					synchronized (this)
					{
						for (Iterator o= objects.values().iterator(); o.hasNext(); )
						{
							out.println(describe((Entry) o.next()));
						}
					}
				}
				else if ("create".equals(command) && (fields.length >= 2))
				{
					List	changes= consoleChanges(fields, 2);
					String	dn= fields[1];
					int		last= dn.lastIndexOf('\\');

					synchronized (this)
					{
						VRTestClassSchema	classSchema= schema.getClassSchema(argument);

						if (classSchema == null)
						{
							throw new ServerError("Class schema '" + argument + "' undefined.");
						}
						changes.add(0, change(classSchema.getNamingAttributeSchema().getName(), dn.substring(last + 1), "ADD"));
						if (schema.isHierarchical())
						{
							changes.add(change(OBJECT_PATH, (last < 0) ? ROOT_PATH : dn.substring(0, last + 1), "ADD"));
						}
						out.println(describe(create(argument, changes, 0)));
					}
				}
				else if ("modify".equals(command))
				{
					synchronized (this)
					{
						Entry	entry= consoleObject(argument);

						modify(entry, consoleChanges(fields, 1), 0);
						out.println(describe(entry));
					}
				}
				else if ("delete".equals(command))
				{
					synchronized (this)
					{
						Entry	entry= consoleObject(argument);

						delete(entry, 0);
						out.println("deleted " + dn(entry));
					}
				}
				else if (command.length() != 0)
				{
					out.println(HELP);
				}
			}
			catch (ServerError e)
			{
				out.println("error: " + e.getMessage());
			}
		}
		return(false);
	}

	private Entry consoleObject(String dnOrHandle)
	throws ServerError
	{
		if (dnOrHandle.startsWith("\\"))
		{
			Entry	entry= lookup(dnOrHandle);

			if (entry == null)
			{
				throw new ServerError("No object '" + dnOrHandle + "'.");
			}
			return(entry);
		}
		try
		{
			return(object(Long.parseLong(dnOrHandle)));
		}
		catch (NumberFormatException e)
		{
			throw new ServerError("No object '" + dnOrHandle + "'.");
		}
	}

	/**
	 * Turns "attr=value" (ADD), "-attr=value" (REMOVE) and "-attr" (REMOVE all) fields into changes.
	 */
	private static List consoleChanges(String[] fields, int first)
	{
		List	changes= new ArrayList();

		for (int f= first; f < fields.length; f++)
		{
			String	field= fields[f];
			boolean	remove= field.startsWith("-");
			int		equals= field.indexOf('=');
			String	name= field.substring(remove ? 1 : 0, (equals < 0) ? field.length() : equals).trim();
			String	value= (equals < 0) ? "" : field.substring(equals + 1).trim();

			if (name.length() != 0)
			{
				changes.add(change(name, value, remove ? "REMOVE" : "ADD"));
			}
		}
		return(changes);
	}

	private static List change(String name, String value, String action)
	{
		List	change= new ArrayList();

		change.add(name);
		change.add(value);
		change.add(action);
		return(change);
	}

	private String describe(Entry entry)
	{
		StringBuffer	text= new StringBuffer();

		text.append(entry.handle).append(' ').append(entry.className).append(' ').append(dn(entry));
		for (Iterator a= entry.attributes.iterator(); a.hasNext(); )
		{
			String[]	attribute= (String[]) a.next();

			text.append("; ").append(attribute[0]).append('=').append(attribute[1]);
		}
		return(text.toString());
	}

	////////////////////////////////////////////////////////////////////////
	// Encoding and framing
	////////////////////////////////////////////////////////////////////////

	private static String reply(String type, String value)
	{
		return(encode(type) + ((value == null) ? "" : encode(value)));
	}

	private static String encode(String string)
	{
		StringBuffer	buffer= new StringBuffer("{");

		for (int i= 0; i < string.length(); i++)
		{
			char	c= string.charAt(i);

			if ((c == '{') || (c == '}') || (c == '\\'))
			{
				buffer.append('\\');
			}
			buffer.append(c);
		}
		return(buffer.append('}').toString());
	}

	/**
	 * {{{name}{value}{action}}...}; String[] entries are attribute values (with the action given)
	 * or applied changes (with their own action).
	 */
	private static String encodeAttributes(List attributes, String action)
	{
		StringBuffer	buffer= new StringBuffer("{");

		for (Iterator a= attributes.iterator(); a.hasNext(); )
		{
			String[]	attribute= (String[]) a.next();

			buffer.append('{').append(encode(attribute[0])).append(encode(attribute[1]))
				.append(encode((action == null) ? attribute[2] : action)).append('}');
		}
		return(buffer.append('}').toString());
	}

	/**
	 * Parses a message body into its top-level groups: a group holding groups becomes a List, any
	 * other group a String ("{}" is the empty String, read as an empty list where one is expected).
	 */
	private static List parse(String body)
	{
		List	groups= new ArrayList();
		int[]	index= { 0 };

		while (skipTo(body, index))
		{
			groups.add(group(body, index));
		}
		return(groups);
	}

	private static boolean skipTo(String body, int[] index)
	{
		while ((index[0] < body.length()) && (body.charAt(index[0]) != '{') && (body.charAt(index[0]) != '}'))
		{
			index[0]++;
		}
		return((index[0] < body.length()) && (body.charAt(index[0]) == '{'));
	}

	private static Object group(String body, int[] index)
	{
		index[0]++;
		int	start= index[0];

		while ((start < body.length()) && Character.isWhitespace(body.charAt(start)))
		{
			start++;
		}
		if ((start < body.length()) && (body.charAt(start) == '{'))
		{
			List	groups= new ArrayList();

			while (skipTo(body, index))
			{
				groups.add(group(body, index));
			}
			index[0]++;
			return(groups);
		}

		StringBuffer	buffer= new StringBuffer();

		while ((index[0] < body.length()) && (body.charAt(index[0]) != '}'))
		{
			char	c= body.charAt(index[0]++);

			if ((c == '\\') && (index[0] < body.length()))
			{
				c= body.charAt(index[0]++);
			}
			buffer.append(c);
		}
		index[0]++;
		return(buffer.toString());
	}

	private static String string(List tokens, int index)
	{
		Object	token= (index < tokens.size()) ? tokens.get(index) : null;

		return((token instanceof String) ? (String) token : "");
	}

	private static List list(List tokens, int index)
	{
		Object	token= (index < tokens.size()) ? tokens.get(index) : null;

		return((token instanceof List) ? (List) token : new ArrayList());
	}

	private static long toHandle(List tokens, int index)
	throws ServerError
	{
		try
		{
			return(Long.parseLong(string(tokens, index)));
		}
		catch (NumberFormatException e)
		{
			throw new ServerError("Illegal handle '" + string(tokens, index) + "'.");
		}
	}

	private static String readFrame(DataInputStream in)
	throws IOException
	{
		byte[]	body= new byte[in.readInt()];

		in.readFully(body);
		return(new String(body, "UTF-16BE"));
	}

	private static void writeFrame(OutputStream out, String body)
	throws IOException
	{
		byte[]	bytes= body.getBytes("UTF-16BE");
		byte[]	packet= new byte[4 + bytes.length];

		packet[0]= (byte) (bytes.length >> 24);
		packet[1]= (byte) (bytes.length >> 16);
		packet[2]= (byte) (bytes.length >> 8);
		packet[3]= (byte) bytes.length;
		System.arraycopy(bytes, 0, packet, 4, bytes.length);
		synchronized (out)
		{
			out.write(packet);
			out.flush();
		}
	}
}
