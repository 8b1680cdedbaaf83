/*
 * Builds an AttributeTemplate from an attribute element: name and namespace are parsed as
 * attribute value templates, and the element's children become its content, tagged with the import
 * precedence and element number.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.process.AttributeTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;

/** Parses an instance of the "attribute" tag. */

public class AttributeParser
	{
	public static Template parse(StylesheetParser parser, Element element)
			throws XSLTParserException
		{
		Object[] attrs = AttrDef.parseAttributes(parser, element, attributeAttr);
		// Without the required name nothing is built and null is returned; parseAttributes has
		// already reported the error.
		if ( attrs[0] == null)  // Required name is missing.
			return null;

		Expression name = (Expression)attrs[0];
		Expression namespace = (Expression)attrs[1];

		// Use StylesheetParse to grab the operands.
		Template[] operands = parser.parseTemplates(element.getFirstChild(), false);
		return new AttributeTemplate(name,
			namespace, operands, parser.getImportPrecedence(),
			parser.getElementNumber(), element);
		}

	private static AttrDef[] attributeAttr =
		{
		new AttrDef("name", AttrDef.REQUIRED, null, AttrDef.AVT_EXPR),
		new AttrDef("namespace", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR)
		};
	}
