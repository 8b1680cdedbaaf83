package com.novell.xsl.pattern;

import com.novell.xml.dom.NodeImpl;
import com.novell.xml.xpath.ContextListMark;
import com.novell.xml.xpath.ContextNodeList;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.XPathAttributeNode;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
	a node set of the attributes of an attribute's owner
	element that match a pattern; the attribute axis
	counterpart of SiblingList
*/
class AttributeList implements ContextNodeList {

	/**
		create an attribute node set for a pattern and
		context attribute
		@param attr the context attribute
		@param pattern the pattern the attributes must match
		@param context the pattern expression context
	*/
	public AttributeList (Node attr, NodeTestPattern pattern,
							ExpressionContext context) {
		// Under XPath behaviour (or wrapped) an attribute's parent is its owner element; a plain
		// DOM attribute has no parent, so its owner element is asked for.
		owner = attr.getParentNode ();
		if (owner == null)
			owner = ((Attr)attr).getOwnerElement ();
		this.pattern = pattern;
		this.context = context;
	}

	//
	//	ContextNodeList methods
	//

	/**
		@return the first node in the node set or null
		if empty set
	*/
	public Node first () throws XPathEvaluationException {
		// Re-reads the owner's attribute map and resets the cursor, so every call to first()
		// starts a new walk. With no owner element the set is empty.
		attributes = owner != null ? owner.getAttributes () : null;
		index = -1;
		position = 0;
		return next ();
	}

	/**
		move to the next node in the set
		@return the next node in the set or null if no
		more nodes
	*/
	public Node next () throws XPathEvaluationException {
		attribute = null;
		if (attributes != null) {
			// index stops at the last attribute, so further calls keep returning null.
			while (index + 1 < attributes.getLength ()) {
				// Each candidate is converted before the match, so the pattern and its predicates
				// see the owner element as the attribute's parent.
				Node candidate = toXPathAttribute (attributes.item (++index));
				if (pattern.match (candidate, context)) {
					attribute = candidate;
					break;
				}
			}
		}
		// Only matching attributes are counted, so the position is 1-based among matches: with
		// three attributes of which the second and third match, the third one has position 2.
		return incPosition (attribute);
	}

	/**
		@return the number of nodes in the set, or 0 if empty
	*/
	public int count () throws XPathEvaluationException {
		// -1 means not yet computed. The count is found once, by walking to the end, and is then
		// cached.
		if (count == -1) {
			ContextListMark mark = getMark ();
			// If nothing has been fetched yet, first() must load the attribute map, because next()
			// alone would see a null map and return null at once.
			if (position () < 1)
				first ();
			while (next () != null)
				;
			// Read before restoring, because restoring the mark puts the caller's position back.
			int save = position ();
			returnToMark (mark);
			// Assigned after returnToMark because the mark still holds -1, and restoring it would
			// otherwise overwrite the cached count.
			count = save;
		}
		return count;
	}

	/**
		@return the position of the last node fetched
		by first() or next(), or 0 if no node of this node-set
		has been fetched
	*/
	public int position () {
		return position;
	}

	/**
		@return 1, attributes are walked in the order of
		the owner's attribute map
	*/
	public int order () {
		return DOCUMENT_ORDER;
	}

	/**
		@return the object that represents the current state
		of the node set
	*/
	public ContextListMark getMark () {
		return new Mark (this);
	}

	/**
		reset the node set to the state represented by `mark'
		@param mark the object returned from getMark()
		@return the node that was returned when the node
		set was in the state represented by `mark'
	*/
	public Node returnToMark (ContextListMark mark) {
		((Mark)mark).restoreState (this);
		return attribute;
	}

	/**
		give the attribute the parent its owner element, as the
		attribute axis does, so predicates such as [.. = x] work
	*/
	private Node toXPathAttribute (Node attr) {
		// A NodeImpl attribute is switched to XPath behaviour in place. Any other attribute is
		// wrapped together with its owner element.
		if (attr instanceof NodeImpl) {
			((NodeImpl)attr).setXPathBehavior (true);
			return attr;
		}
		return new XPathAttributeNode (attr, owner);
	}

	private Node incPosition (Node node) {
		if (node != null)
			position++;
		return node;
	}

	/**
	 * A snapshot of the cursor fields.
	 */
	private class Mark implements ContextListMark {
		/**
		 * Copies every cursor field, including the cached count, so restoring a mark undoes a walk
		 * completely.
		 */
		public Mark (AttributeList list) {
			attributes = list.attributes;
			attribute = list.attribute;
			index = list.index;
			position = list.position;
			count = list.count;
		}

		public void restoreState (AttributeList list) {
			list.attributes = attributes;
			list.attribute = attribute;
			list.index = index;
			list.position = position;
			list.count = count;
		}

		private NamedNodeMap attributes;
		private Node attribute;
		private int index;
		private int position;
		private int count;
	}

	private Node owner;
	private NamedNodeMap attributes = null;
	private Node attribute = null;
	private int index = -1;
	private int position = 0;
	private int count = -1;
	private NodeTestPattern pattern;
	private ExpressionContext context;
}
