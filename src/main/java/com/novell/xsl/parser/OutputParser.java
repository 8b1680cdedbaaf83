/*
 * Gathers the attributes of an xsl:output element into a new SerializerOptions and passes it to
 * the stylesheet along with the current import precedence. Only options whose parsed slot is
 * non-null are set. The rest keep whatever SerializerOptions starts with.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.XMLUtil;
import com.novell.xsl.result.SerializerOptions;

import org.w3c.dom.Element;

public class OutputParser {

    /**
     * indent has -1 as its default, while the other yes/no attributes default to 0 ("no").
     */
    private static AttrDef[]	outputAttr = {
	new AttrDef("method", AttrDef.OPTIONAL, null, AttrDef.QNAME),
	new AttrDef("version", AttrDef.OPTIONAL, null, AttrDef.STRING),
	new AttrDef("indent", AttrDef.OPTIONAL, -1, new String[] {
	    "no",
	    "yes"
	}),
	new AttrDef("encoding", AttrDef.OPTIONAL, null, AttrDef.STRING),
	new AttrDef("media-type", AttrDef.OPTIONAL, null, AttrDef.STRING),
	new AttrDef("doctype-system", AttrDef.OPTIONAL, null,
		    AttrDef.STRING),
	new AttrDef("doctype-public", AttrDef.OPTIONAL, null,
		    AttrDef.STRING),
	new AttrDef("omit-xml-declaration", AttrDef.OPTIONAL,
		0, new String[] {
	    "no",
	    "yes"
	}),
	new AttrDef("standalone", AttrDef.OPTIONAL, 0,
		new String[] {
		    "no",
		    "yes"
		}),
	new AttrDef("cdata-section-elements", AttrDef.OPTIONAL,
		null, AttrDef.STRING)
    };


    public static void parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		outputAttr);

	SerializerOptions options = new SerializerOptions();

	if (attributes[0] != null) {
	    options.setMethod((ExpandedQName)attributes[0]);
	}

	if (attributes[1] != null) {
	    options.setVersion((String)attributes[1]);
	}

	// "yes" is index 1 and turns indenting on; "no" is index 0 and turns it off.
	if (attributes[2] != null) {
	    options.setIndent((
		(Integer)attributes[2]).intValue() != 0);
	}

	if (attributes[3] != null) {
	    // An encoding that is not a valid XML encoding name is reported and left unset.
	    if (!XMLUtil.isXMLEncName((String)attributes[3])) {
		parser.reportInvalidAttributeValue(element, "encoding", false,
			(String)attributes[3]);
	    } else {
		options.setEncoding((String)attributes[3]);
	    }
	}

	if (attributes[4] != null) {
	    options.setMediaType((String)attributes[4]);
	}

	if (attributes[5] != null) {
	    options.setDoctypeSystem((String)attributes[5]);
	}

	if (attributes[6] != null) {
	    options.setDoctypePublic((String)attributes[6]);
	}

	if (attributes[7] != null) {
	    // The mapping is inverted: omit-xml-declaration="yes" (1) sets declaration to false, and
	    // "no" (0) sets it to true.
	    options.setDeclaration(((Integer)attributes[7]).intValue() == 0);
	}

	if (attributes[8] != null) {
	    options.setStandalone(((Integer)attributes[8]).intValue() != 0);
	}

	if (attributes[9] != null) {
	    // A whitespace-separated list of qualified names, parsed the same way as
	    // use-attribute-sets, with its Attr node passed along.
	    options.setCdataSectionElements(
		parser.parseQNames(
		    element.getAttributeNode("cdata-section-elements"),
		    (String)attributes[9]));
	}

	// Passed with the import precedence; how declarations at different precedences combine is left
	// to the stylesheet.
	parser.getStylesheet().setSerializerOptions(options,
		parser.getImportPrecedence());
    }
}
