package com.novell.xsl.result;

import com.novell.io.CharEncodingException;
import com.novell.io.EncodingStreamWriter;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.NamespaceStack;
import com.novell.xml.util.XMLUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Writes the result tree as XML text (xsl:output method="xml") to an output stream. The start
 * tag of an element is held until its namespaces and attributes are known. Characters the
 * encoding lacks are written as character references.
 */
public class XMLSerializer implements ResultHandler, Serializer
{
	/**
	 * Creates a serializer without an output stream; one must be set with setStream before
	 * output.
	 */
	public XMLSerializer()
	{
	}

	/**
	 * Creates a serializer that writes to the given stream.
	 *
	 * @param stream the stream the result document is written to
	 */
	public XMLSerializer(final OutputStream stream)
	{
		this.stream = stream;
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#startDocument
	 */
	public void startDocument() throws ResultException
	{
		String encoding = (options == null) ? null : options.getEncoding();
		if (encoding == null)
			encoding = DEFAULT_ENCODING;
		try
		{
			try
			{
				writer = new EncodingStreamWriter(stream, encoding);
			}
			catch (final UnsupportedEncodingException e)
			{
				// an encoding that is not supported: UTF-8 is used instead
				encoding = DEFAULT_ENCODING;
				writer = new EncodingStreamWriter(stream, encoding);
			}
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new ResultException(e);
		}

		// All per-document state is reset, so one serializer can write several documents in turn.
		namespaces = new NamespaceStack();
		elements.clear();
		cdataBuffer.setLength(0);
		pendingName = null;
		written = false;
		doctypeWritten = false;
		noEscape = false;
		// Only an explicit indent option overrides the output method's default.
		indent = (options != null && options.isIndentSet()) ? options.getIndent() :
			getDefaultIndent();
		cdataElements = (options == null) ? null : options.getCdataSectionElements();

		// The declaration comes before anything else in the document.
		writeDeclaration(encoding);
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#endDocument
	 */
	public void endDocument() throws ResultException
	{
		// Collected CDATA text and a held start tag must be written before the final newline and
		// the flush.
		flushCData();
		closeStartTag(false);
		// The final newline is written only if a top-level node was written.
		if (indent && written)
			write(LINE_END, false);
		try
		{
			writer.flush();
		}
		catch (final IOException e)
		{
			throw new ResultException(e);
		}
		// Further output requires a new startDocument.
		writer = null;
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws IllegalNameException
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#startElement
	 */
	public void startElement(final String qName, final String namespaceUri)
	  throws IllegalNameException, IllegalNodeException, ResultException
	{
		// The name is checked before anything is written, so a refused name leaves the output
		// unchanged.
		if (!XMLUtil.isQName(qName))
			throw new IllegalNameException();
		flushCData();
		closeStartTag(false);
		// The DOCTYPE is written at most once, before the first element, and names that element as
		// the root.
		if (!doctypeWritten)
		{
			doctypeWritten = true;
			if (options != null)
				writeDoctype(qName, options.getDoctypePublic(), options.getDoctypeSystem());
		}
		indentChild();

		final Level level = new Level(qName, namespaceUri);
		if (cdataElements != null)
			level.cdata = cdataElements.contains(new ExpandedQName(new NamespaceName(namespaceUri),
				XMLUtil.getLocalName(qName)));
		elements.add(level);
		// Namespace declarations of this element stay in scope until its endElement pops them.
		namespaces.push();
		pendingName = qName;
		pendingNamespaces.clear();
		pendingAttributes.clear();
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#endElement
	 */
	public void endElement(final String qName) throws ResultException
	{
		flushCData();
		// A start tag still held means no content, so the element is closed as empty: "<a/>" in
		// XML.
		if (pendingName != null)
			closeStartTag(true);
		else
		{
			final Level level = currentLevel();
			// The end tag goes on its own line only after child nodes without text, so mixed
			// content keeps its exact text. Its depth is size - 1 because the element is still on
			// the stack.
			if (indent && level.hasChildren && !level.hasText)
				writeIndent(elements.size() - 1);
			write("</" + level.qName + ">", false);
		}
		elements.remove(elements.size() - 1);
		namespaces.pop();
	}

	/**
	 * See the ResultHandler interface for a description of this method. A second attribute of
	 * the same name replaces the first.
	 *
	 * @throws AttributeAfterChildException
	 * @throws IllegalNameException
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#attribute
	 */
	public void attribute(final String qName, final String value)
	  throws AttributeAfterChildException, IllegalNameException,
	  IllegalNodeException, ResultException
	{
		// Attributes are accepted only while the start tag is held. With no open element the node
		// is refused; after content it is AttributeAfterChildException.
		if (pendingName == null)
		{
			if (elements.isEmpty())
				throw new IllegalNodeException();
			throw new AttributeAfterChildException();
		}
		if (!XMLUtil.isQName(qName))
			throw new IllegalNameException();
		// Names and values alternate, so the step is 2. A repeated name keeps its first position
		// and takes the new value.
		for (int i = 0; i < pendingAttributes.size(); i += 2)
		{
			if (pendingAttributes.get(i).equals(qName))
			{
				pendingAttributes.set(i + 1, value);
				return;
			}
		}
		pendingAttributes.add(qName);
		pendingAttributes.add(value);
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#characters
	 */
	public void characters(final String data)
	  throws IllegalNodeException, ResultException
	{
		// Closing the start tag here means that any attribute arriving after text is refused.
		closeStartTag(false);
		final Level level = currentLevel();
		if (level != null)
			level.hasText = true;

		// the text of a cdata-section element is collected into one section
		if (level != null && level.cdata)
			cdataBuffer.append(data);
		else if (noEscape || (level != null && isRawText(level.qName, level.namespaceUri)))
			write(data, true);
		else
			write(escape(data, false), true);
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws IllegalNameException
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#processingInstruction
	 */
	public void processingInstruction(final String target, final String data)
	  throws IllegalNameException, IllegalNodeException, ResultException
	{
		if (!XMLUtil.isPITarget(target))
			throw new IllegalNameException();
		flushCData();
		closeStartTag(false);
		indentChild();
		// The space comes only with data: "<?t?>" or "<?t d?>".
		write("<?" + target + (data.length() > 0 ? " " + data : "") + getPIEnd(), false);
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#comment
	 */
	public void comment(final String data)
	  throws IllegalNodeException, ResultException
	{
		flushCData();
		closeStartTag(false);
		indentChild();
		// Character references are not allowed in a comment, so a character the encoding lacks is
		// error re1.
		write("<!--" + data + "-->", false);
	}

	/**
	 * See the ResultHandler interface for a description of this method. Only a declaration that
	 * is not already in scope is written.
	 *
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#namespace
	 */
	public void namespace(final String prefix, final NamespaceName namespaceName)
	  throws IllegalNodeException, ResultException
	{
		if (pendingName == null)
			throw new IllegalNodeException();
		// Declaring a prefix twice on one element lists it once; the later value is the one looked
		// up when the tag is written.
		if (namespaces.add(prefix, namespaceName) && !pendingNamespaces.contains(prefix))
			pendingNamespaces.add(prefix);
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#getOptions
	 */
	public SerializerOptions getOptions()
	{
		return options;
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#setOptions
	 */
	public void setOptions(final SerializerOptions options)
	{
		this.options = options;
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#getStream
	 */
	public OutputStream getStream()
	{
		return stream;
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#setStream
	 */
	public void setStream(final OutputStream stream)
	{
		this.stream = stream;
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#noTextEscaping
	 */
	public void noTextEscaping(final boolean noEscape)
	{
		this.noEscape = noEscape;
	}

	/**
	 * @return whether output is indented when the options do not say
	 */
	protected boolean getDefaultIndent()
	{
		return false;
	}

	/**
	 * Writes the XML declaration unless it is omitted.
	 */
	protected void writeDeclaration(final String encoding) throws ResultException
	{
		// With no options, the declaration is written.
		if (options != null && !options.getDeclaration())
			return;
		final String version = (options == null || options.getVersion() == null) ? "1.0" :
			options.getVersion();
		final StringBuffer buffer = new StringBuffer("<?xml version=\"");
		buffer.append(version).append("\" encoding=\"").append(encoding).append('"');
		// xsl:output always gives standalone (default "no"), so only "yes" is written
		if (options != null && options.getStandalone())
			buffer.append(" standalone=\"yes\"");
		buffer.append("?>").append(LINE_END);
		write(buffer.toString(), false);
	}

	/**
	 * Writes the document type declaration before the first element, if a system identifier was
	 * given.
	 */
	protected void writeDoctype(final String rootName, final String publicId,
	  final String systemId) throws ResultException
	{
		// Without a system identifier, no DOCTYPE is written, even if a public identifier was
		// given.
		if (systemId == null)
			return;
		final StringBuffer buffer = new StringBuffer("<!DOCTYPE ");
		buffer.append(rootName);
		if (publicId != null)
			buffer.append(" PUBLIC \"").append(publicId).append("\" \"");
		else
			buffer.append(" SYSTEM \"");
		buffer.append(systemId).append("\">").append(LINE_END);
		write(buffer.toString(), false);
	}

	/**
	 * Writes the end of the start tag of an element without content.
	 */
	protected void writeEmptyElementEnd(final String qName, final String namespaceUri)
	  throws ResultException
	{
		write("/>", false);
	}

	/**
	 * @return true if the text of the element is written without escaping
	 */
	protected boolean isRawText(final String qName, final String namespaceUri)
	{
		return false;
	}

	/**
	 * Writes one attribute, with a leading space.
	 */
	protected void writeAttribute(final String qName, final String value,
	  final String elementNamespaceUri) throws ResultException
	{
		write(" " + qName + "=", false);
		// The escaped value includes its quotes.
		write(escape(value, true), true);
	}

	/**
	 * @return the end of a processing instruction
	 */
	protected String getPIEnd()
	{
		return "?>";
	}

	/**
	 * Escapes text (XMLUtil.encodeText), or an attribute value with its quotes
	 * (XMLUtil.encodeAttribute).
	 */
	private static String escape(final String s, final boolean attribute)
	{
		final StringWriter writer = new StringWriter(s.length() + 16);
		try
		{
			if (attribute)
				XMLUtil.encodeAttribute(writer, s);
			else
				XMLUtil.encodeText(writer, s);
		}
		catch (IOException e)
		{
			// a StringWriter does not fail
		}
		return writer.toString();
	}

	/**
	 * Writes text to the output. Where allowed, a character the encoding lacks is written as a
	 * character reference; elsewhere it is an error.
	 *
	 * @param s the text
	 * @param charRefs whether character references may be written
	 * @throws ResultException re1 for a character that cannot be written, or an I/O error
	 */
	protected void write(final String s, final boolean charRefs) throws ResultException
	{
		// When references are not allowed, a character the encoding lacks raises re1.
		write(s, charRefs ? "&#" : null, ";");
	}

	/**
	 * Writes text, with a character the encoding lacks written as refStart, its number and
	 * refEnd; a null refStart makes it an error.
	 */
	private void write(final String s, final String refStart, final String refEnd)
	  throws ResultException
	{
		int offset = 0;
		final int length = s.length();
		try
		{
			while (offset < length)
			{
				try
				{
					// The rest is written in one call. Any character the encoding lacks is retried
					// after its reference.
					writer.write(s, offset, length - offset);
					return;
				}
				catch (final CharEncodingException e)
				{
					// The offset is relative to the part written; the bytes before the
					// character are kept by the writer.
					final int bad = offset + e.getOffset();
					final int value = e.getValue();
					if (refStart == null)
						throw new ResultException(ResultException.CANT_ENCODE_CHARACTER,
						  "#x" + Integer.toHexString(value));
					// The character is written as a decimal reference: for example, U+20AC gives
					// "&#8364;".
					writer.write(refStart + value + refEnd);
					// A supplementary character is reported at either half of its pair.
					if (value > 0xFFFF && Character.isHighSurrogate(s.charAt(bad)))
						offset = bad + 2;
					else
						offset = bad + 1;
				}
			}
		}
		catch (final IOException e)
		{
			throw new ResultException(e);
		}
	}

	/**
	 * Writes the text collected for a cdata-section element as a CDATA section, split where it
	 * contains "]]&gt;".
	 */
	private void flushCData() throws ResultException
	{
		if (cdataBuffer.length() == 0)
			return;
		final String data = cdataBuffer.toString();
		// The buffer is emptied before writing, so it is empty even if writing fails.
		cdataBuffer.setLength(0);
		final StringBuffer buffer = new StringBuffer("<![CDATA[");
		int start = 0;
		int end;
		while ((end = data.indexOf("]]>", start)) != -1)
		{
			// "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>": the first section ends after "]]",
			// and the ">" opens the next one.
			buffer.append(data, start, end + 2).append("]]><![CDATA[");
			start = end + 2;
		}
		buffer.append(data.substring(start)).append("]]>");
		// a character the encoding lacks is written between two sections
		write(buffer.toString(), "]]>&#", ";<![CDATA[");
	}

	/**
	 * Writes the held start tag, if any, with its namespace declarations and attributes.
	 *
	 * @param empty true if the element ends without content
	 */
	private void closeStartTag(final boolean empty) throws ResultException
	{
		if (pendingName == null)
			return;
		// startElement pushed this element's Level, so the held tag's Level is on top.
		final Level level = currentLevel();
		write("<" + pendingName, false);
		for (int i = 0; i < pendingNamespaces.size(); ++i)
		{
			final String prefix = (String)pendingNamespaces.get(i);
			write(prefix.length() > 0 ? " xmlns:" + prefix + "=" : " xmlns=", false);
			// Declarations come before attributes. Namespace values are escaped like attribute
			// values.
			write(escape(namespaces.getNamespaceName(prefix).getString(), true), true);
		}
		for (int i = 0; i < pendingAttributes.size(); i += 2)
			writeAttribute((String)pendingAttributes.get(i), (String)pendingAttributes.get(i + 1),
			  level.namespaceUri);
		pendingName = null;
		if (empty)
			writeEmptyElementEnd(level.qName, level.namespaceUri);
		else
			write(">", false);
	}

	/**
	 * Starts a new line for an element, comment or processing instruction, when indenting and
	 * the parent holds no text.
	 */
	private void indentChild() throws ResultException
	{
		final Level parent = currentLevel();
		if (parent != null)
		{
			parent.hasChildren = true;
			// Child depth equals the number of open elements: a child of the root gets "\n" plus
			// two spaces.
			if (indent && !parent.hasText)
				writeIndent(elements.size());
		}
		else if (indent && written)
			write(LINE_END, false);
		// This is set even when not indenting; endDocument reads it.
		written = true;
	}

	private void writeIndent(final int depth) throws ResultException
	{
		final StringBuffer buffer = new StringBuffer(LINE_END);
		for (int i = 0; i < depth; ++i)
			buffer.append(INDENT);
		write(buffer.toString(), false);
	}

	private Level currentLevel()
	{
		return elements.isEmpty() ? null : (Level)elements.get(elements.size() - 1);
	}

	/**
	 * An open element of the output.
	 */
	private static class Level
	{
		Level(final String qName, final String namespaceUri)
		{
			this.qName = qName;
			this.namespaceUri = namespaceUri;
		}

		final String qName;
		final String namespaceUri;
		boolean cdata = false;			// text goes into CDATA sections
		boolean hasChildren = false;	// an element, comment or PI was written inside
		boolean hasText = false;		// text was written inside: no indenting
	}

	private static final String DEFAULT_ENCODING = "UTF-8";
	private static final String LINE_END = "\n";
	private static final String INDENT = "  ";

	private OutputStream stream = null;
	private SerializerOptions options = null;
	private boolean noEscape = false;

	private EncodingStreamWriter writer = null;
	private NamespaceStack namespaces = null;
	private final List elements = new ArrayList();			// open elements, as Levels
	private String pendingName = null;						// start tag not yet written
	private final List pendingNamespaces = new ArrayList();	// prefixes declared on it
	private final List pendingAttributes = new ArrayList();	// name, value, name, value...
	private boolean indent = false;
	private Collection cdataElements = null;				// ExpandedQNames
	private boolean written = false;						// a top-level node was written
	private boolean doctypeWritten = false;
	private final StringBuffer cdataBuffer = new StringBuffer();	// text of a cdata element
}
