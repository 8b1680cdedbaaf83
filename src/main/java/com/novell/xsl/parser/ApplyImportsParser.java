/*
 * Builds the template for an apply-imports element: it checks attributes against an empty
 * definition list, so any non-namespace attribute is reported outside forwards-compatible mode,
 * and it rejects any child node.
 */
package com.novell.xsl.parser;

import com.novell.xsl.process.ApplyImportsTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;

/*
 * "apply-imports" fairly simple. It has no sort or with-param elements.
 */
public final class ApplyImportsParser
	{
	public static Template parse(StylesheetParser parser, Element element)
			throws XSLTParserException
		{
		AttrDef.parseAttributes(parser, element, applyImportsAttr);
		
		if (element.getFirstChild() != null)
			parser.reportError(element, "spe4");

		return new ApplyImportsTemplate(element);
		}

	private static AttrDef[] applyImportsAttr =
		{
		};
	}
