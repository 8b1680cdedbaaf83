/*
 * Builds a DOM from SAX events and drops whitespace-only text nodes whose parent the strip list
 * selects, unless an enclosing xml:space="preserve" is in force. characters remembers the last
 * text child, and the next structural event (element start or end, processing instruction,
 * comment, document end) calls strip to decide on that pending node. A stack saves the preserve
 * flag at each element start and restores it at the matching end, so xml:space scope follows
 * nesting.
 */
package com.novell.xsl;

import com.novell.xml.sax.SAXtoDOM;
import com.novell.xml.util.XMLUtil;
import com.novell.xsl.process.StripList;

import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

/**
 * An extension of com.novell.xml.sax.SAXtoDOM that understands the
 * concept of stripping and preserving.
 */
public class SAXtoDOMStrip extends SAXtoDOM
{
	public SAXtoDOMStrip(Document factory, StripList stripList)
	{
		super(factory);
		this.stripList = stripList;
	}

	public void endDocument() throws SAXException
	{
		super.endDocument();
		strip();
	}

	public void startElement(String name, AttributeList atts)
		throws SAXException
	{
		// Runs before pushState and the xml:space check so the pending text is judged under its
		// parent's preserve setting, not the new element's.
		strip();
		super.startElement(name, atts);
		pushState();
		// check if in the context of an xml:space="preserve" attribute
		String xml_space = ((Element)currentNode).getAttribute("xml:space");
		if (xml_space.length() > 0)
		{
			if (xml_space.equals("preserve"))
				xmlSpacePreserve = true;
			else if (xml_space.equals("default"))
				xmlSpacePreserve = false;
		}
	}

	public void endElement(String name) throws SAXException
	{
		strip();
		super.endElement(name);
		popState();
	}

	public void characters(char buf[], int offset, int len)
		throws SAXException
	{
		super.characters(buf, offset, len);
		// Takes the current element's last child as the pending text node that strip checks at the
		// next structural event.
		currentText = currentNode.getLastChild();
	}

	public void processingInstruction(String target, String data)
		throws SAXException
	{
		strip();
		super.processingInstruction(target, data);
	}

	public void comment(String arg)
		throws SAXException
	{
		strip();
		super.comment(arg);
	}

	protected void strip()
	{
		if (currentText != null)
			if (stripNode(currentText)) // was a space node
				currentText.getParentNode().removeChild(currentText);
		currentText = null;
	}

	public boolean stripNode(Node n)
	{
		if (stripList == null || stripList.size() == 0)
			return false;
		String nodeValue = n.getNodeValue();
		if (nodeValue == null)
			return false;
		if (XMLUtil.isXMLWhitespace(nodeValue))
		{
			if (stripList.checkStrip(n.getParentNode()))
				return !xmlSpacePreserve;
		}
		return false;
	}

	protected void pushState()
	{
		stack.push(xmlSpacePreserve ? Boolean.TRUE : Boolean.FALSE);
	}

	protected void popState()
	{
		xmlSpacePreserve = ((Boolean)stack.pop()).booleanValue();
	}

	protected Node currentText = null;

	protected final StripList stripList;

	protected boolean xmlSpacePreserve = false;

	protected Stack stack = new Stack();
}
