package com.novell.nds.dirxml.engine;

import com.novell.xml.dom.DOMWriter;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * Writes a DOM node for a trace: the content of sensitive elements (passwords,
 * values of sensitive attributes, elements marked is-sensitive="true") is
 * replaced by a comment, and the indent
 * string can be chosen.
 */
public class Trace_DOMWriter extends DOMWriter
{
	/** The comment written in place of the content of a sensitive element */
	public static final String SUPPRESSED = " content suppressed ";

	/**
	 * An attribute value that makes an element sensitive, such as
	 * attr-name="nspmPassword"; the value is compared ignoring case.
	 */
	public static class AttributeEntry
	{
		private String attrName;
		private String attrValue;

		public AttributeEntry(String attrName, String attrValue)
		{
			this.attrName = attrName;
			this.attrValue = attrValue;
		}

		public String getAttrName()
		{
			return attrName;
		}

		public String getAttrValue()
		{
			return attrValue;
		}
	}

	/**
	 * A sensitive element: always when it has no attribute entries, else when
	 * one of its attribute entries matches.
	 */
	public static class ElementEntry
	{
		private ExpandedQName name;
		private AttributeEntry [] attrs;

		public ElementEntry(ExpandedQName name, AttributeEntry [] attrs)
		{
			this.name = name;
			this.attrs = attrs;
		}

		public ExpandedQName getName()
		{
			return name;
		}

		public AttributeEntry [] getAttributes()
		{
			return attrs;
		}
	}

	/** The output writer (the same one the SAXWriter writes to) */
	private Writer out;
	/** The string written once per indent level */
	private String indentString = "\t";
	/** The sensitive elements: ExpandedQName to ElementEntry */
	private Map sensitiveElements;
	/** Element depth inside a sensitive element, 0 when outside of one */
	private int suppressDepth = 0;

	/**
	 * @param node the node to write
	 * @param writer the output writer
	 */
	public Trace_DOMWriter(Node node, Writer writer)
	{
		super(node, writer);
		out = writer;
	}

	/**
	 * @param indentString the string written once per indent level
	 */
	public void setIndentString(String indentString)
	{
		this.indentString = indentString;
	}

	/**
	 * @param map ExpandedQName to ElementEntry, may be null
	 */
	public void setSensitiveElements(Map map)
	{
		sensitiveElements = map;
	}

	public void startElement(String name, AttributeList attributes)
		throws SAXException
	{
		// Inside a sensitive element, nested start tags only deepen the count and write nothing.
		if (suppressDepth > 0) {
			suppressDepth++;
			return;
		}
		// The start tag and its attributes are still written. Only the content is suppressed.
		super.startElement(name, attributes);
		if (isSensitive(name, attributes)) {
			// The comment must be written before suppressDepth is set, because comment() drops its
			// output once the depth is above zero.
			comment(SUPPRESSED);
			suppressDepth = 1;
		}
	}

	public void endElement(String name) throws SAXException
	{
		// Nested end tags inside a sensitive element are dropped. Depth 1 is the sensitive element
		// itself, whose end tag is written.
		if (suppressDepth > 1) {
			suppressDepth--;
			return;
		}
		// Reset before writing, so output resumes after the sensitive element closes.
		suppressDepth = 0;
		try {
			if (!children) {
				closeStartTag();
			}
			else {
				// No newline after text (DOM type 3), so text content is not changed. indentLevel
				// is not yet decremented, so the end tag uses one level less and lines up with its
				// start tag.
				if (getIndent() && xmlSpace != XML_SPACE_PRESERVE && lastNode != 3) {
					out.write('\n');
					for (int i=0;i<indentLevel-1;i++) {
						out.write(indentString);
					}
				}
				out.write("</");
				out.write(name);
				out.write('>');
			}
			indentLevel--;
			popState();
			// Records an element (DOM type 1) as the last node, so the next element starts on a
			// new line.
			lastNode = 1;
		}
		catch (IOException ioe) {
			// SAX callbacks can only throw SAXException, so write failures are wrapped.
			throw new SAXException(ioe);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (suppressDepth == 0) {
			super.characters(ch, start, length);
		}
	}

	public void processingInstruction(String target, String data)
		throws SAXException
	{
		if (suppressDepth == 0) {
			super.processingInstruction(target, data);
		}
	}

	public void comment(String comment) throws SAXException
	{
		if (suppressDepth == 0) {
			super.comment(comment);
		}
	}

	protected void injectWhitespace(int nodeType) throws IOException
	{
		if (!getIndent() || xmlSpace == XML_SPACE_PRESERVE) {
			return;
		}
		// Only elements, processing instructions and comments (DOM types 1, 7, 8) get a line
		// break, and never right after text. For example, level 2 with a tab writes a newline and
		// two tabs.
		if ((nodeType == 1 || nodeType == 7 || nodeType == 8) && lastNode != 3) {
			out.write('\n');
			for (int i=0;i<indentLevel;i++) {
				out.write(indentString);
			}
		}
	}

	/**
	 * True if the element just started is marked is-sensitive="true", or listed
	 * as sensitive, by its name and, when the entry lists attributes, one of its
	 * attribute values.
	 */
	private boolean isSensitive(String name, AttributeList attributes)
	{
		// is-sensitive="true" applies even with no sensitive map. The value must be exactly
		// lowercase "true".
		if ("true".equals(attributes.getValue("is-sensitive"))) {
			return true;
		}
		if (sensitiveElements == null) {
			return false;
		}
		NamespaceName ns = namespaceStack.getNamespaceName(XMLUtil.getPrefix(name));
		// A prefix with no namespace binding never matches an entry.
		if (ns == null) {
			return false;
		}
		ElementEntry entry = (ElementEntry)sensitiveElements.get(
			new ExpandedQName(ns, XMLUtil.getLocalName(name)));
		if (entry == null) {
			return false;
		}
		AttributeEntry [] attrs = entry.getAttributes();
		// Null attributes mean the element is always sensitive. An empty array means it never is,
		// since the loop finds no match.
		if (attrs == null) {
			return true;
		}
		for (int i = 0; i < attrs.length; i++) {
			String value = attributes.getValue(attrs[i].getAttrName());
			if (value != null && value.equalsIgnoreCase(attrs[i].getAttrValue())) {
				return true;
			}
		}
		return false;
	}
}
