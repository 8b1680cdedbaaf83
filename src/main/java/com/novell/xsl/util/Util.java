package com.novell.xsl.util;

import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.WildcardName;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers shared by the stylesheet parser and the processor.
 */
public final class Util
{
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private Util()
	{
	}

	/**
	 * Writes one tab per level, for the dump methods.
	 */
	public static void indent(PrintWriter out, int level)
	{
		// A level of zero or less writes nothing.
		for (int i = 0; i < level; i++)
			out.print('\t');
	}

	/**
	 * Tells if a text or CDATA node is whitespace to be stripped from a stylesheet: it holds only
	 * XML whitespace and no ancestor has xml:space="preserve" in force.
	 */
	public static boolean stripWhitespaceNode(Node node)
	{
		// Only text and CDATA nodes are candidates, so comments, processing instructions and
		// elements are never stripped.
		if ((node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.CDATA_SECTION_NODE)
			|| !XMLUtil.isXMLWhitespace(node.getNodeValue()))
			return false;

		// The nearest xml:space attribute decides.
		for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
			// The first ancestor carrying xml:space ends the walk; any value other than
			// "preserve", such as "default", means strip.
			if (n.getNodeType() == Node.ELEMENT_NODE && ((Element)n).hasAttribute("xml:space"))
				return !"preserve".equals(((Element)n).getAttribute("xml:space"));
		}
		// With no xml:space on any ancestor, a whitespace-only node is stripped.
		return true;
	}

	/**
	 * Returns the default priority of a name test: 0 for a QName, -0.25 for prefix:* and -0.5
	 * for *.
	 */
	public static double getWildcardNamePriority(WildcardName name)
	{
		if (name.isFullWild())
			return -0.5;
		if (name.isLocalWild())
			return -0.25;
		return 0.0;
	}

	/**
	 * Turns an xml:lang style language code ("en", "en-US") into a Locale. A null or empty code
	 * gives the default locale.
	 *
	 * @exception IllegalArgumentException if the code is not a language code
	 */
	public static Locale parseLang(String lang)
	{
		if (lang == null || lang.length() == 0)
			return Locale.getDefault();

		// Only the first dash splits, so everything after it becomes the country.
		int dash = lang.indexOf('-');
		String language = (dash == -1) ? lang : lang.substring(0, dash);
		String country = (dash == -1) ? "" : lang.substring(dash + 1);
		// For example, "en-US" gives ("en", "US"), while "en-", "-US" and "e1" throw.
		if (!isLetters(language) || (dash != -1 && country.length() == 0))
			throw new IllegalArgumentException(lang);
		return new Locale(language, country);
	}

	/**
	 * Returns the character as a Java unicode escape, for example "\u0041".
	 */
	public static String unicodeEscape(char ch)
	{
		String hex = Integer.toHexString(ch).toUpperCase();
		return "\\u" + "0000".substring(hex.length()) + hex;
	}

	/**
	 * Returns the XSLT string value of the node.
	 */
	public static String getXSLStringValue(Node node)
	{
		return XPathUtil.getNodeValue(node);
	}

	private static boolean isLetters(String s)
	{
		// An empty language part, as in "-US", is rejected here.
		if (s.length() == 0)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')))
				return false;
		}
		return true;
	}
}
