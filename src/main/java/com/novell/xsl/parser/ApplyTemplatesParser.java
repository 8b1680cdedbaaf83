/*
 * Turns an apply-templates element into an ApplyTemplatesTemplate. The mode and select attributes
 * are parsed first through AttrDef. Then each child is sorted out: XSL sort children become sort
 * keys and XSL with-param children become parameter templates. Whitespace-only text, comments and
 * processing instructions are skipped, and anything else is reported. The keys and parameters
 * collected are then copied into arrays for the result.
 */
package com.novell.xsl.parser;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.process.ApplyTemplatesTemplate;
import com.novell.xsl.process.Mode;
import com.novell.xsl.process.SortCriteria;
import com.novell.xsl.process.SortKey;
import com.novell.xsl.process.Template;
import com.novell.xsl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/*
 * Parses "apply-templates".
 */
public final class ApplyTemplatesParser
	{
	/**
	 *  @param element the apply-templates element.
	 */
	public static Template parse(StylesheetParser parser, Element element)
			throws XSLTParserException
		{
		Object[] attr_values = AttrDef.parseAttributes(parser, element,
			applyTemplatesAttr);
		// Indexes follow applyTemplatesAttr: slot 0 is the mode (DEFAULT_MODE when absent) and
		// slot 1 is select (null when absent).
		Mode mode = (Mode)attr_values[0];
		Expression select = (Expression)attr_values[1];

		List sort_keys = new ArrayList();  // SortKeys.
		List with_params = new ArrayList();  // Templates.
	
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			{
			switch (node.getNodeType())
				{
				case Node.ELEMENT_NODE:
					ExpandedQName name = DOMUtil.getExpandedName(node);
					if (name.namespaceNameEquals(Stylesheet.NAMESPACE))
						{
						if (name.localPartEquals("sort"))
							{
							// The sort element is parsed with the apply-templates element's
							// namespace context pushed, and that context is popped right after so
							// the stack stays balanced.
							parser.pushNSContext(element);
							sort_keys.add(parser.parseSortElement((Element)node));
							parser.popNSContext();
							break;
							}
						else if (name.localPartEquals("with-param"))
							{
							Template param = WithParamParser.parse(parser, (Element)node);
							// A null result is not added, so the array holds only non-null
							// parameter templates.
							if (param != null)
								with_params.add(param);
							break;
							}
						}
					
					// Reached by non-XSL elements and by XSL elements other than sort and
					// with-param, since those two branches break out early.
					parser.reportError(element, node, "spe4");
					break;
				case Node.CDATA_SECTION_NODE:
				case Node.TEXT_NODE:
					boolean only_whitespace = Util.stripWhitespaceNode(node);
					if (!only_whitespace)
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

		// Make a SortCriteria object.
		SortCriteria sort_criteria = null;
		// Sort criteria stay null when there are no sort children.
		if (sort_keys.size() > 0)
			{
			SortKey[] keys = new SortKey[sort_keys.size()];
			sort_keys.toArray(keys);
			sort_criteria = new SortCriteria(keys, element);
			}
		
		// Make the with-params list.
		// Always a non-null array, empty when there are no with-param children.
		Template[] with_params_array = new Template[with_params.size()];
		with_params.toArray(with_params_array);
		
		return new ApplyTemplatesTemplate(select, mode, sort_criteria,
				with_params_array, element);
		}

	private static AttrDef[] applyTemplatesAttr =
		{
		new AttrDef("mode", AttrDef.OPTIONAL, Mode.DEFAULT_MODE, AttrDef.MODE),
		new AttrDef("select", AttrDef.OPTIONAL, null, AttrDef.SELECT_EXPR),
		};
	}
