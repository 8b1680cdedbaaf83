/*
 * Builds a CommentTemplate for xsl:comment, which takes no attributes; its children, starting at
 * the first child, are parsed by the StylesheetParser into the template content.
 */
package com.novell.xsl.parser;

import com.novell.xsl.process.CommentTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CommentParser {

    private static AttrDef[]	commentAttr = new AttrDef[0];

    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	// parse the element attributes

	AttrDef.parseAttributes(parser, element, commentAttr);

	// parse the template elements

	Node node = element.getFirstChild();
	Template[] templates = parser.parseTemplates(node, false);

	return new CommentTemplate(templates, element);
    }

}
