package com.novell.xsl.result;

import com.novell.xml.dom.Namespace;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Buffers output events until the output method can be chosen. It then creates an HTML or XML
 * serializer, replays the buffer, and forwards every later call directly to it.
 */
public class DefaultSerializer implements ResultHandler, Serializer
{
	/**
	 * Creates a new DefaultSerializer object without an associated
	 * OutputStream; one must be set with setStream before output.
	 */
	public DefaultSerializer()
	{
	}

	/**
	 * Creates a new DefaultSerializer object that outputs to the specified
	 * OutputStream.
	 *
	 * @param stream The OutputStream that the serializer will write the
	 *               result document to
	 */
	public DefaultSerializer(final OutputStream stream)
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
		// Once a serializer has been chosen it is kept, so a later document is also forwarded to
		// it. Before that choice, this only resets the buffering state.
		if (impl != null)
			impl.startDocument();
		else
			initState();
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#endDocument
	 */
	public void endDocument() throws ResultException
	{
		// If nothing has been chosen yet, this forces the choice and replays the buffer. XML is
		// used when nothing was buffered.
		if (impl != null)
			impl.endDocument();
		else
		{
			startForReal();
			impl.endDocument();
		}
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
		if (impl != null)
			impl.startElement(qName, namespaceUri);
		else if (XMLUtil.isQName(qName))
			bufferNode(qName, namespaceUri, Node.ELEMENT_NODE);
		else
			throw new IllegalNameException();
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#endElement
	 */
	public void endElement(final String qName) throws ResultException
	{
		if (impl != null)
			impl.endElement(qName);
		else
		{
			// Closing an element forces the choice, so the buffered start is replayed before the
			// end reaches the serializer.
			startForReal();
			impl.endElement(qName);
		}
	}

	/**
	 * See the ResultHandler interface for a description of this method.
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
		if (impl != null)
			impl.attribute(qName, value);
		else if (!firstElement)
			throw new IllegalNodeException();
		else if (XMLUtil.isQName(qName))
			bufferNode(qName, value, Node.ATTRIBUTE_NODE);
		else
			throw new IllegalNameException();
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
		if (impl != null)
			impl.characters(data);
		else
			bufferNode(null, data, Node.TEXT_NODE);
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
		if (impl != null)
			impl.processingInstruction(target, data);
		else if (XMLUtil.isPITarget(target))
			bufferNode(target, data, Node.PROCESSING_INSTRUCTION_NODE);
		else
			throw new IllegalNameException();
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
		if (impl != null)
			impl.comment(data);
		else
			bufferNode(null, data, Node.COMMENT_NODE);
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#namespace
	 */
	public void namespace(final String prefix, final NamespaceName namespaceName)
	  throws IllegalNodeException, ResultException
	{
		if (impl != null)
			impl.namespace(prefix, namespaceName);
		else if (firstElement)
			bufferNode(prefix, namespaceName.getString(), -1);
		else
			throw new IllegalNodeException();
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#getOptions
	 */
	public SerializerOptions getOptions()
	{
		return impl != null ? ((Serializer)impl).getOptions() : options;
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#setOptions
	 */
	public void setOptions(final SerializerOptions options)
	{
		// A local copy is kept even after forwarding. null options are rejected only while no
		// serializer exists.
		if (impl != null)
		{
			((Serializer)impl).setOptions(options);
			this.options = options;
		}
		else if (options != null)
			this.options = options;
		else
			throw new IllegalArgumentException("DefaultSerializer.setOptions: null options");
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#getStream
	 */
	public OutputStream getStream()
	{
		return impl != null ? ((Serializer)impl).getStream() : stream;
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#setStream
	 */
	public void setStream(final OutputStream stream)
	{
		if (impl != null)
			((Serializer)impl).setStream(stream);
		else
			this.stream = stream;
	}

	/**
	 * See the Serializer interface for a description of this method.
	 *
	 * @see com.novell.xsl.result.Serializer#noTextEscaping
	 */
	public void noTextEscaping(final boolean noEscape)
	{
		// Before the choice, the flag is captured by each node as it is buffered, so later changes
		// do not affect text already held.
		if (impl != null)
			((Serializer)impl).noTextEscaping(noEscape);
		else
			this.noEscape = noEscape;
	}

	/**
	 * Buffers a document object model node.
	 *
	 * @param name A String containing the name of the node being buffered
	 * @param value A String containing the value of the node being buffered
	 * @param type An int containing the document object model type of the node
	 *        being buffered, or -1 for a namespace declaration
	 * @throws ResultException A ResultException could occur for a number of
	 *         reasons involved with document generation/output
	 */
	private void bufferNode(final String name, final String value, final int type)
	  throws ResultException
	{
		if (bufferedStuff == null)
			bufferedStuff = new ArrayList(8);

		// Flushing happens once the first element is followed by anything other than an attribute
		// or namespace, or when non-whitespace text arrives, even before any element. For example,
		// whitespace, then "html", then an attribute stays buffered; a following child element
		// flushes.
		bufferedStuff.add(new NodeBuffer(name, value, type, noEscape));

		//	flush once the first element's start is complete or real text appears
		if ((firstElement && (type != Node.ATTRIBUTE_NODE) && (type != Namespace.NAMESPACE_NODE)) ||
		  (type == Node.TEXT_NODE) && !XMLUtil.isXMLWhitespace(value))
		{
			startForReal();
			return;
		}
		// This is set after the check so that buffering the first element itself does not flush.
		if (type == Node.ELEMENT_NODE)
			firstElement = true;
	}

	/**
	 * Chooses the output method from the buffered nodes and replays them.
	 * HTML output is used when the first element is named "html" (in any
	 * case), no non-whitespace text precedes it, and no default namespace
	 * declaration follows it with further nodes after; otherwise XML is used.
	 */
	private void startForReal() throws ResultException
	{
		// The scan stops at the first non-whitespace text or the first element. Whitespace,
		// comments, PIs, attributes and namespaces before that are skipped.
		int use = USE_XML;
		if (bufferedStuff != null)
		{
			boolean payloadEmpty = true;
			boolean htmlRoot = false;
			final Iterator i = bufferedStuff.iterator();
			while (i.hasNext())
			{
				final NodeBuffer b = (NodeBuffer)i.next();
				if (b.getType() == Node.TEXT_NODE)
				{
					if (XMLUtil.isXMLWhitespace(b.getValue()))
						continue;
					payloadEmpty = false;
				}
				else
				{
					if (b.getType() != Node.ELEMENT_NODE)
						continue;
					if (b.getName().equalsIgnoreCase("html"))
					{
						// After an element named html, the rest of the buffer is searched for a
						// default namespace declaration (empty prefix). HTML is chosen only if
						// none exists, or if it is the last buffered node. So an html element with
						// a default declaration followed by a child goes out as XML.
						while (i.hasNext())
						{
							final NodeBuffer c = (NodeBuffer)i.next();
							if ((c.getType() == Namespace.NAMESPACE_NODE) && (c.getName().equals("")))
								break;
						}
						if (!i.hasNext())
							htmlRoot = true;
					}
				}
				break;
			}
			use = payloadEmpty && htmlRoot ? USE_HTML : USE_XML;
		}
		
		// stream is passed as it stands and may still be null if it was never set.
		impl = (use == USE_HTML) ? new HTMLSerializer(stream) :
			new XMLSerializer(stream);
		
		// Options are applied only when set; otherwise the serializer keeps its own defaults.
		if (options != null)
			((Serializer)impl).setOptions(options);
		
		impl.startDocument();
		
		if (bufferedStuff != null)
		{
			final Iterator it = bufferedStuff.iterator();
			while (it.hasNext())
			{
				final NodeBuffer b = (NodeBuffer)it.next();
				final int type = b.getType();
				if (type == Node.TEXT_NODE)
				{
					// Escaping is switched off just around this text and then back on, so the
					// noEscape state recorded at buffering time applies to each node.
					if(b.getNoEscape())
					{	
						((Serializer)impl).noTextEscaping(true);
						impl.characters(b.getValue());
						((Serializer)impl).noTextEscaping(false);
					}
					else
					impl.characters(b.getValue());
				}
				else if (type == Node.COMMENT_NODE)
					impl.comment(b.getValue());
				else if (type == Node.PROCESSING_INSTRUCTION_NODE)
					impl.processingInstruction(b.getName(), b.getValue());
				else if (type == Node.ELEMENT_NODE)
					impl.startElement(b.getName(), b.getValue());
				else if (type == Node.ATTRIBUTE_NODE)
					impl.attribute(b.getName(), b.getValue());
				else if (type == Namespace.NAMESPACE_NODE)
					impl.namespace(b.getName(), new NamespaceName(b.getValue()));
			}
			// The buffer is dropped after replay; from now on events go straight to impl.
			bufferedStuff.clear();
			bufferedStuff = null;
		}
	}

	/**
	 * Resets the buffering state for a new document.
	 */      
	private void initState()
	{
		// Stream and options are kept across documents; only the buffering state is reset.
		if (bufferedStuff != null)
			bufferedStuff.clear();
		impl = null;
		noEscape = false;
		firstElement = false;
	}

	/**
	 * One buffered event. The name holds the element name, attribute name, PI target or namespace
	 * prefix, and is null for text and comments. The value holds the namespace URI for an element.
	 */
	static class NodeBuffer
	{
		public NodeBuffer(final String name, final String value,
		  final int type, final boolean noEscape)
		{
			this.name = name;
			this.value = value;
			this.type = type;
			this.noEscape = noEscape;
		}

		public int getType()
		{
			return type;
		}
	
		public String getName()
		{
			return name;
		}
	
		public String getValue()
		{
			return value;
		}
        
		public boolean getNoEscape()
        {
            return noEscape;
        }
	
		private final int type;
		private final String name;
		private final String value;
		private final boolean noEscape;
	}

	/**
	 * The "wait" in wait & see mode buffer. The assumption here is that
	 * we will be called in the order in which we are to provide output.
	 */      
	private List bufferedStuff = null;

	/**
	 * Whether text buffered now is to be output without escaping.
	 */
	private boolean noEscape = false;

	/**
	 * Set once the first element has been buffered; attributes and
	 * namespaces are only accepted after it.
	 */
	private boolean firstElement = false;

	private static final int USE_XML = 0;
	private static final int USE_HTML = 1;

	private ResultHandler impl = null;

	private OutputStream stream = null;
	private SerializerOptions options = null;
}
