/*
 * Registers an xsl:key on the stylesheet. The name, match pattern and use expression are parsed,
 * bundled into a Key together with the source element, and handed to the stylesheet; nothing is
 * returned.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.process.Key;

import org.w3c.dom.Element;

public class KeyParser {

    private static AttrDef[]	keyAttr = {
	new AttrDef("name", AttrDef.REQUIRED, null, AttrDef.QNAME),
	new AttrDef("match", AttrDef.REQUIRED, null, AttrDef.TOP_PATTERN),
	new AttrDef("use", AttrDef.REQUIRED, null, AttrDef.TOP_EXPR)
    };


    public static void parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {

	Object[] attributes = AttrDef.parseAttributes(parser, element,
		keyAttr);

	// All three attributes are required, so if any slot is null the key is not registered and no
	// further error is raised here.
	if ((attributes[0] == null)
	    || (attributes[1] == null)
	    || (attributes[2] == null)) {
	    return;
	}

	Key key = new Key((ExpandedQName)attributes[0],
		(Pattern)attributes[1], (Expression)attributes[2], element);
	parser.getStylesheet().setKey(key);
    }
}
