package com.novell.xsl.parser;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.process.ForEachTemplate;
import com.novell.xsl.process.SortCriteria;
import com.novell.xsl.process.SortKey;
import com.novell.xsl.process.Template;
import com.novell.xsl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses xsl:for-each: leading xsl:sort children, then the content templates.
 */
public class ForEachParser {

    private static AttrDef[]	forEachAttr = {
	new AttrDef("select", AttrDef.REQUIRED, null, AttrDef.SELECT_EXPR)
    };


    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		forEachAttr);

	if (attributes[0] == null) {
	    return null;
	}

	Expression select = (Expression)attributes[0];

	// One-element array used as an out-parameter so parseSort can hand back the first child after
	// the sorts.
	Node[] nodePtr = new Node[1];
	nodePtr[0] = element.getFirstChild();
	SortCriteria sortCriteria = parseSort(parser, nodePtr);
	Template[] templates = parser.parseTemplates(nodePtr[0], true);

	return new ForEachTemplate(select, templates, sortCriteria, element);
    }


    // Parse a sequence of sort child elements at the start of the supplied
    // sibling list and return the parsed sort criteria. The node pointer
    // is advanced to the first child after the last parsed sort element.

    private static SortCriteria parseSort(StylesheetParser parser, Node[] nodes)
	    throws XSLTParserException {

	// Grab the nodes before finding the end of the
	// sequence so the order of the nodes can be maintained
	// in the results. ie. so sort(a) gets added before
	// sort(b).

	List sortElems = new ArrayList();

	// Kept so the parent can still be found after node has advanced, possibly to null.
	Node first = nodes[0];
	Node node = nodes[0];
parseElements:
	while (node != null) {
	    switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: {
		    Element child = (Element)node;
		    ExpandedQName expandedName = DOMUtil.getExpandedName(child);
		    if (expandedName.namespaceNameEquals(Stylesheet.NAMESPACE)) {
			if (expandedName.localPartEquals("sort")) {
			    parser.pushNSContext(child);
			    SortKey sort = parser.parseSortElement(child);
			    sortElems.add(sort);
			    parser.popNSContext();
			    break;
			}
		    }
		    // Any element other than xsl:sort ends the sort sequence; later xsl:sort elements are
		    // left to parseTemplates.
		    break parseElements;
		}
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE: {
		    // Text that stripWhitespaceNode accepts is skipped between sorts; other text ends the
		    // sequence.
		    if (Util.stripWhitespaceNode(node)) {
			break;
		    }
		    break parseElements;
		}
		case Node.COMMENT_NODE:
		case Node.PROCESSING_INSTRUCTION_NODE: {
		    break;
		}
		default: {
		    break parseElements;
		}
	    }
	    node = node.getNextSibling();
	}

	// Written even when no sort was found, so the caller always resumes at the first non-sort
	// node.
	nodes[0] = node;

	if (sortElems.size() == 0) {
	    return null;
	}

	// build the array of SortKey objects representing the
	// key definitions.

	SortKey[] sortKeys = new SortKey[sortElems.size()];
	sortElems.toArray(sortKeys);

	// first is non-null here because at least one sort was parsed from its sibling list.
	Node parent = first.getParentNode();
	return new SortCriteria(sortKeys, parent);
    }
}
