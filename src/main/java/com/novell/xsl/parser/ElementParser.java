/*
 * Builds an ElementTemplate for xsl:element. The name and namespace attributes are parsed as
 * attribute value templates, use-attribute-sets as a list of qualified names, and the children as
 * the new element's content.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.ElementTemplate;
import com.novell.xsl.process.Template;

import java.util.Collection;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementParser {

    private static AttrDef[]	elementAttr = {
	new AttrDef("name", AttrDef.REQUIRED, null,
		AttrDef.AVT_EXPR),
	new AttrDef("namespace", AttrDef.OPTIONAL, null,
		AttrDef.AVT_EXPR),
	new AttrDef("use-attribute-sets", AttrDef.OPTIONAL, null,
		AttrDef.STRING)
    };

    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	// parse element attributes

	Object[] attributes = AttrDef.parseAttributes(parser, element,
		elementAttr);
	// name is required. A null slot means it was absent or unusable, so the caller gets null and
	// the children are never parsed.
	if (attributes[0] == null) {
	    return null;
	}

	Expression name = (Expression)attributes[0];
	// Null when the namespace attribute is omitted; it is passed to ElementTemplate as it is.
	Expression namespace = (Expression)attributes[1];
	Collection useAttrSets = null;
	if (attributes[2] != null) {
	    Attr node =
		element.getAttributeNode("use-attribute-sets");
	    useAttrSets = parser.parseQNames(node, (String)attributes[2]);
	}

	// parse the template elements

	Node node = element.getFirstChild();
	Template[] templates = parser.parseTemplates(node, false);

	return new ElementTemplate(name, namespace, useAttrSets,
		templates, element);
    }
}
