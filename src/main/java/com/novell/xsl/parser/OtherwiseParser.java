/*
 * Builds an OtherwiseTemplate for xsl:otherwise, which accepts no attributes and takes its
 * children as content. ChooseParser casts this result to OtherwiseTemplate, so it must keep
 * returning that type.
 */
package com.novell.xsl.parser;

import com.novell.xsl.process.OtherwiseTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherwiseParser {

    private static AttrDef[]	otherwiseAttr = new AttrDef[0];


    public static Template parse(StylesheetParser parser, Element element)
	throws XSLTParserException {

	// parse the element attributes

	AttrDef.parseAttributes(parser, element, otherwiseAttr);

	// parse the template elements

	Node node = element.getFirstChild();
	Template[] templates = parser.parseTemplates(node, false);

	return new OtherwiseTemplate(templates, element);
    }

}
