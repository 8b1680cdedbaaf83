/*
 * Records an xsl:namespace-alias on the stylesheet, mapping the namespace of the stylesheet prefix
 * to that of the result prefix at the current import precedence.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.NamespaceName;

import org.w3c.dom.Element;

public class NamespaceAliasParser {

    private static AttrDef[]	namespaceAliasAttr = {
	new AttrDef("stylesheet-prefix", AttrDef.REQUIRED, null,
		    AttrDef.STRING),
	new AttrDef("result-prefix", AttrDef.REQUIRED, null,
		    AttrDef.STRING),
    };

    public static void parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		namespaceAliasAttr);

	// If either required attribute is missing, parsing ends with nothing registered.
	if ((attributes[0] == null) || (attributes[1] == null)) {
	    return;
	}

	NamespaceName[] stylesheetNSNames =
	    parser.parseElementPrefixes(element, (String)attributes[0]);
	// Each prefix must resolve to exactly one namespace. Any other count is reported, and
	// processing carries on.
	if (stylesheetNSNames.length != 1) {
	    parser.reportError(element.getAttributeNode("stylesheet-prefix"),
		    "spe10");
	}

	NamespaceName[] resultNSNames =
		parser.parseElementPrefixes(element, (String)attributes[1]);
	if (resultNSNames.length != 1) {
	    parser.reportError(element.getAttributeNode("result-prefix"),
		    "spe10");
	}

	String resultPrefix;
	// "#default" becomes the empty prefix for the result; the stylesheet prefix gets no such
	// mapping here.
	if (((String)attributes[1]).equals("#default")) {
	    resultPrefix = "";
	} else {
	    resultPrefix = (String)attributes[1];
	}

	// Nothing is registered unless both prefixes resolved to at least one namespace; when more
	// than one was returned, the first is used.
	if ((stylesheetNSNames.length == 0) || (resultNSNames.length == 0)) {
	    return;
	}

	parser.getStylesheet().setNamespaceAlias(stylesheetNSNames[0],
		resultNSNames[0], resultPrefix, parser.getImportPrecedence());

    }
}
