package com.novell.xsl.result;

import com.novell.io.CharEncodingException;
import com.novell.io.EncodingStreamWriter;
import com.novell.xml.util.NamespaceName;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes the text of the result tree (xsl:output method="text") to an output stream: the
 * characters without any escaping. Elements, attributes, namespaces, comments and processing
 * instructions produce no output.
 */
public class TextSerializer implements ResultHandler, Serializer
{
	/**
	 * Creates a serializer without an output stream; one must be set with setStream before
	 * output.
	 */
	public TextSerializer()
	{
	}

	/**
	 * Creates a serializer that writes to the given stream.
	 *
	 * @param stream the stream the result text is written to
	 */
	public TextSerializer(final OutputStream stream)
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
		// With no options, or no encoding among them, UTF-8 is used.
		final String encoding = (options == null || options.getEncoding() == null) ?
			DEFAULT_ENCODING : options.getEncoding();
		try
		{
			// The inner catch falls back to UTF-8. The outer catch is reached only if UTF-8 itself
			// is refused.
			try
			{
				writer = new EncodingStreamWriter(stream, encoding);
			}
			catch (final UnsupportedEncodingException e)
			{
				// as for XML, an unsupported encoding is replaced by UTF-8
				writer = new EncodingStreamWriter(stream, DEFAULT_ENCODING);
			}
		}
		catch (final UnsupportedEncodingException e)
		{
			throw new ResultException(e);
		}
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#endDocument
	 */
	public void endDocument() throws ResultException
	{
		try
		{
			// The writer is only flushed; the stream is left open for its owner.
			writer.flush();
		}
		catch (final IOException e)
		{
			throw new ResultException(e);
		}
	}

	public void startElement(final String qName, final String namespaceUri)
	  throws IllegalNameException, IllegalNodeException, ResultException
	{
	}

	public void endElement(final String qName) throws ResultException
	{
	}

	public void attribute(final String qName, final String value)
	  throws AttributeAfterChildException, IllegalNameException,
	  IllegalNodeException, ResultException
	{
	}

	/**
	 * Writes the characters as they are. A character the encoding lacks is an error (re1).
	 *
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#characters
	 */
	public void characters(final String data)
	  throws IllegalNodeException, ResultException
	{
		try
		{
			// startDocument must come first, because it creates the writer.
			writer.write(data);
		}
		catch (final CharEncodingException e)
		{
			// The code gives the character in lower-case hex: for example, the euro sign in
			// ISO-8859-1 gives "#x20ac".
			throw new ResultException(ResultException.CANT_ENCODE_CHARACTER,
			  "#x" + Integer.toHexString(e.getValue()));
		}
		catch (final IOException e)
		{
			throw new ResultException(e);
		}
	}

	public void processingInstruction(final String target, final String data)
	  throws IllegalNameException, IllegalNodeException, ResultException
	{
	}

	public void comment(final String data)
	  throws IllegalNodeException, ResultException
	{
	}

	public void namespace(final String prefix, final NamespaceName namespaceName)
	  throws IllegalNodeException, ResultException
	{
	}

	public SerializerOptions getOptions()
	{
		return options;
	}

	public void setOptions(final SerializerOptions options)
	{
		this.options = options;
	}

	public OutputStream getStream()
	{
		return stream;
	}

	public void setStream(final OutputStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Text is never escaped, so this has no effect.
	 */
	public void noTextEscaping(final boolean noEscape)
	{
	}

	private static final String DEFAULT_ENCODING = "UTF-8";

	private OutputStream stream = null;
	private SerializerOptions options = null;
	private EncodingStreamWriter writer = null;
}
