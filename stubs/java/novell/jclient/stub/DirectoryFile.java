// Part of the stand-in for the directory server host: reads and writes the directory file.
//
// <nds tree="TREE" server="\T=TREE\O=system\CN=server" driverset="\T=TREE\O=system\CN=DriverSet" key="base64">
//   <schema>
//     <attr-def name="CN" schema-id="2" syntax="3" flags="0"/>
//     <class-def name="User" schema-id="99" flags="2" super="Organizational Person" naming="CN" must="CN,Surname" may="..."/>
//     (a definition from a schema script may also have lower="1" upper="64" (attribute bounds),
//     containment="Organization,..." (class) and asn1="base64 of the DER object identifier")
//   </schema>
//   <entry id="65536" dn="\T=TREE\O=system\CN=admin" class="User" password="secret">
//     <attr name="Surname"><value>Admin</value></attr>
//     <attr name="DirXML-Associations"><value><part>\T=TREE\O=system\CN=DriverSet\CN=D1</part><part>1</part><part>assoc</part></value></attr>
//     <stream name="XmlData">text</stream>  (or encoding="base64", or file="path relative to this file")
//   </entry>
// </nds>
//
// Entries come parents first; values with several parts (see Values.parts) have one <part> each;
// octets in base64; DN values in any slash form. The schema elements also make the file a schema
// map for CacheWalker.
package novell.jclient.stub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import novell.jclient.JCValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectoryFile
{
	public static void load(Directory d, File file) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		d.tree = root.getAttribute("tree");
		if (root.hasAttribute("key"))
			d.key = Base64.getDecoder().decode(root.getAttribute("key"));
		NodeList entries = root.getElementsByTagName("entry");
		for (int i = 0; i < entries.getLength(); i++)
		{
			Element e = (Element) entries.item(i);
			if (e.hasAttribute("id"))
				d.nextID = Math.max(d.nextID, Long.parseLong(e.getAttribute("id")) + 1);
		}
		NodeList defs = root.getElementsByTagName("attr-def");
		for (int i = 0; i < defs.getLength(); i++)
		{
			Element e = (Element) defs.item(i);
			Schema.AttrDef a = d.schema.defineAttribute(id(e, "schema-id", d), e.getAttribute("name"),
					Integer.parseInt(e.getAttribute("syntax")), number(e, "flags"));
			a.lower = (int) number(e, "lower");
			a.upper = (int) number(e, "upper");
			a.asn1 = octets(e, "asn1");
		}
		defs = root.getElementsByTagName("class-def");
		for (int i = 0; i < defs.getLength(); i++)
		{
			Element e = (Element) defs.item(i);
			Schema.ClassDef c = d.schema.defineClass(id(e, "schema-id", d), e.getAttribute("name"), number(e, "flags"),
					Schema.list(e.getAttribute("super")), Schema.list(e.getAttribute("naming")),
					Schema.list(e.getAttribute("must")), Schema.list(e.getAttribute("may")));
			c.containment = Schema.list(e.getAttribute("containment"));
			c.asn1 = octets(e, "asn1");
		}
		d.nextID = Math.max(d.nextID, d.schema.maxID() + 1);
		List pending = new ArrayList();
		for (int i = 0; i < entries.getLength(); i++)
		{
			Element e = (Element) entries.item(i);
			List comps = DN.parse(e.getAttribute("dn"), "00.\\+=*'", null, d.tree);
			String[] rdn = (String[]) comps.get(comps.size() - 1);
			long parent = comps.size() == 1 ? 0 : d.find(comps.subList(0, comps.size() - 1));
			String className = e.getAttribute("class");
			if (rdn[0] == null)
			{
				String[] naming = d.schema.expanded(className, 0);
				rdn[0] = naming.length > 0 ? naming[0] : "CN";
			}
			long nextID = d.nextID;
			if (e.hasAttribute("id"))
				d.nextID = Long.parseLong(e.getAttribute("id"));
			Directory.Entry entry = d.newEntry(parent, d.canonicalName(rdn[0]), rdn[1], className);
			d.nextID = Math.max(nextID, entry.id + 1);
			if (parent == 0)
				d.rootID = entry.id;
			if (e.hasAttribute("password"))
				entry.password = e.getAttribute("password");
			pending.add(new Object[] { entry, e });
		}
		for (int i = 0; i < pending.size(); i++)
		{
			Directory.Entry entry = (Directory.Entry) ((Object[]) pending.get(i))[0];
			Element e = (Element) ((Object[]) pending.get(i))[1];
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element))
					continue;
				Element a = (Element) n;
				String name = d.canonicalName(a.getAttribute("name"));
				if (a.getNodeName().equals("stream"))
				{
					byte[] data;
					if (a.hasAttribute("file"))
						data = Files.readAllBytes(new File(file.getParentFile(), a.getAttribute("file")).toPath());
					else if ("base64".equals(a.getAttribute("encoding")))
						data = Base64.getDecoder().decode(a.getTextContent().trim());
					else
						data = a.getTextContent().getBytes("UTF-8");
					entry.streams.put(name.toLowerCase(), new Object[] { name, data, new novell.jclient.JCTimestamp() });
					continue;
				}
				Schema.AttrDef def = d.schema.attr(name);
				for (Node v = a.getFirstChild(); v != null; v = v.getNextSibling())
				{
					if (!(v instanceof Element))
						continue;
					List parts = new ArrayList();
					for (Node p = v.getFirstChild(); p != null; p = p.getNextSibling())
						if (p instanceof Element)
							parts.add(p.getTextContent());
					if (parts.isEmpty())
						parts.add(v.getTextContent());
					JCValue value = Values.newValue(def != null ? def.syntax : 3, name);
					Values.setParts(value, (String[]) parts.toArray(new String[parts.size()]));
					d.convertDNs(value, "00.\\+=*'", null, Directory.CANON);
					value.timestamp = new novell.jclient.JCTimestamp();
					d.modify(entry.id, new JCValue[] { withOperation(value) }, Directory.CANON, null);
				}
			}
		}
		if (root.hasAttribute("server"))
			d.serverID = d.lookup(root.getAttribute("server"), "00.\\+=*'", null);
		if (root.hasAttribute("driverset"))
			d.driverSetID = d.lookup(root.getAttribute("driverset"), "00.\\+=*'", null);
	}

	private static JCValue withOperation(JCValue v)
	{
		v.operation = 4;
		return v;
	}

	private static long id(Element e, String attr, Directory d)
	{
		return e.hasAttribute(attr) ? Long.parseLong(e.getAttribute(attr)) : d.nextID++;
	}

	private static long number(Element e, String attr)
	{
		String s = e.getAttribute(attr);
		return s.length() == 0 ? 0 : Long.decode(s).longValue();
	}

	private static byte[] octets(Element e, String attr)
	{
		return e.hasAttribute(attr) ? Base64.getDecoder().decode(e.getAttribute(attr)) : null;
	}

	/**
	 * Writes the whole directory, schema included.
	 */
	public static void save(Directory d, File file) throws Exception
	{
		File tmp = new File(file.getPath() + ".tmp");
		Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
		try
		{
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.write("<!-- The directory of the stand-in for the directory server host (novell.jclient.stub);\n"
					+ "     loaded with -Dnds.stub.file=<this file>, written back when the program ends. -->\n");
			w.write("<nds tree=\"" + esc(d.tree) + "\" server=\"" + esc(d.dnOf(d.serverID, Directory.CANON)) + "\"");
			if (d.driverSetID != 0 && d.entries.containsKey(Long.valueOf(d.driverSetID)))
				w.write(" driverset=\"" + esc(d.dnOf(d.driverSetID, Directory.CANON)) + "\"");
			if (d.key != null)
				w.write(" key=\"" + Base64.getEncoder().encodeToString(d.key) + "\"");
			w.write(">\n  <schema>\n");
			for (Iterator i = d.schema.attrs.values().iterator(); i.hasNext();)
			{
				Schema.AttrDef a = (Schema.AttrDef) i.next();
				w.write("    <attr-def name=\"" + esc(a.name) + "\" schema-id=\"" + a.id + "\" syntax=\"" + a.syntax
						+ "\" flags=\"" + a.flags + "\"");
				if (a.lower != 0 || a.upper != 0)
					w.write(" lower=\"" + a.lower + "\" upper=\"" + a.upper + "\"");
				if (a.asn1 != null)
					w.write(" asn1=\"" + Base64.getEncoder().encodeToString(a.asn1) + "\"");
				w.write("/>\n");
			}
			for (Iterator i = d.schema.classes.values().iterator(); i.hasNext();)
			{
				Schema.ClassDef c = (Schema.ClassDef) i.next();
				w.write("    <class-def name=\"" + esc(c.name) + "\" schema-id=\"" + c.id + "\" flags=\"" + c.flags
						+ "\" super=\"" + join(c.supers) + "\" naming=\"" + join(c.naming) + "\" must=\"" + join(c.must)
						+ "\" may=\"" + join(c.may) + "\"");
				if (!c.containment.isEmpty())
					w.write(" containment=\"" + join(c.containment) + "\"");
				if (c.asn1 != null)
					w.write(" asn1=\"" + Base64.getEncoder().encodeToString(c.asn1) + "\"");
				w.write("/>\n");
			}
			w.write("  </schema>\n");
			writeEntry(d, w, d.entry(d.rootID));
			w.write("</nds>\n");
		}
		finally
		{
			w.close();
		}
		if (!tmp.renameTo(file))
		{
			file.delete();
			tmp.renameTo(file);
		}
	}

	private static void writeEntry(Directory d, Writer w, Directory.Entry e) throws Exception
	{
		w.write("  <entry id=\"" + e.id + "\" dn=\"" + esc(d.dnOf(e.id, Directory.CANON)) + "\" class=\""
				+ esc(e.baseClass) + "\"");
		if (e.password != null)
			w.write(" password=\"" + esc(e.password) + "\"");
		w.write(">\n");
		for (Iterator i = e.attrs.values().iterator(); i.hasNext();)
		{
			List values = (List) i.next();
			if (values.isEmpty())
				continue;
			String name = ((JCValue) values.get(0)).attributeName;
			// the values the entry gets when it is made are not written
			List implied = new ArrayList();
			if (name.equalsIgnoreCase(e.rdnType))
				implied.add(e.rdnValue.toLowerCase());
			if (name.equalsIgnoreCase("Object Class"))
				for (Iterator k = d.schema.lineage(e.baseClass).iterator(); k.hasNext();)
					implied.add(((Schema.ClassDef) k.next()).name.toLowerCase());
			List written = new ArrayList();
			for (int k = 0; k < values.size(); k++)
				if (!implied.contains(Values.toText((JCValue) values.get(k)).toLowerCase()))
					written.add(values.get(k));
			if (written.isEmpty())
				continue;
			w.write("    <attr name=\"" + esc(name) + "\">");
			for (int k = 0; k < written.size(); k++)
			{
				String[] parts = Values.parts((JCValue) written.get(k));
				w.write("<value>");
				if (parts.length == 1)
					w.write(esc(parts[0]));
				else
					for (int p = 0; p < parts.length; p++)
						w.write("<part>" + esc(parts[p]) + "</part>");
				w.write("</value>");
			}
			w.write("</attr>\n");
		}
		for (Iterator i = e.streams.values().iterator(); i.hasNext();)
		{
			Object[] s = (Object[]) i.next();
			String text = text((byte[]) s[1]);
			w.write("    <stream name=\"" + esc((String) s[0]) + "\"");
			if (text == null)
				w.write(" encoding=\"base64\">" + Base64.getEncoder().encodeToString((byte[]) s[1]));
			else
				w.write(">" + esc(text));
			w.write("</stream>\n");
		}
		w.write("  </entry>\n");
		for (Iterator i = e.children.iterator(); i.hasNext();)
			writeEntry(d, w, d.entry(((Long) i.next()).longValue()));
	}

	/**
	 * The bytes as text if they are UTF-8 without control characters other than tab and new
	 * line, else null.
	 */
	private static String text(byte[] data)
	{
		try
		{
			String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c < 0x20 && c != '\t' && c != '\n')
					return null;
			}
			return s;
		}
		catch (CharacterCodingException e)
		{
			return null;
		}
	}

	private static String join(List l)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < l.size(); i++)
		{
			if (i > 0)
				s.append(',');
			s.append(esc((String) l.get(i)));
		}
		return s.toString();
	}

	private static String esc(String s)
	{
		if (s == null)
			return "";
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '&')
				out.append("&amp;");
			else if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '"')
				out.append("&quot;");
			else if (c == '\r')
				out.append("&#13;");
			else
				out.append(c);
		}
		return out.toString();
	}
}
