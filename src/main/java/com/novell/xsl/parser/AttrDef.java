/*
 * Describes one attribute an XSL element may carry (its name, whether it is optional or required,
 * its default and its value type) and checks a whole element against an array of these
 * descriptions. parseAttributes works in two passes. The first copies the raw string of each
 * recognised attribute into the slot of its definition and reports unknown ones. The second
 * replaces each string with a typed value (an expression, pattern, mode, qualified name, Integer
 * enum index, priority or Character) or with the default. Element parsers keep a static AttrDef
 * array and read the results by position.
 */
package com.novell.xsl.parser;

import com.novell.xml.dom.DOMUtil;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.Token;
import com.novell.xml.xpath.VariableReference;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.debug.Assert;
import com.novell.xsl.process.Mode;
import com.novell.xsl.process.Priority;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *  Describes the attributes of an XSL Element.
 */
public class AttrDef
	{
	/**
	 * General constructor: type is one of the type constants below, and def is the value returned
	 * when the attribute is absent.
	 */
	public AttrDef(String name, int opt_or_req, Object def, int type)
		{
		this.name = name;
		optOrReq = opt_or_req;
		defaultValue = def;
		this.type = type;
		}

	/**
	 * Constructor for ENUM attributes, whose parsed value is the Integer index into legal_values.
	 * default_index picks the default the same way, with -1 meaning no default; for example, legal
	 * values {"yes","no"} with default_index 1 default to Integer 1.
	 */
	public AttrDef(String name, int opt_or_req, int default_index,
			String[] legal_values)
		{
		this.name = name;
		optOrReq = opt_or_req;
		type = ENUM;
		if (default_index != -1)
			defaultValue = INTEGERS[default_index];
		else
			defaultValue = null;
		this.legalValues = legal_values;
		Assert.assertCondition(legal_values.length <= INTEGERS.length,
			"INTEGERS[] needs to be bigger");
		}
	
	public boolean isRequired() { return optOrReq == REQUIRED; }

	/**
	 * Parses the element's attributes and possibly issues errors if any
	 * required attributes are missing or if any forbidden attributes are
	 * present.
	 * @param parser passed in only as a context for parsing (patterns) and
	 *    issuing errors.
	 * @param element the element to get various parsed attributes from.
	 * @return the values. The indexes of the values match those of the attrs.
	 *    Elements may be null, but not be of the wrong type. It is up to the
	 *    client to use the correct cast and access the right attributes.
	 */
	public static Object[] parseAttributes(StylesheetParser parser, Element element,
			AttrDef[] attrs)
			throws XSLTParserException
		{
		// One slot per definition; in the first pass a slot holds the raw attribute string, or
		// null when the element lacks that attribute.
		Object[] values = new Object[attrs.length];
		
		// Check attributes and possibly issue errors for unallowed ones.
		NamedNodeMap element_attrs = element.getAttributes();
		for (int i = 0; i < element_attrs.getLength(); i++)
			{
			Node attr = element_attrs.item(i);
			String attr_name = attr.getNodeName();
			
			// Ignore namespace defs.
			if (attr_name.startsWith("xmlns"))
				continue;
			
			// Scan through allowed attributes and collect them.
			NamespaceName nsname = DOMUtil.getNamespaceName(attr);

			// Only attributes with no namespace or the XSL namespace are checked.
			if (nsname != null && !nsname.isEmpty()
					&& !(nsname.equals(Stylesheet.NAMESPACE)
					&& !nsname.equals(NamespaceName.XML_NAMESPACE)))
				continue;
						
			int j;
			// Linear search by exact node name; when nothing matches, j ends equal to
			// attrs.length, which the check below uses to detect an unknown attribute.
			for (j = 0; j < attrs.length; j++)
				{
				if (attr_name.equals(attrs[j].name))
					{
					values[j] = attr.getNodeValue();
					break;
					}
				}
			// Unknown attributes are accepted without a report in forwards-compatible mode.
			if (j >= attrs.length && !parser.isForwardsCompatibleMode())
				parser.reportError(attr, "spe6", attr.getNodeName());
			}
		
		// Loop through attributes and check for correctness:
		// - Required attributes are present.
		// - Enumeration values are legal ones.
		// - Parse patterns and expressions
		// - Check for valid QNames
		for (int i = 0; i < values.length; i++)
			{
			String attr_str = (String)values[i];
			// The slot is set to the default before conversion, so any branch that reports an
			// error without assigning a value leaves the default in place.
			values[i] = attrs[i].defaultValue;
			if (attr_str == null)
				{
				// A missing attribute keeps its default; only a REQUIRED one also gets an error
				// report.
				if (attrs[i].optOrReq == REQUIRED)
					parser.reportError(element, "spe5", attrs[i].name);
				continue;
				}
			
			switch (attrs[i].type)
				{
				case AVT_EXPR:
					try
						{
						// The parsed AVT is registered with the stylesheet for reset, as are the
						// expressions in the other expression branches.
						values[i] = AVT.parse(attr_str, parser.getXPathParser(),
							parser.getStylesheet().getErrorHandler());
						((Expression)values[i]).registerForReset(
							parser.getStylesheet());
						}
					catch (XPathParserException xppe)
						{
						// On a parse error the slot takes whatever the parser's error report
						// returns, not the default.
						values[i] = parser.reportAttributeExpressionError(
							element, attrs[i].name, xppe);
						}
					break;

				case AttrDef.ENUM:
					{
					int j;
					// Matching is exact and case-sensitive, and the matched position becomes the
					// value; for example, "no" in {"yes","no"} yields INTEGERS[1].
					for (j = 0; j < attrs[i].legalValues.length; j++)
						{
						if (attr_str.equals(attrs[i].legalValues[j]))
							{
							values[i] = INTEGERS[j];
							break;
							}
						}
					if (j >= attrs[i].legalValues.length)
						parser.reportInvalidAttributeValue(element, 
							attrs[i].name, attrs[i].isRequired(),
							XMLUtil.quote(attr_str));
					break;
					}
				
				case AttrDef.TOP_PATTERN:
				case AttrDef.PATTERN:
					try
						{
						// TOP_PATTERN and PATTERN share the pattern parser and differ only in the
						// flag passed here.
						values[i] = parser.getPatternParser().parsePattern(
							attr_str, attrs[i].type == AttrDef.TOP_PATTERN);
						}
					catch (XPathParserException xppe)
						{
						values[i] = parser.reportAttributeExpressionError(
							element, attrs[i].name, xppe);
						}
					break;

				case AttrDef.MODE:
					// The mode must be a QName; it is expanded through the parser before
					// Mode.create.
					if (XMLUtil.isQName(attr_str))
						values[i] = Mode.create(
							parser.getExpandedName(attr_str));
					else
						parser.reportInvalidAttributeValue(element, 
							attrs[i].name, attrs[i].isRequired(),
							XMLUtil.quote(attr_str));
					break;

				case AttrDef.NAME:
					if (XMLUtil.isXMLName(attr_str))
						values[i] = attr_str;
					else
						parser.reportInvalidAttributeValue(element, 
							attrs[i].name, attrs[i].isRequired(),
							XMLUtil.quote(attr_str));
				
				// Fall through.
				case AttrDef.QNAME:
					// The prefix is resolved by the parser's getExpandedName, and the stored value
					// is an ExpandedQName.
					if (XMLUtil.isQName(attr_str))
						values[i] = parser.getExpandedName(attr_str);
					else
						parser.reportInvalidAttributeValue(element, 
							attrs[i].name, attrs[i].isRequired(),
							XMLUtil.quote(attr_str));
					break;

				case AttrDef.STRING:
					values[i] = attr_str;
					break;
				
				case AttrDef.PRIORITY:
					try
						{
						// A NumberFormatException from Priority.create is reported as an invalid
						// value, and the default is kept.
						values[i] = Priority.create(attr_str);
						}
					catch (NumberFormatException nfe)
						{
						parser.reportInvalidAttributeValue(element, 
							attrs[i].name, attrs[i].isRequired(),
							XMLUtil.quote(attr_str));
						}
					break;
				
				case AttrDef.SELECT_EXPR:
					try
						{
						values[i] = parser.getXPathParser().parse(attr_str);
						((Expression)values[i]).registerForReset(
							parser.getStylesheet());
						// A select expression must yield a node-set; a bare variable reference is
						// let through whatever its result type.
						if (((Expression)values[i]).getResultType()
								!= NodeSet.getArgType()
							&& !(values[i] instanceof VariableReference))
							parser.reportError(element, "spe16",
								attrs[i].name);
						}
					catch (XPathParserException xppe)
						{
						values[i] = parser.reportAttributeExpressionError(
							element, attrs[i].name, xppe);
						}
					break;
				
				// Disallow variable references.
				case AttrDef.TOP_EXPR:
					try
						{
						// The string is tokenized first so that a variable reference can be
						// rejected before parsing; "$x + 1" fails with an error, while "1 + 2" is
						// parsed from the same tokens.
						parser.getXPathParser().tokenize(attr_str);
						Token[] tokens = parser.getXPathParser().getTokens();
						for (int j = 0; j < tokens.length; j++)
							{
							if (tokens[j].getType() == Token.VARIABLE_REF)
								throw new XPathParserException(
									XSLTParserException.constructMessage("spe21", null));
							}
						values[i] = parser.getXPathParser().parse(tokens);
						((Expression)values[i]).registerForReset(
								parser.getStylesheet());
						}
					catch (XPathParserException xppe)
						{
						values[i] = parser.reportAttributeExpressionError(
							element, attrs[i].name, xppe);
						}
					break;

				case AttrDef.EXPR:
					try
						{
						values[i] = parser.getXPathParser().parse(attr_str);
						((Expression)values[i]).registerForReset(
								parser.getStylesheet());
						}
					catch (XPathParserException xppe)
						{
						values[i] = parser.reportAttributeExpressionError(
							element, attrs[i].name, xppe);
						}
					break;
					
				case AttrDef.CHAR:
					// Only a string of exactly one character is accepted and stored as a
					// Character; "" or "ab" is reported, and the default is kept.
					if (attr_str.length() != 1)
						parser.reportInvalidAttributeValue(element, 
							attrs[i].name, attrs[i].isRequired(),
							XMLUtil.quote(attr_str));
					else
						values[i] = new Character(attr_str.charAt(0));
						break;
				default:
					// Reached only when a definition uses a type constant that none of the cases
					// above handle.
					parser.reportError(element, "internal error: unknown attribute type");
					break;
				}
			}

		return values;
		}

	private String name;
	private int optOrReq;
	private Object defaultValue;
	private int type;
	/**
	 * Used only by ENUM definitions; null otherwise.
	 */
	private String[] legalValues;

	public static final int OPTIONAL = 0;
	public static final int REQUIRED = 1;

	public static final int AVT_EXPR = 0;
	public static final int ENUM = 1;
	public static final int TOP_PATTERN = 2;
	public static final int PATTERN = 3;
	public static final int MODE = 4;
	public static final int NAME = 5;
	public static final int QNAME = 6;
	public static final int PRIORITY = 7;
	public static final int SELECT_EXPR = 8;
	public static final int STRING = 9;
	public static final int TOP_EXPR = 10;
	public static final int EXPR = 11;
	public static final int CHAR = 12;

	/**
	 * Shared boxed enum results; its length limits ENUM definitions to three legal values, which
	 * the constructor asserts.
	 */
	private static final Integer[] INTEGERS =
		{
		new Integer(0),
		new Integer(1),
		new Integer(2)
		};
	}
