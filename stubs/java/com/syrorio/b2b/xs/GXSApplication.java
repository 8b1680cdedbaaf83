// Stand-in for the outside service runtime (com.syrorio.b2b.xs): the application behind the
// services of one context. It holds objects (class, name, attributes) under associations it
// makes, saved in <folder>/objects.ser. Execute applies add, modify, delete, rename, move and
// query to them; GetEvents applies the changes a person left in <folder>/drop (*.txt, in name
// order, one change a line, see GXSConsole) and returns them as events; GetSchema returns
// <folder>/schema.xml (a <schema-def> element).
package com.syrorio.b2b.xs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class GXSApplication {
	private static final List METHODS = Arrays.asList(new String[] { "Initialize", "GetSchema",
			"Shutdown", "InitializeSubscriber", "Execute", "InitializePublisher", "GetEvents" });

	private static final List CHANGES = Arrays.asList(new String[] { "add", "modify", "delete",
			"rename", "move" });

	static boolean isMethod(String method) {
		return METHODS.contains(method);
	}

	/**
	 * One object of the application.
	 */
	static class Entry implements Serializable {
		String className;
		String name;
		/** attribute name to List of String values */
		Map attrs = new TreeMap(String.CASE_INSENSITIVE_ORDER);
	}

	private File folder;
	/** association to Entry */
	private Map objects = new HashMap();

	GXSApplication(File folder) {
		this.folder = folder;
		File saved = new File(folder, "objects.ser");
		if (saved.isFile()) {
			try {
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved));
				try {
					objects = (Map) in.readObject();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				System.err.println("GXS: cannot read " + saved + ": " + e);
			}
		}
	}

	synchronized Document call(String method, Document input) throws GXSException {
		Document out;
		try {
			out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new GXSException("No DOM", e);
		}
		Element nds = (Element) out.appendChild(out.createElement("nds"));
		nds.setAttribute("dtdversion", "2.0");

		if (method.equals("GetEvents")) {
			getEvents(nds.appendChild(out.createElement("input")));
			return out;
		}

		Element output = (Element) nds.appendChild(out.createElement("output"));
		if (method.equals("Execute")) {
			Element in = child(input.getDocumentElement(), "input");
			for (Node c = in == null ? null : in.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE) {
					execute((Element) c, output);
				}
			}
			save();
		} else if (method.equals("GetSchema")) {
			File schema = new File(folder, "schema.xml");
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(schema);
				output.appendChild(out.importNode(doc.getDocumentElement(), true));
				status(output, "success", null, null);
			} catch (Exception e) {
				status(output, "error", null, "Cannot read the schema file " + schema + ": " + e);
			}
		} else {
			if (method.equals("Shutdown")) {
				save();
			}
			status(output, "success", null, method + " of " + folder.getName() + ": "
					+ objects.size() + " objects");
		}
		return out;
	}

	// ---- Execute -----------------------------------------------------

	private void execute(Element command, Element output) {
		String verb = command.getTagName();
		String eventId = command.getAttribute("event-id");
		String association = text(child(command, "association"));
		Entry entry = (Entry) objects.get(association);

		if (verb.equals("add")) {
			entry = new Entry();
			entry.className = command.getAttribute("class-name");
			entry.name = command.getAttribute("dest-dn").length() > 0
					? command.getAttribute("dest-dn") : command.getAttribute("src-dn");
			for (Iterator a = children(command, "add-attr").iterator(); a.hasNext();) {
				Element attr = (Element) a.next();
				values(entry, attr.getAttribute("attr-name")).addAll(texts(attr, "value"));
			}
			association = UUID.randomUUID().toString();
			objects.put(association, entry);

			Element added = append(output, "add-association", association);
			added.setAttribute("dest-dn", command.getAttribute("src-dn"));
			added.setAttribute("event-id", eventId);
		} else if (verb.equals("query")) {
			query(command, output);
			return;
		} else if (!verb.equals("modify") && !verb.equals("delete") && !verb.equals("rename")
				&& !verb.equals("move")) {
			status(output, "error", eventId, "Unsupported command " + verb);
			return;
		} else if (entry == null) {
			status(output, "error", eventId, "No object with association " + association);
			return;
		} else if (verb.equals("modify")) {
			for (Iterator a = children(command, "modify-attr").iterator(); a.hasNext();) {
				Element attr = (Element) a.next();
				List values = values(entry, attr.getAttribute("attr-name"));
				for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) {
					if (c.getNodeName().equals("remove-all-values")) {
						values.clear();
					} else if (c.getNodeName().equals("remove-value")) {
						values.removeAll(texts((Element) c, "value"));
					} else if (c.getNodeName().equals("add-value")) {
						values.addAll(texts((Element) c, "value"));
					}
				}
			}
		} else if (verb.equals("delete")) {
			objects.remove(association);
		} else if (verb.equals("rename")) {
			String newName = text(child(command, "new-name"));
			List cn = (List) entry.attrs.get("CN");
			if (cn != null) {
				cn.remove(leaf(entry.name));
				cn.add(newName);
			}
			entry.name = join(parent(entry.name), newName);
		} else {
			Element parent = child(command, "parent");
			Entry container = parent == null ? null
					: (Entry) objects.get(text(child(parent, "association")));
			String parentName = container != null ? container.name
					: parent == null ? "" : parent.getAttribute("dest-dn");
			entry.name = join(parentName, leaf(entry.name));
		}
		status(output, "success", eventId, null);
	}

	private void query(Element query, Element output) {
		String association = text(child(query, "association"));
		String base = query.getAttribute("dest-dn");
		String scope = query.getAttribute("scope");
		List classes = new ArrayList();
		for (Iterator c = children(query, "search-class").iterator(); c.hasNext();) {
			classes.add(((Element) c.next()).getAttribute("class-name"));
		}
		if (classes.isEmpty() && query.getAttribute("class-name").length() > 0) {
			classes.add(query.getAttribute("class-name"));
		}

		for (Iterator o = objects.entrySet().iterator(); o.hasNext();) {
			Map.Entry me = (Map.Entry) o.next();
			Entry entry = (Entry) me.getValue();

			if (association.length() > 0 ? !association.equals(me.getKey())
					: !inScope(entry.name, base, scope) || !matches(entry, classes, query)) {
				continue;
			}

			Element instance = append(output, "instance", null);
			instance.setAttribute("class-name", entry.className);
			instance.setAttribute("src-dn", entry.name);
			append(instance, "association", (String) me.getKey());
			for (Iterator r = children(query, "read-attr").iterator(); r.hasNext();) {
				String name = ((Element) r.next()).getAttribute("attr-name");
				for (Iterator a = entry.attrs.keySet().iterator(); a.hasNext();) {
					String attrName = (String) a.next();
					if ((name.length() == 0 || name.equalsIgnoreCase(attrName))
							&& !values(entry, attrName).isEmpty()) {
						Element attr = append(instance, "attr", null);
						attr.setAttribute("attr-name", attrName);
						for (Iterator v = values(entry, attrName).iterator(); v.hasNext();) {
							append(attr, "value", (String) v.next());
						}
					}
				}
			}
		}
		status(output, "success", query.getAttribute("event-id"), null);
	}

	private static boolean inScope(String name, String base, String scope) {
		if (base.length() == 0) {
			return true;
		}
		if (scope.equals("entry")) {
			return name.equalsIgnoreCase(base);
		}
		if (scope.equals("subordinates")) {
			return parent(name).equalsIgnoreCase(base);
		}
		return name.equalsIgnoreCase(base) || name.toLowerCase().startsWith(base.toLowerCase() + "\\");
	}

	private boolean matches(Entry entry, List classes, Element query) {
		boolean found = classes.isEmpty();
		for (Iterator c = classes.iterator(); c.hasNext();) {
			found |= entry.className.equalsIgnoreCase((String) c.next());
		}
		for (Iterator s = children(query, "search-attr").iterator(); found && s.hasNext();) {
			Element attr = (Element) s.next();
			found = values(entry, attr.getAttribute("attr-name")).containsAll(texts(attr, "value"));
		}
		return found;
	}

	// ---- GetEvents ---------------------------------------------------

	/**
	 * Applies each line of the drop files and appends its event; a file is deleted once read.
	 */
	private void getEvents(Node input) {
		File[] files = new File(folder, "drop").listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().endsWith(".txt")) {
				continue;
			}
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						new FileInputStream(files[i]), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
							change(line, (Element) input);
						}
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				System.err.println("GXS: cannot read " + files[i] + ": " + e);
				continue;
			}
			files[i].delete();
		}
		save();
	}

	/**
	 * One change: "add CLASS NAME; attr=value; ...", "modify NAME; attr=value; attr=; ...",
	 * "delete NAME", "rename NAME; NEW-NAME", "move NAME; NEW-CONTAINER". In a modify, attr=value
	 * replaces the attribute's values and attr= removes them.
	 */
	private void change(String line, Element input) {
		String[] parts = line.split(";");
		String[] head = parts[0].trim().split("\\s+", 2);
		String verb = head[0];
		String name = head.length > 1 ? head[1] : "";
		Entry entry = null;
		String association = null;

		if (verb.equals("add")) {
			head = name.split("\\s+", 2);
			entry = new Entry();
			entry.className = head[0];
			entry.name = head.length > 1 ? head[1] : "";
			association = UUID.randomUUID().toString();
		} else {
			for (Iterator o = objects.entrySet().iterator(); o.hasNext();) {
				Map.Entry me = (Map.Entry) o.next();
				if (((Entry) me.getValue()).name.equalsIgnoreCase(name)) {
					association = (String) me.getKey();
					entry = (Entry) me.getValue();
				}
			}
		}
		String argument = parts.length > 1 ? parts[1].trim() : "";
		if (entry == null || entry.name.length() == 0 || (verb.equals("rename") || verb.equals("move"))
				&& argument.length() == 0 || !CHANGES.contains(verb)) {
			System.err.println("GXS: change not understood or no such object: " + line);
			return;
		}

		Element event = append(input, verb, null);
		event.setAttribute("class-name", entry.className);
		event.setAttribute("src-dn", entry.name);
		append(event, "association", association);

		if (verb.equals("add") || verb.equals("modify")) {
			Map changed = new TreeMap(String.CASE_INSENSITIVE_ORDER);
			for (int i = 1; i < parts.length; i++) {
				int eq = parts[i].indexOf('=');
				if (eq > 0) {
					String attrName = parts[i].substring(0, eq).trim();
					if (!changed.containsKey(attrName)) {
						changed.put(attrName, new ArrayList());
					}
					if (parts[i].substring(eq + 1).trim().length() > 0) {
						((List) changed.get(attrName)).add(parts[i].substring(eq + 1).trim());
					}
				}
			}
			for (Iterator a = changed.keySet().iterator(); a.hasNext();) {
				String attrName = (String) a.next();
				List values = (List) changed.get(attrName);
				values(entry, attrName).clear();
				values(entry, attrName).addAll(values);

				Element attr = append(event, verb.equals("add") ? "add-attr" : "modify-attr", null);
				attr.setAttribute("attr-name", attrName);
				Element holder = attr;
				if (verb.equals("modify")) {
					append(attr, "remove-all-values", null);
					holder = values.isEmpty() ? null : append(attr, "add-value", null);
				}
				for (Iterator v = values.iterator(); v.hasNext();) {
					append(holder, "value", (String) v.next());
				}
			}
			objects.put(association, entry);
		} else if (verb.equals("delete")) {
			objects.remove(association);
		} else if (verb.equals("rename")) {
			append(event, "new-name", argument);
			entry.name = join(parent(entry.name), argument);
		} else {
			append(event, "parent", null).setAttribute("src-dn", argument);
			entry.name = join(argument, leaf(entry.name));
		}
	}

	// ---- helpers -----------------------------------------------------

	private void save() {
		try {
			folder.mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
					new File(folder, "objects.ser")));
			try {
				out.writeObject(objects);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.err.println("GXS: cannot save the objects in " + folder + ": " + e);
		}
	}

	private static List values(Entry entry, String attrName) {
		List values = (List) entry.attrs.get(attrName);
		if (values == null) {
			values = new ArrayList();
			entry.attrs.put(attrName, values);
		}
		return values;
	}

	/** Names are paths with back slashes, as "users\jdoe". */
	private static String parent(String name) {
		return name.lastIndexOf('\\') < 0 ? "" : name.substring(0, name.lastIndexOf('\\'));
	}

	private static String leaf(String name) {
		return name.substring(name.lastIndexOf('\\') + 1);
	}

	private static String join(String parent, String leaf) {
		return parent.length() == 0 ? leaf : parent.endsWith("\\") ? parent + leaf : parent + "\\" + leaf;
	}

	private static void status(Element output, String level, String eventId, String message) {
		Element status = append(output, "status", message);
		status.setAttribute("level", level);
		if (eventId != null && eventId.length() > 0) {
			status.setAttribute("event-id", eventId);
		}
	}

	private static Element append(Node parent, String tag, String text) {
		Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
		if (text != null) {
			e.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		return e;
	}

	private static Element child(Element parent, String tag) {
		List list = children(parent, tag);
		return list.isEmpty() ? null : (Element) list.get(0);
	}

	private static List children(Element parent, String tag) {
		List list = new ArrayList();
		for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(tag)) {
				list.add(c);
			}
		}
		return list;
	}

	private static List texts(Element parent, String tag) {
		List list = new ArrayList();
		for (Iterator i = children(parent, tag).iterator(); i.hasNext();) {
			list.add(text((Element) i.next()));
		}
		return list;
	}

	/** The text of an element's own text children; "" for none or no element. */
	private static String text(Element e) {
		StringBuffer sb = new StringBuffer();
		for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(c.getNodeValue());
			}
		}
		return sb.toString();
	}
}
