/*
 * Builds an IfTemplate for xsl:if from its required test expression and its parsed child content.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.IfTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IfParser {

    private static AttrDef[]	ifAttr = {
	new AttrDef("test", AttrDef.REQUIRED, null, AttrDef.EXPR)
    };


    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		ifAttr);

	// Without a usable test attribute, no template is built, null is returned and the children are
	// never parsed.
	if (attributes[0] == null) {
	    return null;
	}

	Expression test = (Expression)attributes[0];
	Node node = element.getFirstChild();
	Template[] templates = parser.parseTemplates(node, false);

	return new IfTemplate(test, templates, element);
    }
}
