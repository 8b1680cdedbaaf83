package com.novell.xsl.result;

import com.novell.xml.util.NamespaceName;

/**
 * Collects the text of instantiated templates, for the value of an attribute, comment or
 * processing instruction. Any other kind of node is refused with an IllegalNodeException.
 */
public class TextResultHandler implements ResultHandler
{
	/**
	 * Creates a handler with no text.
	 */
	public TextResultHandler()
	{
	}

	/**
	 * @return the text collected so far
	 */
	public String getText()
	{
		// Text is collected in call order and kept; each call returns everything collected so far.
		return text.toString();
	}

	public void startDocument() throws ResultException
	{
	}

	public void endDocument() throws ResultException
	{
	}

	public void startElement(final String qName, final String namespaceUri)
	  throws IllegalNameException, IllegalNodeException, ResultException
	{
		// Elements are refused, so no endElement call can belong to an element started here.
		throw new IllegalNodeException();
	}

	/**
	 * Nothing to do: no element can have been started.
	 */
	public void endElement(final String qName) throws ResultException
	{
	}

	public void attribute(final String qName, final String value)
	  throws AttributeAfterChildException, IllegalNameException,
	  IllegalNodeException, ResultException
	{
		// An attribute inside an attribute value, comment or processing instruction is refused.
		throw new IllegalNodeException();
	}

	public void characters(final String data)
	  throws IllegalNodeException, ResultException
	{
		// Character data is the only content accepted.
		text.append(data);
	}

	public void processingInstruction(final String target, final String data)
	  throws IllegalNameException, IllegalNodeException, ResultException
	{
		throw new IllegalNodeException();
	}

	public void comment(final String data)
	  throws IllegalNodeException, ResultException
	{
		throw new IllegalNodeException();
	}

	public void namespace(final String prefix, final NamespaceName namespaceName)
	  throws IllegalNodeException, ResultException
	{
		throw new IllegalNodeException();
	}

	private final StringBuffer text = new StringBuffer();
}
