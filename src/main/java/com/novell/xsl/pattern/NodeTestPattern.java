package com.novell.xsl.pattern;

import com.novell.xml.dom.Namespace;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.NodeTest;
import com.novell.xml.xpath.NodeType;
import com.novell.xml.xpath.NodeTypePI;
import com.novell.xml.xpath.NodeTypeToken;
import com.novell.xml.xpath.WildcardName;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
	a pattern made of a single node test along the child
	or attribute axis, for example:

	para, @xml:lang, p:*, text(), processing-instruction('x')
*/
public class NodeTestPattern implements Pattern {

	/**
		create a NodeTestPattern
		@param nodeTest the node test (a WildcardName, NodeType
		or NodeTypePI)
		@param attribute true for the attribute axis, false for
		the child axis
	*/
	public NodeTestPattern (NodeTest nodeTest, boolean attribute) {
		this.nodeTest = nodeTest;
		this.attribute = attribute;
		// A name test on the attribute axis must look for attributes, not elements.
		if (nodeTest instanceof WildcardName)
			((WildcardName)nodeTest).setPrincipalNodeType (attribute ?
					Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE);
	}

	public String toString () {
		// The node test prints without the axis, so the "@" is added here to give "@xml:lang"
		// rather than "xml:lang".
		return attribute ? "@" + nodeTest : nodeTest.toString ();
	}

	/** @return true if the node matches this pattern */
	public boolean match (Node node, ExpressionContext context) {
		int type = node.getNodeType ();
		if (attribute) {
			// Namespace declarations are not attributes in the XPath data model.
			if (type != Node.ATTRIBUTE_NODE ||
					XMLUtil.isNamespaceDecl (node.getNodeName ()))
				return false;
		}
		// Along the child axis only nodes that can be children match: not the root, attributes
		// or namespace nodes, so node() does not match them.
		else if (type == Node.ATTRIBUTE_NODE || type == Node.DOCUMENT_NODE ||
					type == Node.DOCUMENT_FRAGMENT_NODE || type == Namespace.NAMESPACE_NODE)
			return false;
		// Past the axis checks, the node test alone decides.
		return nodeTest.evaluate (node);
	}

	/**
		@return default priority of this pattern: 0 for a
		QName or processing-instruction(Literal), -0.25 for
		NCName:*, -0.5 for * and the other node tests
	*/
	public double getDefaultPriority () {
		// For example "para" gives 0, "p:*" gives -0.25 and "*" gives -0.5.
		if (nodeTest instanceof WildcardName) {
			WildcardName name = (WildcardName)nodeTest;
			if (name.isFullWild ())
				return -0.5;
			else if (name.isLocalWild ())
				return -0.25;
			else
				return 0;
		}
		// NodeTypePI has no accessor for its literal; without one it prints as
		// "processing-instruction()".
		if (nodeTest instanceof NodeTypePI &&
				!nodeTest.toString ().equals ("processing-instruction()"))
			return 0;
		// text(), comment(), node() and processing-instruction() without a literal all come here.
		return -0.5;
	}

	/**
		@return value indicating what types of nodes
		this pattern matches
		@see Node#getNodeType
	*/
	public int getTarget () {
		// On the attribute axis only attributes can match, whatever the node test.
		if (attribute)
			return Node.ATTRIBUTE_NODE;
		// A name test on the child axis has element as its principal node type, as set in the
		// constructor.
		if (nodeTest instanceof WildcardName)
			return Node.ELEMENT_NODE;
		// text() also matches CDATA sections and node() matches any child, so neither has a
		// single target type.
		switch (((NodeType)nodeTest).getNodeType ()) {
		case NodeTypeToken.COMMENT:
			return Node.COMMENT_NODE;
		case NodeTypeToken.PI:
			return Node.PROCESSING_INSTRUCTION_NODE;
		default:
			return 0;
		}
	}

	/**
		@return the expanded-name of matching nodes, or
		null if no name or if any name matches
	*/
	public ExpandedQName getTargetName () {
		// A name is given only when the local part is not a wildcard, so "p:*" and "*" give null.
		if (nodeTest instanceof WildcardName &&
				!((WildcardName)nodeTest).isLocalWild ())
			return ((WildcardName)nodeTest).getName ();
		return null;
	}

	public void dump (PrintWriter out, int indent) {
		XPathUtil.dump (this, out, indent);
	}

	private NodeTest nodeTest;
	private boolean attribute;
}
