package com.novell.xsl.process;

import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathConversionException;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * A result tree fragment: the value of a variable or parameter given by its content instead of a
 * select expression. It is an "extended" value: it converts to a string, number and boolean, but
 * not to a node-set (nxsl:node-set does that).
 */
public class ResultTreeFragment implements ExpressionValue
{
	/**
	 * Creates an empty fragment, to be filled by castFrom (Java extension arguments).
	 */
	public ResultTreeFragment()
	{
	}

	/**
	 * @param root the fragment root, normally a DocumentFragment
	 */
	public ResultTreeFragment(Node root)
	{
		this.root = root;
	}

	public Node getRoot()
	{
		return root;
	}

	public static Class getArgType()
	{
		return argType;
	}

	public int getValueType()
	{
		return EXTENDED;
	}

	/**
	 * Takes the root of another fragment, a document or fragment node as the root, or copies
	 * another node, or the nodes of a node-set, into a new fragment.
	 */
	public void castFrom(Object value) throws XPathConversionException
	{
		// The other fragment's root is shared, not copied.
		if (value instanceof ResultTreeFragment)
			root = ((ResultTreeFragment)value).getRoot();
		else if (value instanceof NodeSet)
		{
			NodeSet set = (NodeSet)value;
			DocumentFragment fragment = newFragment();
			// Nodes are copied in the order the set returns them. copyInto drops attributes, and a
			// document or fragment contributes only its children.
			for (Node node = set.first(); node != null; node = set.next())
				copyInto(fragment, node);
			root = fragment;
		}
		else if (value instanceof Node)
		{
			Node node = (Node)value;
			// A document or fragment becomes the root itself, not a copy, so later changes to it
			// show in this value.
			if (node.getNodeType() == Node.DOCUMENT_NODE ||
				node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
				root = node;
			else
			{
				DocumentFragment fragment = newFragment();
				copyInto(fragment, node);
				root = fragment;
			}
		}
		else
			throw new XPathConversionException(XPathConversionException.TO_TYPE,
				new String[] {value == null ? "null" : value.getClass().getName(),
							  "result tree fragment"});
	}

	/**
	 * A fragment always has a root node, so it is true.
	 */
	public boolean getBooleanValue() throws XPathConversionException
	{
		// True even when the fragment holds no text, unlike a string value, which is false when it
		// is empty.
		return true;
	}

	public double getNumberValue() throws XPathConversionException
	{
		// The number comes from the string value, the same way a string is converted.
		return NumberValue.convertToNumber(getStringValue());
	}

	/**
	 * @return the text of all text descendants, in document order
	 */
	public String getStringValue()
	{
		StringBuffer buffer = new StringBuffer();
		// root is null only when the no-argument constructor was used and castFrom was never
		// called. The value is then "".
		if (root != null)
			appendText(root, buffer);
		return buffer.toString();
	}

	/**
	 * XSLT 1.0 does not convert a result tree fragment to a node-set.
	 */
	public NodeSet getNodeSetValue() throws XPathConversionException
	{
		throw new XPathConversionException(XPathConversionException.TO_NODE_SET);
	}

	public Object getNativeValue()
	{
		return root;
	}

	public void dump(PrintWriter writer)
	{
		writer.println("result tree fragment " + XMLUtil.quote(getStringValue()));
	}

	private static void appendText(Node node, StringBuffer buffer)
	{
		switch (node.getNodeType())
		{
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				buffer.append(node.getNodeValue());
				break;
			case Node.ELEMENT_NODE:
			case Node.DOCUMENT_NODE:
			case Node.DOCUMENT_FRAGMENT_NODE:
			// Entity references are descended so that their replacement text counts. Comments,
			// processing instructions and attributes add nothing.
			case Node.ENTITY_REFERENCE_NODE:
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
					appendText(child, buffer);
				break;
			default:
				break;
		}
	}

	private static DocumentFragment newFragment()
	{
		// Each fragment gets a new document of its own, which is why copyInto imports nodes rather
		// than appending them.
		return DocumentFactory.newDocument().createDocumentFragment();
	}

	/**
	 * Appends a deep copy of the node to the fragment; a document or fragment contributes its
	 * children.
	 */
	private static void copyInto(DocumentFragment fragment, Node node)
	{
		Document doc = fragment.getOwnerDocument();
		if (node.getNodeType() == Node.DOCUMENT_NODE ||
			node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
		{
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
				copyInto(fragment, child);
		}
		else if (node.getNodeType() != Node.ATTRIBUTE_NODE)
			fragment.appendChild(doc.importNode(node, true));
	}

	private static final Class argType =
		XPathUtil.doGetClass("com.novell.xsl.process.ResultTreeFragment");

	private Node root;
}
