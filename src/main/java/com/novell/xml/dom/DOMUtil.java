package com.novell.xml.dom;

import com.novell.util.URIResolver;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.StylesheetAssociation;
import com.novell.xml.util.XMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
	*	A collection of convenience static methods for dealing with DOM. In particular,
	*	it supports the "printing" of nodes.
	*/

	public final class DOMUtil
	{
		/**
		 * <p>Prints the specified node, recursively, on the given writer. The writer
		 * is not closed.</p>
		 *
		 * @param writer The output writer.
		 * @param node The node to serialize.
		 * @throws IOException If an I/O error occurs in the writer.
		 */

		public static void	printDocument( Writer writer, Document node )
			throws IOException
		{	new DOMWriter( node, writer ).write();
			// The writer is left open, so it is flushed here to push out any buffered output.
			writer.flush();
			}

		/**
		 * <p>Prints the specified node, with indentation, recursively on the
		 * given writer. The writer is not closed.</p>
		 *
		 * @param writer The output writer.
		 * @param doc The node to serialize.
		 * @throws IOException If an I/O error occurs in the writer.
		 */

		public static void printDocumentWithFormat( Writer writer, Document doc )
			throws IOException
		{	DOMWriter dw = new DOMWriter( doc, writer );
			dw.setIndent( true );
			dw.write();
			writer.flush();
			}

		/**
		 * Print the given node and descendants to writer.
		 */

		public static void printFragment( Writer writer, Node node )
			throws IOException
		{	new DOMWriter( node, writer ).write();
			writer.flush();
			}

		/**
		 * Remove whitespace-only text nodes below the given node, honouring
		 * xml:space="preserve", after merging adjacent text nodes.
		 */

		public static void stripWhitespace( Node root )
		{	if( root == null )
			{	return;
				}

			Node n = root;

			// == Check for xml:space in ancestors and set the
			// == stripWS and xmlSpace accordingly.
			boolean stripWS = true;
			Node tmp;
			// The nearest ancestor, or root itself, with a non-empty xml:space decides the
			// starting mode. DOM getAttribute returns "" when the attribute is absent.
			for( tmp = n; tmp != null; tmp = tmp.getParentNode() )
			{	if( tmp.getNodeType() == Node.ELEMENT_NODE )
				{	String xmlSpace = ((Element) tmp).getAttribute( "xml:space" );
					if( xmlSpace.length() > 0 )
					{	stripWS = ! xmlSpace.equals( "preserve" );
						break;
						}
					}
				}

			Stack ws_stack = new Stack();
			while( n != null )
			{	boolean delNode = false;
				short nodeType = n.getNodeType();

				if( nodeType == Node.ELEMENT_NODE )
				{	ws_stack.push( stripWS ? Boolean.TRUE : Boolean.FALSE );
					String xmlSpace = ((Element) n).getAttribute( "xml:space" );
					if( xmlSpace.length() > 0 )
						stripWS = ! xmlSpace.equals( "preserve" );
					}

				else if( nodeType == Node.TEXT_NODE )
				{	//= merge adjacent Text nodes into this one.
					Node adj = n.getNextSibling();
					while( adj != null )
					{	if( adj.getNodeType() == Node.TEXT_NODE )
						{	((CharacterData) n).appendData( adj.getNodeValue() );
							// Merged siblings are removed at once, and the next sibling is
							// re-read, because the removal shifts the sibling chain.
							n.getParentNode().removeChild( adj );
							adj = n.getNextSibling();
							}
						else
						{	adj = null;
							}
						}
					// Judged after merging, so whitespace split across adjacent text nodes is
					// tested as one string.
					delNode = ( stripWS && XMLUtil.isXMLWhitespace( n.getNodeValue() ) );
					}

				// == remember the current node; it is removed after moving on.
				tmp = n;

				if( n.hasChildNodes() )
				{	n = n.getFirstChild();
					}
				else
				{	while( n != null )
					{	if( n == root )
	 					{	n = null;
	 						}

	 					else
						{	if( n.getNodeType() == Node.ELEMENT_NODE )
								stripWS = ((Boolean) ws_stack.pop()).booleanValue();
							// The pop matches the push made when this element was entered. The
							// root's entry is never popped, because the walk stops there.
							if( n.getNextSibling() != null )
							{	n = n.getNextSibling();
								break;
								}
							else
							{	n = n.getParentNode();
								continue;
								}
							}
						}
					}
	
				// Removal is deferred until n has moved on, because the next node is found from
				// tmp's siblings and parent.
				if( delNode )
				{	tmp.getParentNode().removeChild( tmp );
					}
				}
			}

		/**
		 * Debugging routine to format a node for human consumption.
		 */
		public static String describeNode( Node n )
		{	switch( n.getNodeType() )
			{	case Node.DOCUMENT_NODE:
					return "/";

				case Node.ATTRIBUTE_NODE:
					return "@" + n.getNodeName() + " = \"" + n.getNodeValue() + "\"";

				case Node.ELEMENT_NODE:
					{	String result = "<" + n.getNodeName() + ">";
						NamedNodeMap attrs = n.getAttributes();
						if( attrs != null )
						{	for( int a = 0; a < attrs.getLength(); a++ )
								result += " " + describeNode( attrs.item( a ) );
							}
						return result;
						}

				case Node.PROCESSING_INSTRUCTION_NODE:
					return "<?" + n.getNodeName() + " " + XMLUtil.escape( n.getNodeValue(), 50 ) + "?>";

				case Node.TEXT_NODE:
				case Node.CDATA_SECTION_NODE:
					return XMLUtil.quote( n.getNodeValue(), 50 );

				case Node.COMMENT_NODE:
					return "<!--" + XMLUtil.escape( n.getNodeValue(), 50 ) + "-->";

				default:
					return "?? node(" + n.getNodeType() + ")";
				}
			}

		/**
		 * Return the expanded name of the given node.
		 */

		public static ExpandedQName getExpandedName( Node node )
		{	if( node instanceof NodeImpl )
			{	return ((NodeImpl) node).getExpandedName();
				}

			short	nodeType = node.getNodeType();
			String qname = node.getNodeName();

			// Other node types and xmlns attributes are not resolved against in-scope
			// declarations.
			if( nodeType == Node.ELEMENT_NODE
				|| (nodeType == Node.ATTRIBUTE_NODE && ! XMLUtil.isNamespaceDecl( qname ) ))
			{	return new ExpandedQName( qname, node );
				}

			return new ExpandedQName( "", qname, "" );	
			}

		/**
		 * Return the local-name of the given node.
		 */

		public static String getLocalName( Node node )
		{	String qname = node.getNodeName();
			return XMLUtil.getLocalName( qname );
			}

		/**
		 * Return the namespace-name of the given node.
		 */

		public static NamespaceName getNamespaceName( Node node )
		{	if( node instanceof NodeImpl )
			{	return ((NodeImpl) node).getExpandedName().getNamespaceName();
				}

			String qname = node.getNodeName();
			String prefix = XMLUtil.getPrefix( qname );

			// Unprefixed attributes are in no namespace, unlike unprefixed elements, which take
			// the default namespace.
			if( prefix.length() == 0
				&& node.getNodeType() == Node.ATTRIBUTE_NODE )
			{	return NamespaceName.NULL_NAMESPACE;
				}

			return new NamespaceName( getURIforNSPrefix( prefix, node ));
			}

		/**
		 * Return the URI for a prefix in the context of the given node.
		 * For plain DOM nodes an unbound empty prefix yields "";
		 * otherwise an unbound prefix yields null.
		 */
		static public String getURIforNSPrefix( String nsPrefix, Node node )
		{	if( nsPrefix.equals( "xml" ))
			{	return NamespaceName.XML_NAMESPACE.getString();
				}

			boolean smartNS = (node instanceof NodeImpl);
			// For example, prefix "svg" looks for the attribute "xmlns:svg".
			String attrName = nsPrefix.length() == 0 ? "xmlns" : "xmlns:" + nsPrefix;
			Node n = node;

			while( n != null )
			{	if( n.getNodeType() == Node.ELEMENT_NODE )
				{	if( smartNS )
					{	NamedNodeMap map = ((ElementImpl) n).getNamespaces();
						// For NodeImpl nodes the first element's namespace map answers on its own,
						// with no walk up to its parents.
						Node decl = map.getNamedItem( nsPrefix );
						return decl == null ? null : decl.getNodeValue();
						}

					Attr decl = ((Element) n).getAttributeNode( attrName );
					if( decl != null )
					{	return decl.getValue();
						}
					}
				n = n.getParentNode();
				}

			// The == test holds only for the literal "xmlns" chosen for an empty prefix, since
			// "xmlns:" + prefix builds a new string. An unbound default prefix gives "", and any
			// other unbound prefix gives null.
			return attrName == "xmlns" ? "" : null;
			}

		/**
		 * Return a prefix for the NS URI (string) in the namespace context
		 * of the given node.  Returns null if none is found.
		 */
		static public String getPrefixforNSURI( String nsURI, Node context )
		{	if( nsURI.equals( NamespaceName.XML_NAMESPACE.getString() ))
			{	return "xml";
				}

			boolean smartNS = (context instanceof NodeImpl);
			Node n = context;
			ElementImpl el;
			NamedNodeMap map;
			Node decl;
			Element element;
			String declName;
			int i;

			while( n != null )
			{	if( n.getNodeType() == Node.ELEMENT_NODE && smartNS )
				{	el = (ElementImpl) n;
					map = el.getNamespaces();
					for( i = 0; (decl = map.item( i )) != null; i++ )
					{	declName = decl.getNodeName();
						// Only a declaration that is the entry found under its own name in the map
						// counts.
						if( decl.getNodeValue().equals( nsURI )
							&& decl == map.getNamedItem( declName ))
						{	return declName;
							}
						}
					// A NodeImpl element's namespace map is taken as complete, so no ancestor is
					// searched.
					return null;
					}

				if( n.getNodeType() == Node.ELEMENT_NODE )
				{	element = (Element) n;
					map = element.getAttributes();

					for( i = 0; (decl = map.item( i )) != null; i++ )
					{	declName = decl.getNodeName();
						if( ! XMLUtil.isNamespaceDecl( declName )
							|| ! decl.getNodeValue().equals( nsURI ))
						{	continue;
							}

						String name = declName.equals( "xmlns" ) ? "" : XMLUtil.getLocalName( declName );
						// A declaration on an ancestor may be shadowed by a nearer one for the
						// same prefix, so the prefix is resolved again from the context node
						// before it is returned.
						String boundURI = getURIforNSPrefix( name, context );

						if( boundURI != null && boundURI.equals( nsURI ))
						{	return name;
							}
						}
					}

				n = n.getParentNode();
				}

			return null;
			}

		/**
		 * Return the Element (if any) to which the attribute with ID type
		 * is bound.
		 */
		static public Element getElementByID( Document context, String id )
		{	boolean usable
				= context != null
				&& context instanceof DocumentImpl;
			// Only a DocumentImpl can look up IDs. A null or other document gives null.
			return (usable)
				? ((DocumentImpl) context).findElementById( id )
				: null;
			}

		/** Read and return any stylesheet associations contained in the prolog of
		 * doc.  Will return non-empty only for XML documents, since only those
		 * can have <tt>&lt;?xml-stylesheet ... ?></tt> in their prologs.
		 * <p>Does not check for a
		 * duplicate declaration with the same type, media, etc.
		 */
		static public StylesheetAssociation[] getStylesheetAssociations( Document doc, String baseURI )
		{	List found = new ArrayList();

			Node n = doc.getFirstChild();
			// Only nodes before the document element form the prolog, so the scan stops at the
			// first element.
			while( n != null && n.getNodeType() != Node.ELEMENT_NODE )
			{	if( n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
					&& ((ProcessingInstruction) n).getTarget().equals( "xml-stylesheet" ))
				{	String data = ((ProcessingInstruction) n).getData();
					String href = XMLUtil.getPseudoAttribute( data, "href" );
					String type = XMLUtil.getPseudoAttribute( data, "type" );
					String title = XMLUtil.getPseudoAttribute( data, "title" );
					String media = XMLUtil.getPseudoAttribute( data, "media" );
					String charset = XMLUtil.getPseudoAttribute( data, "charset" );
					boolean alternate = XMLUtil.getPseudoAttribute( data, "alternate" ).equals( "yes" );
					String sourceURI = null;

					// An explicit baseURI overrides the document's own base URI. If neither is
					// present, href is resolved against null.
					if( baseURI != null )
					{	sourceURI = baseURI;
					}
					else if( doc instanceof NodeImpl )
					{	sourceURI = ((NodeImpl) doc).getBaseURI();
					}

					String fullHref = URIResolver.resolveURI( href, sourceURI );
					StylesheetAssociation sta = new StylesheetAssociation( fullHref, type, title, media, charset, alternate );
					found.add( sta );
					}

				n = n.getNextSibling();
				}

			StylesheetAssociation[] result = new StylesheetAssociation[found.size()];
			found.toArray( result );
			return result;
			}

		/**
		 * Clone the whole document.  The doctype is recreated with copies of
		 * its notations and entities, and every other child of the document
		 * is imported by hand, so EntityReference nodes are kept as such.
		 */
		static public Document cloneDocument( Document srcDoc ) throws DOMException
		{	if( srcDoc == null )
			{	return null;
				}

			DOMImplementation domFactory = DOMImplementationImpl.getDOMImplementation();
			DocumentType srcDocType = srcDoc.getDoctype();
			DocumentType doctype = null;
			DocumentImpl destDoc = null;

			if( srcDocType != null )
			{	doctype = domFactory.createDocumentType(
					srcDocType.getName(),
					srcDocType.getPublicId(),
					srcDocType.getSystemId()
					);
				// The doctype can only be attached when the document is created, so it is built
				// first.
				destDoc = (DocumentImpl) domFactory.createDocument( null, null, doctype );
				destDoc.setSmartNS( true );

				NamedNodeMap srcGroup = srcDocType.getNotations();
				NamedNodeMap destGroup = doctype.getNotations();
				int index = 0;
				Node n;

				// item returns null past the end of the map, which ends the copy.
				while( (n = srcGroup.item( index )) != null )
				{	destGroup.setNamedItem( destDoc.importNode( n, true ));
					index++;
					}

				srcGroup = srcDocType.getEntities();
				destGroup = doctype.getEntities();
				index = 0;

				while( (n = srcGroup.item( index )) != null )
				{	destGroup.setNamedItem( destDoc.importNode( n, true ));
					index++;
					}
				}
			else
			{	destDoc = (DocumentImpl) domFactory.createDocument( null, null, null );
				destDoc.setSmartNS( true );
				}

			Node child = srcDoc.getFirstChild();

			while( child != null )
			{	if( child.getNodeType() != Node.DOCUMENT_TYPE_NODE )
					destDoc.appendChild( destDoc.importNode( child, true ));
				child = child.getNextSibling();
				}

			return destDoc;
			}

		/** Checks that, for every node with non-null getNamespaceURI(),
		 * this namespace matches the resolved namespace of the first prefix of
		 * the node (or "" if there is no such prefix), using the rules of
		 * namespaces in XML.
		 */
		static public boolean checkNamespacesAgree( Node node )
		{	try
			{	short nt = node.getNodeType();

				if( nt == Node.ATTRIBUTE_NODE
					|| nt == Node.ELEMENT_NODE )
				{	if( node.getLocalName() == null )
					{	return false;
						}

					// Namespace declaration attributes are not checked themselves.
					if( ! (nt == Node.ATTRIBUTE_NODE
							&& XMLUtil.isNamespaceDecl( node.getNodeName() )) )
					{	NamespaceName nsName = getNamespaceName( node );
						if( ! nsName.equals( new NamespaceName( node.getNamespaceURI() ) )
							&& ! (node.getNamespaceURI() == null
								&& nsName.equals( ExpandedQName.UNKNOWN_NAMESPACE ))
							)
						{	return false;
							}
						}
					}

				NamedNodeMap attrs;
				Node child;
				int index;

				switch( nt )
				{	case Node.DOCUMENT_FRAGMENT_NODE:
					case Node.DOCUMENT_NODE:
					case Node.ENTITY_REFERENCE_NODE:
					case Node.ENTITY_NODE:
						child = node.getFirstChild();
						while( child != null )
						{	if( ! checkNamespacesAgree( child ))
							{	return false;
								}

							child = child.getNextSibling();
							}

						return true;

					case Node.ELEMENT_NODE:
						attrs = node.getAttributes();
						index = 0;
						// item returns null past the end, which ends the loop. The index is
						// advanced inside the test.
						while( (child = attrs.item( index++ )) != null )
						{	if( ! checkNamespacesAgree( child ))
							{	return false;
								}
							}

						child = node.getFirstChild();
						while( child != null )
						{	if( ! checkNamespacesAgree( child ))
							{	return false;
								}

							child = child.getNextSibling();
							}
						}

					// Other node types, such as text and comments, always agree.
					return true;
				}

			catch( Exception xcpt )
			{	}

			// Any exception thrown while checking also yields false.
			return false;
			}

		/**
		 * Add namespace declarations to an Element so that
		 * for every node with non-null getNamespaceURI(),
		 * this namespace matches the resolved namespace of the
		 * first prefix of a node, which must be null or bound
		 * by that element, using the rules of
		 * namespaces in XML.
		 * @return True if any changes were made
		 */
		static public boolean addNamespaceDecls( Node node )
		{	boolean changed = false;
			String nsURI, declName;

			short nt = node.getNodeType();
			if( nt == Node.ATTRIBUTE_NODE
				|| nt == Node.ELEMENT_NODE )
			{	nsURI = node.getNamespaceURI();
				if( nsURI != null )
				{	if( ! (nt == Node.ATTRIBUTE_NODE
							&& XMLUtil.isNamespaceDecl( node.getNodeName() ))
						&& ! getNamespaceName( node ).equals( new NamespaceName( node.getNamespaceURI() )) )
					{	Element host;
						if( nt == Node.ATTRIBUTE_NODE )
						{	host = ((Attr) node).getOwnerElement();
							}
						else
						{	host = (Element) node;
							}

						String prefix = getPrefixforNSURI( nsURI, host );
						if( prefix != null )
						{	node.setPrefix( prefix.length() > 0 ? prefix : null );
							}

						else
						{	prefix = node.getPrefix();
							Element element;
							if( nt == Node.ATTRIBUTE_NODE )
							{	int index = 1;
								String prefix0 = prefix;

								// == find a prefix not yet declared on the owner element
								element = ((Attr) node).getOwnerElement();
								// For example, if "a" is already declared, the candidates tried
								// are "a-1", then "a-2", and so on.
								while( element.getAttribute( "xmlns:" + prefix).length() > 0 )
								{	prefix = prefix0 + '-' + String.valueOf( index++ );
									}
								node.setPrefix( prefix );
								}
							else
							{	element = (Element) node;
								}

							declName = "xmlns";
							if( prefix != null )
								declName = declName + ":" + prefix;

							// DOM requires xmlns attributes to be in the XMLNS namespace.
							element.setAttributeNS(
								NamespaceName.XMLNS_NAMESPACE.getString(),
								declName, nsURI
								);
							}

						changed = true;
						}
					}
				}

			NamedNodeMap attrs;
			Node child;
			int index;

			// Children are visited after this node is fixed, so they can reuse a declaration just
			// added above them.
			switch( nt )
			{	case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.DOCUMENT_NODE:
				case Node.ENTITY_REFERENCE_NODE:
				case Node.ENTITY_NODE:
					child = node.getFirstChild();
					while( child != null )
					{	if( addNamespaceDecls( child ))
							changed = true;
						child = child.getNextSibling();
						}
					break;

				case Node.ELEMENT_NODE:
					attrs = node.getAttributes();
					index = 0;
					while( (child = attrs.item( index++ )) != null )
					{	if( addNamespaceDecls( child ))
							changed = true;
						}

					child = node.getFirstChild();
					while( child != null )
					{	if( addNamespaceDecls( child ))
							changed = true;
						child = child.getNextSibling();
						}
					break;
				}

			return changed;
			}

		/** Compare two strings for equality, allowing nulls. */
		static public boolean stringsEqual( String s1, String s2 )
		{	return s1 == s2
					|| (s1 != null && s2 != null
					&& s1.equals( s2 ));
			}

		/**
		 * Only static methods are offered, so no instance is ever created.
		 */
		private DOMUtil()
		{	}
	}
