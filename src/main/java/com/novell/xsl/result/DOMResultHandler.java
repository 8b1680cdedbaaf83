package com.novell.xsl.result;

import com.novell.xml.dom.AttrImpl;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.NamespaceStack;
import com.novell.xml.xpath.XPathAttributeNode;
import com.novell.xsl.debug.Assert;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * An implementation of ResultHandler for documents. The result of the
 * transformation will be captured as a DOM Document that can be retrieved
 * by calling the method getDocument.
 * <p>
 * Note that for performance reasons, the parsing event methods do not perform
 * full argument checking -- e.g., qualified names are not verified,
 * namespaces are taken at face value. This means that the object model
 * might reject a name or namespace rather than this implementation; such
 * DOM errors are reported as ResultExceptions.
 */
public class DOMResultHandler implements ResultHandler, DOMResult
{
	/**
	 * Gets the Document associated with the current object.
	 *
	 * @return The Document
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * A DOMResultHandler must be associated with a document at creation time.
	 * @param document A Document
	 */
	public DOMResultHandler(final Document document)
	{
		this.document = document;
		// This is checked once. On a level 2 DOM the NS creation methods are used so that
		// namespaces are recorded on the nodes.
		isLevel2DOM = document.getImplementation().hasFeature("XML","2.0");
	}
	
	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#startDocument
	 */
	public void startDocument() throws ResultException
	{
		//	remove existing document object hierarchy
		Node node;
		// Clearing every child lets the same Document receive another transformation. New content
		// starts at the document node.
		while ((node = document.getFirstChild()) != null)
			document.removeChild(node);
		
		currentNode = document;
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#endDocument
	 */
	public void endDocument() throws ResultException
	{
		// Every startElement must have been closed, leaving the document node current again.
		Assert.assertCondition(currentNode == document,
		  "too few calls to endElement");
	}

	/**
	 * <p>
	 * See the ResultHandler interface for a description of this method.
	 * </p><p>
	 * On a level 2 DOM the element is created with its namespace; an empty
	 * namespaceUri on an unprefixed qName is passed as no namespace.
	 * </p>
	 *
	 * @throws IllegalNameException
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#startElement
	 */
	public void startElement(final String qName, final String namespaceUri)
	  throws IllegalNameException, IllegalNodeException, ResultException
	{
		try
		{
			Element element;
			
			if (isLevel2DOM)
			{
				String namespaceURI = namespaceUri;
				// An empty URI means no namespace only for an unprefixed name. For example "a"
				// with "" becomes null, but "p:a" with "" is passed on as "".
				if(namespaceURI.length() == 0)
				{
					int colonIndex = qName.indexOf(':');
					if(colonIndex == -1)
					namespaceURI = null;
				}
				element = document.createElementNS(namespaceURI, qName);
			}
			else
				element = document.createElement(qName);
			
			//	append adds the child to the end, so the following is valid
			currentNode = currentNode.appendChild(element);
			// appendChild returns the appended element, which becomes the current node. Each
			// element opens its own namespace scope, which endElement pops.
			currentNamespaces.push();
		}
		catch (final DOMException e)
		{
			// DOM codes are mapped: a hierarchy error becomes IllegalNodeException and bad
			// characters become IllegalNameException. Any other code is wrapped in
			// ResultException.
			if (e.code == DOMException.HIERARCHY_REQUEST_ERR)
				throw new IllegalNodeException();
			else if (e.code == DOMException.INVALID_CHARACTER_ERR)
				throw new IllegalNameException();
			throw new ResultException(e);
		}
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#endElement
	 */
	public void endElement(final String qName) throws ResultException
	{
		// qName is not checked against the open element. The method only climbs one level, so the
		// caller must keep start and end calls balanced.
		Assert.assertCondition(currentNode != document,
		  "too many calls to endElement");
		currentNode = currentNode.getParentNode();
		currentNamespaces.pop();
	}

	/**
	 * <p>
	 * See the ResultHandler interface for a description of this method.
	 * </p><p>
	 * A prefixed attribute replaces an existing attribute with the same
	 * expanded name.
	 * </p>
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
		try
		{
			// The cast fails when the current node is the document or a fragment, which is
			// reported as IllegalNodeException.
			final Element element = (Element)currentNode;
			// Attributes must arrive before any child has been appended to the element.
			if (element.hasChildNodes())
				throw new AttributeAfterChildException();
			
			//	must consider overriding a previous (default) value
			String namespaceURI = null;
			
			//	namespace declarations are not resolved as prefixed attributes
			if ((qName.indexOf(':') != -1) && !qName.startsWith("xmlns:"))
			{
				final NamedNodeMap attributes = element.getAttributes();
				final int length = attributes.getLength();
				
				//	get this attributes expanded QName 
				final ExpandedQName attributeName = new ExpandedQName(qName, element);
				// The prefix is resolved against the element's declarations. Unprefixed names and
				// xmlns: names keep a null namespace.
				namespaceURI = attributeName.getNamespaceURI();
				
				if (length > 0)
				{
					for (int i = 0; i < length; ++i)
					{
						final Attr attr = (Attr)attributes.item(i);
						Node attributeNode = attr;
						// Attributes not created by this DOM library are wrapped with their owner
						// element so that DOMUtil can compute their expanded name.
						if (!(attr instanceof AttrImpl))
							attributeNode = new XPathAttributeNode(attr, element);
					
						final ExpandedQName nodeExpandedName =
							DOMUtil.getExpandedName(attributeNode);
						
						/*
							Calling setAttributeNS for a matching name/namespace
							will override the existing value, but we can't rely
							on the order of the attribute list, so we must also
							check expanded names and explicilty remove this node
						*/
						
						if (attributeName.equals(nodeExpandedName))
						{
							// Only the first attribute with the same expanded name is removed
							// before the new one is set.
							element.removeAttributeNode(attr);
							break;
						}
					}
				}
			}
			
			//	level II object models advertise the DOM2 object model
			if (isLevel2DOM)
				element.setAttributeNS(namespaceURI, qName, value);
			else
				element.setAttribute(qName, value);
		}
		catch (final ClassCastException e)
		{
			throw new IllegalNodeException();
		}
		catch (final DOMException e)
		{
			if (e.code == DOMException.INVALID_CHARACTER_ERR)
				throw new IllegalNameException();
			throw new ResultException(e);
		}
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#characters
	 */
	public void characters(final String text)
	  throws IllegalNodeException, ResultException
	{
		try
		{
			//	append to a trailing text node rather than creating a new one
			final Node node = currentNode.getLastChild();
			// Consecutive text is merged. For example characters("a") then characters("b") gives
			// one text node "ab".
			if (node != null && node.getNodeType() == Node.TEXT_NODE)
				((Text)node).appendData(text);
			else
				currentNode.appendChild(document.createTextNode(text));
		}
		catch (final DOMException e)
		{
			if (e.code == DOMException.HIERARCHY_REQUEST_ERR)
				throw new IllegalNodeException();
			throw new ResultException(e);
		}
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
		try
		{
			currentNode.appendChild(document.createProcessingInstruction(target,
			  data));
		}
		catch (final DOMException e)
		{
			if (e.code == DOMException.HIERARCHY_REQUEST_ERR)
				throw new IllegalNodeException();
			else if (e.code == DOMException.INVALID_CHARACTER_ERR)
				throw new IllegalNameException();
			throw new ResultException(e);
		}
	}

	/**
	 * See the ResultHandler interface for a description of this method.
	 *
	 * @throws IllegalNodeException
	 * @throws ResultException
	 * @see com.novell.xsl.result.ResultHandler#comment
	 */
	public void comment(final String text)
	  throws IllegalNodeException, ResultException
	{
		try
		{
			currentNode.appendChild(document.createComment(text));
		}
		catch (final DOMException e)
		{
			if (e.code == DOMException.HIERARCHY_REQUEST_ERR)
				throw new IllegalNodeException();
			throw new ResultException(e);
		}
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
		try
		{
			//	declare the namespace only if the namespace stack accepts it
			if (currentNamespaces.add(prefix, namespaceName))
			{
				// The cast fails unless an element is current, which is reported as
				// IllegalNodeException.
				final Element element = (Element)currentNode;
				String attributeName;
				// An empty prefix declares the default namespace as "xmlns"; prefix "p" becomes
				// "xmlns:p".
				if (prefix.length() > 0)
					attributeName = new StringBuffer().append("xmlns:").append(prefix).toString();
				else
					attributeName = "xmlns";
				
				// if output is level 2 DOM, set namespace declaration using NS
				if (isLevel2DOM)
				{
					// Declarations go in the xmlns namespace, as DOM level 2 expects for xmlns
					// attributes.
					element.setAttributeNS(NamespaceName.XMLNS_NAMESPACE.getString(),
							attributeName, namespaceName.getString());
				}
				else
					element.setAttribute(attributeName, namespaceName.getString());
			}
		}
		catch (final ClassCastException e)
		{
			throw new IllegalNodeException();
		}
		catch (final DOMException e)
		{
			if (e.code == DOMException.INVALID_CHARACTER_ERR)
				throw new IllegalNameException();
			throw new ResultException(e);
		}
	}

	/**
	 * A reference to the ResultHandlers's document.
	 */
	private Document document;

	/**
	 * A reference to the current node to which new information is to be 
	 * appended.
	 */
	protected Node currentNode;
	
	/**
	 * Dynamic map of current namespaces
	 */
	private NamespaceStack currentNamespaces = new NamespaceStack();

	/**
	 * Indicates whether the document is a level II implementation or not.
	 */
	private boolean isLevel2DOM;
}
