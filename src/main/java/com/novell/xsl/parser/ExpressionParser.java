/*
 * Extends the XPath parser so that, in forwards-compatible mode, a function call that fails to
 * parse becomes a call to a BadFunction carrying the error message, and the rest of the expression
 * is still parsed.
 */
package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.FunctionCall;
import com.novell.xml.xpath.FunctionLibrary;
import com.novell.xml.xpath.NamespaceContext;
import com.novell.xml.xpath.Parser;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xsl.extensions.BadFunction;

public class ExpressionParser extends Parser {

    /**
     * Used only to read the forwards-compatible flag when a function call fails to parse.
     */
    protected StylesheetParser stylesheetParser;

    public ExpressionParser(StylesheetParser stylesheetParser,
	VariableBindings variableBindings, FunctionLibrary functionLibrary,
	NamespaceContext namespaceContext) {

	super(variableBindings, functionLibrary, namespaceContext);
	this.stylesheetParser = stylesheetParser;
    }

    protected Expression parseFunctionCall() throws XPathParserException {
	try {
	    return super.parseFunctionCall();
	} catch (XPathParserException xppe) {
	    // Outside forwards-compatible mode, the caught exception is rethrown unchanged.
	    if (stylesheetParser.isForwardsCompatibleMode()) {
		return new FunctionCall(
			new BadFunction(xppe.getMessage()));
	    }
	    throw xppe;
	}
    }
}
