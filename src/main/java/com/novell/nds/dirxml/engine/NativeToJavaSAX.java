/*
 * Bridges a native parser into the SAX 1.0 Parser interface. The handle given at construction is
 * passed to the native parse, and the private callbacks below relay each parse event to the
 * registered DocumentHandler or DTDHandler. Input source, URI, locale, entity resolver and error
 * handler are all ignored, and one AttributeListImpl is reused across startElement calls.
 */
package com.novell.nds.dirxml.engine;

import com.novell.xml.sax.DocumentCommentHandler;

import java.io.IOException;
import java.util.Locale;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

/**
 * SAX parser implementation (ala SAX 1.0) that calls a native parser to serve
 * as a "bridge" between the C side and the Java side.
 */
public class NativeToJavaSAX
	implements Parser
{
	public NativeToJavaSAX(long nativeSide)
	{
		super();
		this.nativeSide = nativeSide;
	}

	public void setLocale(Locale locale)
	throws SAXException
	{
		// NOP
	}

	public void setEntityResolver(EntityResolver entityResolver)
	{
		// NOP
	}

	public void setDTDHandler(DTDHandler dtdHandler)
	{
		this.dtdHandler = dtdHandler;
	}

	public void setDocumentHandler(DocumentHandler documentHandler)
	{
		this.documentHandler = documentHandler;
	}

	public void setErrorHandler(ErrorHandler errorHandler)
	{
		// NOP
	}

	/**
	 * The InputSource is discarded, so the document always comes from the native handle.
	 */
	public void parse(InputSource source)
	throws SAXException, IOException
	{
		parse((String) null);
	}

	public void parse(String documentURI)
	throws SAXException, IOException
	{
		// Without a document handler nothing is parsed, which lets the callbacks below use
		// documentHandler without a null check.
		if (documentHandler != null)
		{
			parse(nativeSide);
		}
	}

	private native void parse(long nativeSide)
	throws SAXException;

	////////////////////////////////////////////////////////////////////////////

	private void startDocument()
	throws SAXException
	{
		documentHandler.startDocument();
	}

	private void endDocument()
	throws SAXException
	{
		documentHandler.endDocument();
	}

	/**
	 * attrBuf holds numAttrs triples of name, type and value, each ended by a NUL char. For
	 * "id\0CDATA\0x1\0" with numAttrs 1, srcPos moves 0, 3, 9, 12 and yields "id", "CDATA" and
	 * "x1".
	 */
	private void startElement(String name, char[] attrBuf, int numAttrs)
	throws SAXException
	{
		try
		{
			int srcPos = 0;
			for (int i = 0; i < numAttrs; i++)
			{
				int index = findNativeStringEnd(attrBuf, srcPos);
				String attrName = new String(attrBuf, srcPos, index - srcPos);
				srcPos = index + 1;

				index = findNativeStringEnd(attrBuf, srcPos);
				String attrType = new String(attrBuf, srcPos, index - srcPos);
				srcPos = index + 1;

				index = findNativeStringEnd(attrBuf, srcPos);
				String attrValue = new String(attrBuf, srcPos, index - srcPos);
				srcPos = index + 1;

				attList.addAttribute(attrName, attrType, attrValue);
			}
			documentHandler.startElement(name, attList);
		}
		finally
		{
			// Clearing in finally empties the shared list even when the handler throws, so the
			// next element never inherits attributes. A handler that keeps the list after its call
			// sees it empty.
			attList.clear();
		}
	}

	/**
	 * Returns the index of the first NUL at or after offset, or buf.length when there is none, so
	 * an unterminated last field runs to the end of the buffer.
	 */
	private int findNativeStringEnd(char[] buf, int offset)
	{
		int index;
		for (index = offset; index < buf.length; index++)
		{
			if (buf[index] == '\000')
			{
				break;
			}
		}
		return index;
	}

	private void endElement(String name)
	throws SAXException
	{
		documentHandler.endElement(name);
	}

	private void characters(char[] ch, int start, int length)
	throws SAXException
	{
		documentHandler.characters(ch, start, length);
	}

	private void ignorableWhitespace(char[] ch, int start, int length)
	throws SAXException
	{
		documentHandler.ignorableWhitespace(ch, start, length);
	}

	private void processingInstruction(String target, String data)
	throws SAXException
	{
		documentHandler.processingInstruction(target, data);
	}

	private void comment(String text)
	throws SAXException
	{
		// Comments are dropped unless the handler implements DocumentCommentHandler.
		if (documentHandler instanceof DocumentCommentHandler)
		{
			((DocumentCommentHandler) documentHandler).comment(text);
		}
	}

	private void notationDecl(String name, String publicID, String systemID)
	throws SAXException
	{
		// DTD events are dropped when no DTDHandler was set.
		if (dtdHandler != null)
		{
			dtdHandler.notationDecl(name, publicID, systemID);
		}
	}

	private void unparsedEntityDecl(String name,
		String publicID, String systemID, String notationName)
	throws SAXException
	{
		if (dtdHandler != null)
		{
			dtdHandler.unparsedEntityDecl(name,
				publicID, systemID, notationName);
		}
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * Attribute list that is reused so we don't create objects at every
	 * callback. It is cleared right after being passed to documentHandler.
	 */
	AttributeListImpl attList = new AttributeListImpl();

	private DocumentHandler documentHandler;
	private DTDHandler dtdHandler;

	private final long nativeSide;
}
