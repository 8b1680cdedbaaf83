/*
 * Builds a CopyTemplate for xsl:copy from an optional collection of attribute-set names and the
 * parsed child content.
 */
package com.novell.xsl.parser;

import com.novell.xsl.process.CopyTemplate;
import com.novell.xsl.process.Template;

import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CopyParser {

    private static AttrDef[]	copyAttr = {
	new AttrDef("use-attribute-sets", AttrDef.OPTIONAL, null, AttrDef.STRING)
    };


    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {

	// parse element attributes

	Object[] attributes = AttrDef.parseAttributes(parser, element,
		copyAttr);

	// Stays null when use-attribute-sets is absent. Otherwise its string value is split into
	// qualified names, with the attribute's Attr node passed along with it.
	Collection useAttrSets = null;
	if (attributes[0] != null) {
	    useAttrSets = parser.parseQNames(
		    element.getAttributeNode("use-attribute-sets"),
		    (String)attributes[0]);
	}

	// parse the template elements

	Node node = element.getFirstChild();
	Template[] templates = parser.parseTemplates(node, false);

	return new CopyTemplate(useAttrSets, templates, element);
    }
}
