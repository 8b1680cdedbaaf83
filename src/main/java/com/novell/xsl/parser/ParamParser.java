/*
 * Builds a VariableTemplate for xsl:param, flagged as a parameter by the true argument, whose
 * value comes from a select expression or from the child content.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.VariableTemplate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ParamParser {

    private static AttrDef[]	paramAttr = {
	new AttrDef("name", AttrDef.REQUIRED, null, AttrDef.QNAME),
	new AttrDef("select", AttrDef.OPTIONAL, null,
		AttrDef.EXPR)
    };

    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	// parse template attributes

	Object[] attributes = AttrDef.parseAttributes(parser, element,
		paramAttr);
	// Without a usable name, null is returned and the content is not parsed.
	if (attributes[0] == null) {
	    return null;
	}

	ExpandedQName name = (ExpandedQName)attributes[0];
	Expression initExpr = (Expression)attributes[1];

	Node child = element.getFirstChild();

	// check the content

	if ((initExpr != null) && (child != null)) {
	    // Having both select and content is reported, but both are still kept and passed to the
	    // template.
	    parser.reportError(element, "spe15");
	}

	// parse the template content

	Template[] templates = parser.parseTemplates(child, false);

	return new VariableTemplate(name, initExpr, templates, true, element);
    }
}
