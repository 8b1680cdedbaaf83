/*
 * Builds a CallTemplate from a call-template element. The required name is read as a QName, and
 * each XSL with-param child is parsed into a parameter template. Whitespace-only text, comments
 * and processing instructions are skipped, and every other child is reported as an error.
 */
package com.novell.xsl.parser;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.process.CallTemplate;
import com.novell.xsl.process.Template;
import com.novell.xsl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Parses instances of the "call-template" tag. */
public class CallTemplateParser
	{
	public static Template parse(StylesheetParser parser, Element element)
			throws XSLTParserException
		{
		// Grab the name attribute.
		Object[] attrs = AttrDef.parseAttributes(parser, element, callTemplateAttr);
		// This is null when the name is missing or invalid; the CallTemplate is still created with
		// it.
		ExpandedQName name = (ExpandedQName)attrs[0];

		List with_params = new ArrayList();  // Templates.
	
		// Parse the kids.
		for (Node node = element.getFirstChild(); node != null;
				node = node.getNextSibling())
			{
			switch (node.getNodeType())
				{
				case Node.ELEMENT_NODE:
					ExpandedQName child_name = DOMUtil.getExpandedName(node);
					if (child_name.namespaceNameEquals(Stylesheet.NAMESPACE))
						{
						// XSL-namespace children other than with-param are reported here and break
						// out, so only non-XSL elements reach the report below.
						if (!child_name.localPartEquals("with-param"))
							{
							parser.reportError(element, node, "spe4");
							break;
							}
						Template param = WithParamParser.parse(parser, (Element)node);
						if (param != null)
							with_params.add(param);
						break;
						}
					
					parser.reportError(element, node, "spe4");
					break;
				case Node.CDATA_SECTION_NODE:
				case Node.TEXT_NODE:
					// stripWhitespaceNode returns true for whitespace-only text, which is allowed
					// here.
					if (!Util.stripWhitespaceNode(node))
						parser.reportError(node, "spe4");
					break;
				case Node.PROCESSING_INSTRUCTION_NODE:
				case Node.COMMENT_NODE:
					break;
				default:
					parser.reportError(node, "spe4");
					break;
				}
			}
		
		// Make the with-params list.
		// Always a non-null array, empty without with-param children.
		Template[] with_params_array = new Template[with_params.size()];
		with_params.toArray(with_params_array);
		
		return new CallTemplate(name, with_params_array, element);
		}
				
	private static AttrDef[] callTemplateAttr =
 		{
		new AttrDef("name", AttrDef.REQUIRED, null, AttrDef.QNAME)
		};
	}
