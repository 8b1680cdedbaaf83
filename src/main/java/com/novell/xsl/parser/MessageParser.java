/*
 * Builds a MessageTemplate for xsl:message, with the children as the message content and a
 * terminate flag.
 */
package com.novell.xsl.parser;

import com.novell.xsl.process.MessageTemplate;
import com.novell.xsl.process.Template;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MessageParser {

    /**
     * Enumerated attribute whose result is the index in this list: "no" gives 0 and "yes" gives 1,
     * with 0 as the default.
     */
    private static AttrDef[]	messageAttr = {
	new AttrDef("terminate", AttrDef.OPTIONAL,
	0, new String[] {
	    "no",
	    "yes"
	})
    };

    public static Template parse(StylesheetParser parser, Element element)
	    throws XSLTParserException {
	Object[] attributes = AttrDef.parseAttributes(parser, element,
		messageAttr);
	// Only index 1 ("yes") requests termination.
	boolean terminate = (((Integer)attributes[0]).intValue() != 0);

	Node node = element.getFirstChild();
	Template[] templates = parser.parseTemplates(node, false);

	return new MessageTemplate(templates, terminate, element);
    }
}
