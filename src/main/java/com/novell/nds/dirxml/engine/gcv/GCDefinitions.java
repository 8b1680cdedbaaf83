package com.novell.nds.dirxml.engine.gcv;

import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.NodeImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of global configuration values, read from a document
 * &lt;configuration-values&gt;&lt;definitions&gt;&lt;definition name display-name type&gt;
 * &lt;description/&gt;&lt;value/&gt;&lt;/definition&gt;...; its values replace the
 * ~name~ references in strings and documents.
 */
public class GCDefinitions
{
	/** The values in the order they were added */
	private List values = new ArrayList();
	/** The values by name */
	private Map valuesByName = new HashMap();

	public GCDefinitions()
	{
	}

	/**
	 * Reads the definitions of a configuration-values document.
	 *
	 * @throws GCVException if the document is not a configuration-values
	 *             document or a definition is invalid
	 */
	public static GCDefinitions construct(Document doc) throws GCVException
	{
		GCDefinitions defs = new GCDefinitions();
		defs.read(doc);
		return defs;
	}

	/**
	 * Appends the definitions of a configuration-values document.
	 */
	void read(Document doc) throws GCVException
	{
		Element root = (doc == null) ? null : doc.getDocumentElement();
		// The root's local name must be configuration-values; its node name is used instead when
		// the document was built without namespaces.
		if (root == null || !"configuration-values".equals(root.getLocalName() == null ? root.getNodeName() : root.getLocalName())) {
			throw new GCVException("The document is not a configuration-values document");
		}
		// Finds non-namespaced definition elements at any depth below the root, not only under
		// definitions.
		NodeList nl = root.getElementsByTagNameNS(null, "definition");
		for (int i = 0; i < nl.getLength(); i++) {
			// A later definition of the same name replaces the earlier one in its position, as
			// appendValue does.
			appendValue(readDefinition((Element)nl.item(i)));
		}
	}

	/**
	 * Reads one definition element.
	 */
	private static GCValue readDefinition(Element def) throws GCVException
	{
		String name = def.getAttributeNS(null, "name");
		String typeName = def.getAttributeNS(null, "type");
		// A missing type attribute means string.
		int type = (typeName == null || typeName.length() == 0) ? GCValue.TYPE_STRING : GCValue.getType(typeName);
		if (type < 0) {
			throw new GCVException("Unknown type " + typeName + " of global configuration value " + name);
		}
		GCValue value = GCValue.construct(name, def.getAttributeNS(null, "display-name"), type);
		String ref = def.getAttributeNS(null, "display-name-ref");
		if (ref != null && ref.length() != 0) {
			value.setDisplayNameRef(ref);
		}
		// Type-specific attributes, such as the integer range, are read before the value, so
		// setValue checks the value against them.
		value.readAttributes(def);
		for (Node child = def.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String childName = child.getLocalName() == null ? child.getNodeName() : child.getLocalName();
			// Other child elements are ignored. With several value elements, the last one wins.
			if (childName.equals("description")) {
				value.setDescription(XdsUtil.getNodeText(child));
				ref = ((Element)child).getAttributeNS(null, "description-ref");
				if (ref != null && ref.length() != 0) {
					value.setDescriptionRef(ref);
				}
			} else if (childName.equals("value")) {
				value.setValue(XdsUtil.getNodeText(child));
			}
		}
		return value;
	}

	/**
	 * Adds a value; a value of the same name is replaced in its place.
	 */
	public void appendValue(GCValue value)
	{
		GCValue old = (GCValue)valuesByName.put(value.getName(), value);
		if (old != null) {
			// The replacement keeps the old value's position in iteration order.
			values.set(values.indexOf(old), value);
		} else {
			values.add(value);
		}
	}

	/**
	 * @return the value of that name, or null
	 */
	public GCValue getValue(String name)
	{
		return (GCValue)valuesByName.get(name);
	}

	/**
	 * @return an Iterator of the GCValues, in the order they were added
	 */
	public Iterator iterator()
	{
		return values.iterator();
	}

	/**
	 * Adds the values of other whose names are not defined here: the values
	 * already here (the driver's) win over other's (the driver set's).
	 */
	public void merge(GCDefinitions other)
	{
		for (Iterator i = other.iterator(); i.hasNext();) {
			GCValue value = (GCValue)i.next();
			// Names already here are kept, so the object merge is called on decides which side
			// wins.
			if (getValue(value.getName()) == null) {
				appendValue(value);
			}
		}
	}

	/**
	 * Replaces the ~name~ references in s[0].
	 *
	 * @return true if s[0] was changed
	 * @throws GCValueNotFoundException if a name is not defined
	 */
	public boolean apply(String [] s) throws GCValueNotFoundException
	{
		// A one-element array, so the changed string can be handed back in place.
		String result = substitute(s[0], null, 0);
		if (result == null) {
			return false;
		}
		s[0] = result;
		return true;
	}

	/**
	 * Replaces the ~name~ references in the text and attribute values of a
	 * document.
	 *
	 * @return true if the document was changed
	 * @throws GCValueNotFoundException if a name is not defined
	 */
	public boolean apply(Document d) throws GCValueNotFoundException
	{
		String uri = null;
		if (d instanceof NodeImpl) {
			uri = ((NodeImpl)d).getBaseURI();
		}
		return apply(d, uri);
	}

	private boolean apply(Node node, String uri) throws GCValueNotFoundException
	{
		boolean changed = false;
		short type = node.getNodeType();
		if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
			// Only text and CDATA nodes are substituted; comments and processing instructions are
			// left as they are.
			String result = substitute(node.getNodeValue(), uri, getLineNumber(node));
			if (result != null) {
				node.setNodeValue(result);
				changed = true;
			}
		} else if (type == Node.ELEMENT_NODE) {
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr attr = (Attr)attrs.item(i);
				// An attribute is reported at the line of its owning element.
				String result = substitute(attr.getValue(), uri, getLineNumber(node));
				if (result != null) {
					attr.setValue(result);
					changed = true;
				}
			}
		}
		// Every descendant is visited. The result is true if any node changed.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (apply(child, uri)) {
				changed = true;
			}
		}
		return changed;
	}

	private static int getLineNumber(Node node)
	{
		for (; node != null; node = node.getParentNode()) {
			// Walks up to the nearest ancestor with a known line; returns 0 when none has one.
			if (node instanceof NodeImpl && ((NodeImpl)node).getLineNumber() > 0) {
				return ((NodeImpl)node).getLineNumber();
			}
		}
		return 0;
	}

	/**
	 * Replaces each ~name~ in s by the value of name. A name is a run of
	 * letters, digits and the characters . _ - : between two tildes; a tilde
	 * not opening such a run is left alone.
	 *
	 * @return the new string, or null if s has no reference
	 */
	String substitute(String s, String uri, int line) throws GCValueNotFoundException
	{
		// With no tilde there can be no reference. Null tells callers that nothing changed.
		if (s == null || s.indexOf('~') < 0) {
			return null;
		}
		StringBuffer sb = null;
		int copied = 0;
		int start = s.indexOf('~');
		while (start >= 0) {
			int end = s.indexOf('~', start + 1);
			if (end < 0) {
				break;
			}
			String name = s.substring(start + 1, end);
			if (!isName(name)) {
				// The closing tilde may open the next reference. In "a~b c~d~", "b c" is not a
				// name, so the search restarts at the second tilde and finds ~d~.
				start = end;
				continue;
			}
			GCValue value = getValue(name);
			if (value == null) {
				// For a string, s[0] is left unchanged. In a document, nodes already visited keep
				// their replacements.
				throw new GCValueNotFoundException(name, uri, line);
			}
			if (sb == null) {
				sb = new StringBuffer(s.length());
			}
			// Substituted text is not scanned again, so a value containing ~x~ stays literal.
			sb.append(s.substring(copied, start)).append(value.getValue());
			copied = end + 1;
			start = s.indexOf('~', copied);
		}
		// Tildes that framed no name give null, the same as no tildes at all.
		if (sb == null) {
			return null;
		}
		sb.append(s.substring(copied));
		return sb.toString();
	}

	private static boolean isName(String name)
	{
		if (name.length() == 0) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII ones.
			if (!Character.isLetterOrDigit(c) && c != '.' && c != '_' && c != '-' && c != ':') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the values as a configuration-values document.
	 */
	Document writeXml()
	{
		// Written in iteration order, so reading the document back keeps the same order.
		Document doc = DocumentFactory.newDocument();
		Element root = doc.createElementNS(null, "configuration-values");
		doc.appendChild(root);
		Element defs = doc.createElementNS(null, "definitions");
		root.appendChild(defs);
		for (Iterator i = iterator(); i.hasNext();) {
			defs.appendChild(((GCValue)i.next()).toXml(doc));
		}
		return doc;
	}
}
