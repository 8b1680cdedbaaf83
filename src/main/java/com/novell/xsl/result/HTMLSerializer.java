package com.novell.xsl.result;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Writes the result tree as HTML (xsl:output method="html"): no XML declaration, no end tag for
 * empty elements such as br, no escaping in script and style, boolean attributes in their short
 * form, and processing instructions ending with "&gt;". Elements in a namespace are written as
 * XML. Output is indented unless the options say otherwise.
 */
public class HTMLSerializer extends XMLSerializer
{
	/**
	 * Creates a serializer without an output stream; one must be set with setStream before
	 * output.
	 */
	public HTMLSerializer()
	{
	}

	/**
	 * Creates a serializer that writes to the given stream.
	 *
	 * @param stream the stream the result document is written to
	 */
	public HTMLSerializer(final OutputStream stream)
	{
		super(stream);
	}

	protected boolean getDefaultIndent()
	{
		// HTML output is indented unless indent="no" is given.
		return true;
	}

	/**
	 * HTML has no XML declaration.
	 */
	protected void writeDeclaration(final String encoding)
	{
	}

	/**
	 * Writes &lt;!DOCTYPE html ...&gt; if a public or a system identifier was given.
	 */
	protected void writeDoctype(final String rootName, final String publicId,
	  final String systemId) throws ResultException
	{
		// Without either identifier, no DOCTYPE is written.
		if (publicId == null && systemId == null)
			return;
		final StringBuffer buffer = new StringBuffer("<!DOCTYPE html");
		if (publicId != null)
		{
			buffer.append(" PUBLIC \"").append(publicId).append('"');
			if (systemId != null)
				buffer.append(" \"").append(systemId).append('"');
		}
		else
			buffer.append(" SYSTEM \"").append(systemId).append('"');
		buffer.append(">\n");
		write(buffer.toString(), false);
	}

	/**
	 * An empty HTML element is closed with an end tag, except the elements that never have one.
	 */
	protected void writeEmptyElementEnd(final String qName, final String namespaceUri)
	  throws ResultException
	{
		// An element in a namespace ends as in XML, with "/>".
		if (namespaceUri.length() > 0)
			super.writeEmptyElementEnd(qName, namespaceUri);
		else if (EMPTY_ELEMENTS.contains(qName.toLowerCase(Locale.ENGLISH)))
			write(">", false);
		else
			write("></" + qName + ">", false);
	}

	protected boolean isRawText(final String qName, final String namespaceUri)
	{
		if (namespaceUri.length() > 0)
			return false;
		final String name = qName.toLowerCase(Locale.ENGLISH);
		return name.equals("script") || name.equals("style");
	}

	/**
	 * A boolean attribute whose value is its name is written as the name alone; in other values
	 * only &amp; (not before "{") and the double quote are escaped.
	 */
	protected void writeAttribute(final String qName, final String value,
	  final String elementNamespaceUri) throws ResultException
	{
		if (elementNamespaceUri.length() > 0)
		{
			super.writeAttribute(qName, value, elementNamespaceUri);
			return;
		}
		// For example, selected="SELECTED" is written as " selected".
		if (value.equalsIgnoreCase(qName) &&
		  BOOLEAN_ATTRIBUTES.contains(qName.toLowerCase(Locale.ENGLISH)))
		{
			write(" " + qName, false);
			return;
		}
		final int length = value.length();
		final StringBuffer buffer = new StringBuffer(length + 16);
		for (int i = 0; i < length; ++i)
		{
			final char c = value.charAt(i);
			// "a&b" gives "a&amp;b", while "a&{b}" keeps its "&". A trailing "&" is escaped.
			if (c == '&' && (i + 1 == length || value.charAt(i + 1) != '{'))
				buffer.append("&amp;");
			else if (c == '"')
				buffer.append("&quot;");
			else
				buffer.append(c);
		}
		write(" " + qName + "=\"", false);
		// The value may use character references for characters the encoding lacks. The name and
		// the quotes may not.
		write(buffer.toString(), true);
		write("\"", false);
	}

	protected String getPIEnd()
	{
		// A processing instruction ends with ">", not "?>".
		return ">";
	}

	private static final Set EMPTY_ELEMENTS = new HashSet(Arrays.asList(new String[] {
		"area", "base", "basefont", "br", "col", "frame", "hr", "img", "input", "isindex",
		"link", "meta", "param"}));

	private static final Set BOOLEAN_ATTRIBUTES = new HashSet(Arrays.asList(new String[] {
		"checked", "compact", "declare", "defer", "disabled", "ismap", "multiple", "nohref",
		"noresize", "noshade", "nowrap", "readonly", "selected"}));
}
