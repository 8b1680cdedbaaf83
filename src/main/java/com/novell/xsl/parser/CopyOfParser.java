/*
 * Turns an xsl:copy-of element into a CopyOfTemplate that holds its parsed select expression; the
 * element must be empty.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.CopyOfTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;

public class CopyOfParser {

    private static AttrDef[]	copyOfAttr = {
	new AttrDef("select", AttrDef.REQUIRED, null, AttrDef.EXPR)
    };


    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		copyOfAttr);

	// A null slot means the required select was missing or unusable, so no template is built and
	// the caller gets null.
	if (attributes[0] == null) {
	    return null;
	}

	Expression select = (Expression)attributes[0];

	// Any child is reported, even whitespace text, because this uses hasChildNodes and does not
	// filter the children.
	if (element.hasChildNodes()) {
	    parser.reportError(element, "spe4");
	}

	return new CopyOfTemplate(select, element);
    }
}
