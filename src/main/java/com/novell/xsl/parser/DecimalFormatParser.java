/*
 * Reads an xsl:decimal-format element into a java.text.DecimalFormatSymbols and registers it on
 * the stylesheet under its name, or as the default when it has no name. Each character or string
 * attribute falls back to its listed default, so all ten symbol fields are set before any
 * comparison. A named object stored on the StylesheetParser records that an unnamed declaration
 * has been seen, so a repeated declaration can be checked against the one already registered.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xsl.Stylesheet;

import java.text.DecimalFormatSymbols;

import org.w3c.dom.Element;

public class DecimalFormatParser {

    /**
     * Order matters, because parse reads the results by index: 0 is name, 1 is decimal-separator,
     * and so on up to 10, pattern-separator. CHAR attributes default to a Character and STRING
     * ones to a String.
     */
    private static AttrDef[]	decimalFormatAttr = {
	new AttrDef("name", AttrDef.OPTIONAL, null, AttrDef.QNAME),
	new AttrDef("decimal-separator", AttrDef.OPTIONAL,
		new Character('.'), AttrDef.CHAR),
	new AttrDef("grouping-separator", AttrDef.OPTIONAL,
		new Character(','), AttrDef.CHAR),
	new AttrDef("infinity", AttrDef.OPTIONAL, "Infinity",
		AttrDef.STRING),
	new AttrDef("minus-sign", AttrDef.OPTIONAL, new Character('-'),
		AttrDef.CHAR),
	new AttrDef("NaN", AttrDef.OPTIONAL, "NaN", AttrDef.STRING),
	new AttrDef("percent", AttrDef.OPTIONAL, new Character('%'),
		AttrDef.CHAR),
	new AttrDef("per-mille", AttrDef.OPTIONAL, new Character('\u2030'),
		AttrDef.CHAR),
	new AttrDef("zero-digit", AttrDef.OPTIONAL, new Character('0'),
		AttrDef.CHAR),
	new AttrDef("digit", AttrDef.OPTIONAL, new Character('#'),
		AttrDef.CHAR),
	new AttrDef("pattern-separator", AttrDef.OPTIONAL,
		new Character(';'), AttrDef.CHAR)
    };

    /**
     * Key under which parser.setNamedObject stores Boolean.TRUE once an unnamed decimal-format has
     * been parsed.
     */
    private static final String	FOUND_NAME = "dec-fmt-found";


    public static void parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		decimalFormatAttr);

	ExpandedQName name = null;
	if (attributes[0] != null) {
	    name = (ExpandedQName)attributes[0];
	}
	char decimalSeparator = ((Character)attributes[1]).charValue();
	char groupingSeparator = ((Character)attributes[2]).charValue();
	String infinity = (String)attributes[3];
	char minusSign = ((Character)attributes[4]).charValue();
	String NaN = (String)attributes[5];
	char percent = ((Character)attributes[6]).charValue();
	char perMill = ((Character)attributes[7]).charValue();
	char zeroDigit = ((Character)attributes[8]).charValue();
	char digit = ((Character)attributes[9]).charValue();
	char patternSeparator = ((Character)attributes[10]).charValue();

	// Starts from the default locale's symbols. Every field set below is overwritten, so only
	// fields not listed here keep the locale's values.
	DecimalFormatSymbols info = new DecimalFormatSymbols();
	info.setDecimalSeparator(decimalSeparator);
	info.setGroupingSeparator(groupingSeparator);
	info.setInfinity(infinity);
	info.setMinusSign(minusSign);
	info.setNaN(NaN);
	info.setPercent(percent);
	info.setPerMill(perMill);
	info.setZeroDigit(zeroDigit);
	info.setDigit(digit);
	info.setPatternSeparator(patternSeparator);

	Boolean foundElement = (Boolean)parser.getNamedObject(FOUND_NAME);
	// A comparison is needed for a named format, or for an unnamed one when an earlier unnamed one
	// was recorded. The first unnamed declaration is not compared with any earlier default.
	if ((name != null) || ((foundElement != null) && foundElement.booleanValue())) {
	    Stylesheet stylesheet = parser.getStylesheet();
	    DecimalFormatSymbols temp = stylesheet.getDecimalFormat(name);
	    if (temp != null) {
		// Repeating a declaration with equal symbols is accepted. Only a differing one is
		// reported, with spe7 carrying the format's name and spe8 used for the default.
		if (!temp.equals(info)) {
		    if (name != null) {
			parser.reportError(element, "spe7", name.getQName());
		    } else {
			parser.reportError(element, "spe8");
		    }
		}
	    }
	}

	// Remember that the default decimal-format element was found

	if (name == null) {
	    parser.setNamedObject(FOUND_NAME, Boolean.TRUE);
	}

	// The symbols are stored even when a conflict was reported above.
	parser.getStylesheet().setDecimalFormat(name, info);
    }

}
