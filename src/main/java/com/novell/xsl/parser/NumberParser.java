/*
 * Builds one of three numbering templates from an xsl:number element, chosen by its level
 * attribute: single, multiple or any. All attributes are parsed first into patterns and
 * expressions, and the element must be empty. The template constructors may throw XSLException,
 * which is turned into a reported error and a null result.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.StringValue;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Assert;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.process.AnyNumberTemplate;
import com.novell.xsl.process.MultiNumberTemplate;
import com.novell.xsl.process.SingleNumberTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;

public class NumberParser {

    /**
     * level is an enumerated attribute whose index drives the switch in parse: 0 is single, 1 is
     * multiple and 2 is any, with 0 as the default. format defaults to the constant string "1".
     */
    private static AttrDef[]	numberAttr = {
	new AttrDef("level", AttrDef.OPTIONAL, 0,
		new String[] {"single", "multiple", "any"}),
	new AttrDef("count", AttrDef.OPTIONAL, null, AttrDef.PATTERN),
	new AttrDef("from", AttrDef.OPTIONAL, null, AttrDef.PATTERN),
	new AttrDef("format", AttrDef.OPTIONAL, new StringValue("1"),
		AttrDef.AVT_EXPR),
	new AttrDef("lang", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR),
	new AttrDef("letter-value", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR),
	new AttrDef("grouping-separator", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR),
	new AttrDef("grouping-size", AttrDef.OPTIONAL, null, AttrDef.AVT_EXPR),
	new AttrDef("value", AttrDef.OPTIONAL, null, AttrDef.EXPR),
    };

    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		numberAttr);

	int level = ((Integer)attributes[0]).intValue();
	Pattern count = (Pattern)attributes[1];
	Pattern from = (Pattern)attributes[2];
	Expression format = (Expression)attributes[3];
	Expression lang = (Expression)attributes[4];
	Expression letterValue = (Expression)attributes[5];
	Expression groupingSeparator = (Expression)attributes[6];
	Expression groupingSize = (Expression)attributes[7];
	Expression value = (Expression)attributes[8];

	if (element.hasChildNodes()) {
	    parser.reportError(element, "spe4");
	}

	try {

	    // if "value" was specified, use single anyway

	    if (value != null) {
		// A value attribute forces the single-level template. For example, level="any" with
		// value="3" yields a SingleNumberTemplate, which is the only constructor that receives
		// value.
		level = 0;
	    }

	    switch (level) {
		case 1:
		    return new MultiNumberTemplate(count, from, format,
			    lang, letterValue, groupingSeparator,
			    groupingSize, element);
		case 2:
		    return new AnyNumberTemplate(count, from, format, lang,
			    letterValue, groupingSeparator, groupingSize, element);
		// The enumeration allows only 0, 1 or 2, so this branch is not expected. If the assertion
		// returns, control falls through into case 0.
		default:
		    Assert.assertCondition(false,
			    "unexpected number level");

		case 0: //fall through
		    // since XSLException can be thrown below, the SingleNumberTemplate
		    // is also created within a try block.
		    return new SingleNumberTemplate(count, from, format,
			    lang, letterValue, groupingSeparator,
			    groupingSize, value, element);
	    }
	} catch (XSLException xe) {
	    // The exception's message is passed on as the error text.
	    parser.reportError(element, xe.getMessage());
	    return null;
	}
    }
}
