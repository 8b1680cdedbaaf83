package com.novell.xml.sax;

import com.novell.xml.dom.AttrImpl;
import com.novell.xml.dom.DocumentImpl;
import com.novell.xml.dom.DocumentTypeImpl;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.NamespaceStack;
import com.novell.xml.util.XMLUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class generates a DOM document from SAX events.
 * <p>
 * It takes a DOM document as construction parameter - this document
 * is used to create the Nodes and to which all Nodes are added.
 * <p>
 * Features:
 * <ul>
 *    <li> Namespace support (only small parts)</li>
 *	<li> Coalesce adjacent Text Nodes (Comments will stay there)</li>
 *	<li> Sets OrderCurrent flag</li>
 *	<li> Sets idType attribute from DTD information (no xsi information)</li>
 *	<li> Sets DocumentType</li>
 *  </ul>
 */
public class SAXtoDOM implements DocumentCommentHandler, DTDHandler
{
    protected Document document;
    protected Node currentNode;
	protected int currentNodePosition;
	protected boolean novellDOM;
	protected boolean level2DOM;
    
    /**
     *	Create a new SAXtoDOM
     *
     *	@param document Document to be used to create Elements etc
     */
    public SAXtoDOM(Document document)
    {
	this.document = document;
	// Only a DocumentImpl gets position info, ID flags, notations and entities; name checking is
	// turned off because the parser has already checked names.
	novellDOM = document instanceof DocumentImpl;
	if (novellDOM)
	    ((DocumentImpl)document).setCheckNames(false);
	// A DOM that supports XML 2.0 gets namespace-aware nodes, and only then is namespaceStack
	// created; it stays null otherwise.
	level2DOM = document.getImplementation().hasFeature("XML", "2.0");
	if (level2DOM)
	    namespaceStack = new NamespaceStack();
    }


    /**
     *	Gives back the result by returning the root node.
     */
    public Document getResult()
    {
	return document;
    }


    /**
     *  Remembers the locator used to record position information on the nodes.
     */
    public void setDocumentLocator(Locator locator)
    {
	this.locator = locator;
    }


    public void startDocument() throws SAXException
    {
	// normaly there won't be a document;
	// there might be Text ("\n") in the document, ignore that
	Node docChild = document.getFirstChild();
	// Clears any children left from an earlier parse, so events always build a fresh tree under
	// the same Document object.
	while(docChild!=null)
	    {
		Node next = docChild.getNextSibling();
		document.removeChild(docChild);
		docChild = next;
	    }

	currentNode = document;
	if (novellDOM)
	{
	    // Document order is numbered from 0 starting at the document itself, and each node that
	    // setLocatorInfo sees takes the next number.
	    currentNodePosition = 0;
	    setLocatorInfo((NodeImpl) document);
	}
    }


    public void endDocument() throws SAXException
    {
	// take care of adjacent Text Nodes (but not nodes with other nodes in between)
	Node next;
	Node child = document.getFirstChild();
	// Only adjacent Text children of the document itself are merged; characters() already merges
	// text inside elements as it arrives.
	while (child!=null)
	    {
		next = child.getNextSibling();
		if (next!=null)
		    if ( (child.getNodeType() ==  Node.TEXT_NODE)
			 && (next.getNodeType() == Node.TEXT_NODE) )
			{
			    ((Text)child).appendData( ((Text)next).getData());
			    // The cursor stays put after the removal, so a run of three Text nodes collapses
			    // into the first one.
			    document.removeChild(next);
			}
		    else
			child = next;
		else
		    child = next;
	    }

	if (novellDOM)
	{
	  // A doctype made by ensureDocType() carries a placeholder name, so it is renamed after the
	  // root element once that element exists.
	  if (document.getDoctype() != null) {
	    DocumentTypeImpl dt = (DocumentTypeImpl) document.getDoctype();
	    Element el = document.getDocumentElement();
	    if (el != null)
	      dt.setName(el.getTagName());
	  }

	  ((DocumentImpl)document).setOrderCurrent(true);
	}
    }


    public void startElement(String name, AttributeList atts)
	throws SAXException
    {
	Element element;

	if (level2DOM) { // DOM2 and SAX2
	  // The scope is pushed before the attributes are read, so xmlns declarations on this element
	  // already apply to its own name and attributes.
	  namespaceStack.push();

	  for (int i = 0; i < atts.getLength(); i++) {
	    String attQName = atts.getName(i);
	    if (XMLUtil.isNamespaceDecl(attQName)) {
	      String prefix;
	      // For "xmlns:p" the declared prefix is the local name "p", and a bare "xmlns" declares
	      // the default prefix "".
	      if (XMLUtil.getPrefix(attQName).length() > 0)
		prefix = XMLUtil.getLocalName(attQName);
	      else
		prefix = "";
	      namespaceStack.add(prefix, new NamespaceName(atts.getValue(i)));
	    }
	  }

	  if (XMLUtil.isQName(name)) {
	    String prefix = XMLUtil.getPrefix(name);
	    NamespaceName NS = namespaceStack.getNamespaceName(prefix);
	    // A prefix bound to the empty namespace counts as no namespace, which is how an
	    // undeclaration such as xmlns="" takes effect.
	    if (NS != null && !NS.equals(NamespaceName.NULL_NAMESPACE))
	      element = document.createElementNS(NS.getString(), name);
	    else if (prefix.length() == 0)
	      element = document.createElementNS(null, name);
	    else
	      // can't resolve prefix to namespace URI
	      element = document.createElement(name);
	  } else
	    element = document.createElement(name);
	} else // DOM1
	  element = document.createElement(name);
        
        // The element is attached before setLocatorInfo, so the root gets a parent of document and
        // its systemId lands on the document base URI.
        currentNode.appendChild(element);
	if (novellDOM)
	    setLocatorInfo((NodeImpl)element);

			
	for (int i = 0; i < atts.getLength(); i++)
          {
	    Attr attr;
	    String attQName = atts.getName(i);
	    if (level2DOM) { // DOM2 and SAX2
	      if (XMLUtil.isQName(attQName)) {
		String prefix = XMLUtil.getPrefix(attQName);
		NamespaceName NS = null;
		if (XMLUtil.isNamespaceDecl(attQName)) {
		  // Namespace declaration attributes always belong to the xmlns namespace, whatever prefix
		  // they use.
		  NS = NamespaceName.XMLNS_NAMESPACE;
		} else if (prefix.length() > 0) {
		  // An unprefixed attribute never takes the default namespace, so only a prefixed
		  // attribute is looked up.
		  NS = namespaceStack.getNamespaceName(prefix);
		}
		if (NS != null && !NS.equals(NamespaceName.NULL_NAMESPACE)) {
		  attr = document.createAttributeNS(NS.getString(), attQName);
		  element.setAttributeNodeNS(attr);
		} else if (prefix.length() == 0) {
		  attr = document.createAttributeNS(null, attQName);
		  element.setAttributeNodeNS(attr);
		} else {
		  // can't resolve prefix to namespace URI
		  attr = document.createAttribute(attQName);
		  element.setAttributeNode(attr);
		}
	      } else {
		attr = document.createAttribute(attQName);
		element.setAttributeNode(attr);
	      }
	    } else { // DOM1
	      attr = document.createAttribute(atts.getName(i));
	      element.setAttributeNode(attr);
	    }
	    
            // The value is set after the node is attached, so it applies to the attribute the
            // element now holds.
            attr.setValue(atts.getValue(i));

	    if (novellDOM)
	      {
		// ID typing comes only from the DTD attribute type that SAX reports.
		if (atts.getType(i).equals("ID"))
		  ((AttrImpl)attr).setIdType(true);
		setLocatorInfo((NodeImpl) attr);
	      }
          }

	// From here until endElement, later children are added under this element.
	currentNode = element;
    }
    
    
    public void endElement(String name) throws SAXException
    {
	// A detached currentNode has no parent, and the fallback below keeps later events from hitting
	// null.
	currentNode = currentNode.getParentNode();
	
	// fall back to the document when no parent is left
	currentNode = currentNode==null ? document : currentNode;

	// This pop pairs with the push in startElement and drops the declarations made on the closing
	// element.
	if (level2DOM)
	  namespaceStack.pop();
    }


    public void characters(char[] chars, int start, int length) throws SAXException
    {
        Text text = document.createTextNode(new String(chars, start, length));
        // if last child of current node is a Text node, append to that text
        Node lastChild = currentNode.getLastChild();
        // The new Text node is used only for its data when merging, so a merged chunk gets no
        // position info or order number of its own.
        if ( (lastChild != null) && (lastChild.getNodeType()==Node.TEXT_NODE) )
            ((Text)lastChild).appendData(text.getData());
        else
	    {
		currentNode.appendChild(text);
		if (novellDOM)
		    setLocatorInfo((NodeImpl)text);
	    }
    }

    /**
     * This just calls characters()
     */
    public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException
    {
	 characters(chars, start, length);
    }


    public void processingInstruction(String target, String data)
    throws SAXException
    {

	// A null or empty target cannot make a processing instruction, so the data is kept as a
	// comment instead.
	if ( (target != null) && target.length() != 0 )
	{
	    ProcessingInstruction pi = document.createProcessingInstruction(target, data);
	    currentNode.appendChild(pi);
	    if (novellDOM)
		setLocatorInfo((NodeImpl)pi);
	}
	else
	    // an instruction without target is stored as a comment
	    comment(data);
    }
    
    public void comment(String s) throws SAXException
    {
	Comment comment;
	comment = document.createComment(s);
	currentNode.appendChild(comment);
	if (novellDOM)
	    setLocatorInfo((NodeImpl)comment);	
    }


    public void notationDecl (String name,
                              String publicId,
                              String systemId)
	throws SAXException
    {
	if (novellDOM)
	{
	    // Notations and entities are recorded only on a DocumentImpl, and a doctype is created on
	    // demand to hold them.
	    NamedNodeMap notations = ensureDocType().getNotations();
	    Notation notItem = ((DocumentImpl)document).createNotation(name, publicId, systemId);
	    notations.setNamedItem(notItem);
	    setLocatorInfo((NodeImpl)notItem);			
	}
    }
    
    
    public void unparsedEntityDecl (String name,
                                    String publicId,
                                    String systemId,
                                    String notationName)
	throws SAXException
    {
	if (novellDOM)
	{
	    NamedNodeMap entities = ensureDocType().getEntities();
	    Entity entItem = ((DocumentImpl)document).createEntity(name, publicId, systemId, notationName);
	    entities.setNamedItem(entItem);
	    setLocatorInfo((NodeImpl)entItem);			
	}
    }

    
    protected DocumentType ensureDocType()
    {
	DocumentType doctype = document.getDoctype();
	if (doctype==null)
	{
	    // The "x" values are placeholders; endDocument renames the doctype after the root element.
	    // The cast below assumes a DocumentImpl, which is all the callers ever supply.
	    doctype = document.getImplementation().createDocumentType("x", "x", "x");
	    ((DocumentImpl)document).setDocumentType((DocumentTypeImpl)doctype);
	}
	return doctype;
    }
    
	/*
	 *  Sets position information.
	 */
	 
	protected void setLocatorInfo( NodeImpl theNode )
	{
		if( locator != null )
		{
			theNode.setColumnNumber( locator.getColumnNumber() );			
			theNode.setLineNumber( locator.getLineNumber() );			
		
			String systemId = locator.getSystemId();
			if(systemId != null)
			{
				String theBaseURI = theNode.getBaseURI();
				// The base URI is only set where it differs from the inherited value, so it is not
				// repeated on every node.
				if( theBaseURI == null || !theBaseURI.equals( systemId ) ) 
				{
					// this node differs from its parent in baseURI
					if( ( ( NodeImpl ) document ).getBaseURI() == null &&  theNode.getParentNode() == document )
					   	// document root node 
						( ( NodeImpl ) document ).setBaseURI( systemId );
						// don't repeat the same URI for every child node 
					else
						theNode.setBaseURI( systemId );
				}
			}
		}
		// The order counter moves forward on every call, even without a locator, so the numbers
		// follow creation order.
		theNode.setDocumentOrder (currentNodePosition++);
	}

	
	protected Locator locator = null;
	
	protected NamespaceStack namespaceStack;
}
