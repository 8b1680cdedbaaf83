/*
 * Builds a ChooseTemplate from an xsl:choose element by walking its children once, giving each
 * xsl:when to WhenParser and the xsl:otherwise to OtherwiseParser. The resulting templates are
 * collected in document order. Every child element in the XSLT namespace is parsed inside its own
 * namespace context, which is pushed before the child is parsed and popped after it. Problems are
 * passed to parser.reportError, and the loop then continues with the next sibling.
 */
package com.novell.xsl.parser;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.XMLUtil;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.process.ChooseTemplate;
import com.novell.xsl.process.OtherwiseTemplate;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.WhenTemplate;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChooseParser {

    /**
     * No attribute definitions, so xsl:choose declares no attributes for parseAttributes.
     */
    private static AttrDef[]	chooseAttr = new AttrDef[0];


    public static Template parse(StylesheetParser parser, Element element)
	throws XSLTParserException {

	// parse the element attributes

	AttrDef.parseAttributes(parser, element, chooseAttr);

	// parse the sub elements

	List whenElements = new ArrayList();
	// Stays null until the first xsl:otherwise is seen. After that, any later when or second
	// otherwise is reported, so otherwise must come last and appear at most once.
	OtherwiseTemplate otherwise = null;

	Node node = element.getFirstChild();
	while (node != null) {

	    switch (node.getNodeType()) {
		case Node.ELEMENT_NODE: {

		    Element child = (Element)node;
		    ExpandedQName expandedName = DOMUtil.getExpandedName(child);

		    // A child from a namespace other than XSLT is reported and skipped before any context
		    // is pushed, which keeps the push and pop below balanced.
		    if (!expandedName.namespaceNameEquals(Stylesheet.NAMESPACE)) {
			parser.reportError(element, "spe4");
			break;
		    }

		    parser.pushNSContext(child);

		    if (expandedName.localPartEquals("when")) {
			// A when that follows otherwise is reported and dropped. For example, when, otherwise,
			// when yields one when template and the otherwise.
			if (otherwise == null) {
			    Template template = WhenParser.parse(parser, child);
			    whenElements.add(template);
			} else {
			    parser.reportError(child, "spe4");
			}
		    } else if (expandedName.localPartEquals("otherwise")) {
			if (otherwise == null) {
			    otherwise =
				(OtherwiseTemplate)OtherwiseParser.parse(parser,
					child);
			} else {
			    parser.reportError(element, child, "spe4");
			}
		    } else {
			parser.reportError(element, child, "spe4");
		    }

		    parser.popNSContext();

		    break;
		}
		case Node.COMMENT_NODE:
		case Node.PROCESSING_INSTRUCTION_NODE: {
		    // ignore these
		    break;
		}
		// Text made only of whitespace between children is allowed, and any other text is
		// reported.
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE: {
		    String text = node.getNodeValue();
		    if (!XMLUtil.isXMLWhitespace(text)) {
			parser.reportError(node, "spe4");
		    }
		    break;
		}
		default: {
		    parser.reportError(node, "spe4");
		    break;
		}
	    }
	    node = node.getNextSibling();
	}

	// check that we found the mandatory when element

	WhenTemplate[] twhens = new WhenTemplate[whenElements.size()];
	// With no when children the array has length zero, and it is still passed to ChooseTemplate
	// after the error is reported.
	if (whenElements.size() > 0) {
	    whenElements.toArray(twhens);
	} else {
	    parser.reportError(element, "spe14", "xsl:when");
	}

	return new ChooseTemplate(twhens, otherwise, element);
    }
}
