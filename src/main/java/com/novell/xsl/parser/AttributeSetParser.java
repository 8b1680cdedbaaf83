/*
 * Registers an attribute-set with the stylesheet. After the name and use-attribute-sets attributes
 * are read, each child must be an XSL attribute element, which AttributeParser parses under the
 * child's own namespace context. Non-whitespace text and other elements are reported. The
 * attribute templates collected, the names of the sets it uses and the import precedence form an
 * AttributeSet, and a failure to register it is reported rather than thrown.
 */
package com.novell.xsl.parser;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.XMLUtil;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.process.AttributeSet;
import com.novell.xsl.process.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses instances of the attribute-set
 */
public class AttributeSetParser
	{
	/**
	 * Parse "attribute-set" elements.
	 */
	public static void parse(StylesheetParser parser, Element attribute_set)
			throws XSLTParserException
		{
		Object[] attrs = AttrDef.parseAttributes(parser, attribute_set, attributeSetAttr);
		// A missing name has already been reported, and the whole set is skipped.
		if (attrs[0] == null)  // Missing name.
			return;

		ExpandedQName name = (ExpandedQName)attrs[0];
		Collection use_attribute_sets = null;
		// The raw STRING value is turned into a collection of names by parseQNames, which also
		// receives the attribute node.
		if (attrs[1] != null)
			use_attribute_sets = parser.parseQNames(
				attribute_set.getAttributeNode("use-attribute-sets"), (String)attrs[1]);
		
		List attributes = new ArrayList();
		ExpandedQName attribute_name =
			new ExpandedQName(Stylesheet.NAMESPACE, "attribute");
			
		for (Node node = attribute_set.getFirstChild(); node != null;
				node = node.getNextSibling())
			{
			short type = node.getNodeType();
			if (type == Node.ELEMENT_NODE)
				{
				if (attribute_name.equals(DOMUtil.getExpandedName(node)))
					{
					// The child's namespace declarations are in scope while its AVTs are parsed
					// and are popped afterwards.
					parser.pushNSContext(node);
					Template attribute =
						AttributeParser.parse(parser, (Element)node);
					parser.popNSContext();
					attributes.add(attribute);
					}
				else
					parser.reportError(attribute_set, node, "spe4");
				}
			else if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
				{
				if (!XMLUtil.isXMLWhitespace(node.getNodeValue()))
					parser.reportError(node, "spe4");
				}
			}

		try
			{
			Template[] operands = new Template[attributes.size()];
			attributes.toArray(operands);
			parser.getStylesheet().setAttributeSet(
					new AttributeSet(name, use_attribute_sets, operands,
					parser.getImportPrecedence(), attribute_set));
			}
		catch (XSLException xe)
			{
			parser.reportError(attribute_set, xe.getMessage());
			}
		}
				
	private static AttrDef[] attributeSetAttr =
		{
		new AttrDef("name", AttrDef.REQUIRED, null, AttrDef.QNAME),
		new AttrDef("use-attribute-sets", AttrDef.OPTIONAL, null, AttrDef.STRING)
		};
	}
