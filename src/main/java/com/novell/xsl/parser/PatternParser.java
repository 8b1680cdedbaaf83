/*
 * Parsing runs over the token list that tokenize fills: peekToken looks at the current token,
 * nextToken consumes it, and each method consumes only the tokens of its own production.
 * parsePattern calls parseLocationPathPattern once for each union member, and that method chooses
 * the root, id/key or relative form. parseRelativePathPattern folds the steps from left to right
 * into nested PathPatterns. Node tests and predicates come from the inherited ExpressionParser
 * methods.
 */
package com.novell.xsl.parser;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.ArgumentList;
import com.novell.xml.xpath.AxisNameToken;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.FunctionCall;
import com.novell.xml.xpath.FunctionLibrary;
import com.novell.xml.xpath.FunctionNameToken;
import com.novell.xml.xpath.LiteralToken;
import com.novell.xml.xpath.NamespaceContext;
import com.novell.xml.xpath.OperatorToken;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.Token;
import com.novell.xml.xpath.VariableBindings;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xsl.pattern.IdKeyPattern;
import com.novell.xsl.pattern.NodeTestPattern;
import com.novell.xsl.pattern.OrPattern;
import com.novell.xsl.pattern.PathPattern;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.pattern.RootPattern;
import com.novell.xsl.pattern.StepPattern;

import java.util.Vector;

/**
 * Parses XSLT match patterns (XSLT 1.0 section 5.2) with the XPath tokenizer; node tests and
 * predicates are parsed as in expressions.
 *
 * Pattern ::= LocationPathPattern ('|' LocationPathPattern)*
 * LocationPathPattern ::= '/' RelativePathPattern? | IdKeyPattern (('/' | '//') RelativePathPattern)?
 *	| '//'? RelativePathPattern
 */
public class PatternParser extends ExpressionParser {

    public PatternParser(StylesheetParser stylesheetParser,
	VariableBindings variableBindings, FunctionLibrary functionLibrary,
	NamespaceContext namespaceContext) {

	super(stylesheetParser, variableBindings, functionLibrary, namespaceContext);
    }

    /**
     * Parses a pattern.
     *
     * @param s the pattern text
     * @param topLevel true for the match of xsl:template and xsl:key, where variable references
     *		are not allowed
     * @return the pattern; an OrPattern if s is a union
     * @throws XPathParserException if s is not a pattern
     */
    public Pattern parsePattern(String s, boolean topLevel) throws XPathParserException {
	tokenize(s);

	// Every token is scanned before any parsing, so a variable reference anywhere in the pattern
	// is rejected, even one inside a predicate.
	if (topLevel) {
	    Token[] tokens = getTokens();
	    for (int i = 0; i < tokens.length; i++) {
		if (tokens[i].getType() == Token.VARIABLE_REF)
		    throw new XPathParserException(XSLTParserException.constructMessage(
			    XSLTParserException.NO_VARIABLES_ALLOWED, null));
	    }
	}

	// A pattern with no tokens at all is refused here with pe6.
	if (peekToken().getType() == Token.NOT_A_TOKEN)
	    throw new XPathParserException("pe6");

	Pattern pattern = parseLocationPathPattern();
	// A union is built only when '|' follows the first member; "a|b|c" gives an OrPattern of three
	// patterns in source order, and a single member is returned unwrapped.
	if (getOperator(peekToken()) == OperatorToken.PIPE) {
	    Vector patterns = new Vector(2, 2);
	    patterns.addElement(pattern);
	    while (getOperator(peekToken()) == OperatorToken.PIPE) {
		nextToken();
		patterns.addElement(parseLocationPathPattern());
	    }
	    Pattern[] array = new Pattern[patterns.size()];
	    patterns.copyInto(array);
	    pattern = new OrPattern(array);
	}

	// A token left over means trailing text; for example, "a b" stops after "a" and fails with
	// pe5.
	if (peekToken().getType() != Token.NOT_A_TOKEN)
	    throw new XPathParserException("pe5");

	return pattern;
    }

    protected Pattern parseLocationPathPattern() throws XPathParserException {
	Token token = peekToken();
	int operator = getOperator(token);

	if (operator == OperatorToken.SLASH) {
	    nextToken();
	    // A bare "/" is the root pattern; a step is parsed only when one can start here.
	    int type = peekToken().getType();
	    // Only a name, a node type, '@' or an axis name can start a step; anything else, such as
	    // '|' in "/|a" or the end of input, leaves the bare root pattern.
	    if (type == Token.WILDCARD_NAME || type == Token.NODE_TYPE
		    || type == Token.AT || type == Token.AXIS_NAME)
		return parseRelativePathPattern(new RootPattern(), false);
	    return new RootPattern();
	}
	else if (operator == OperatorToken.SLASH_SLASH) {
	    nextToken();
	    // Unlike '/', "//" always needs a step: the root becomes its left side with descendant
	    // set, so "//a" becomes PathPattern(root, a, true).
	    return parseRelativePathPattern(new RootPattern(), true);
	}
	else if (token.getType() == Token.FUNCTION_NAME) {
	    Pattern idKey = parseIdKeyPattern();
	    operator = getOperator(peekToken());
	    if (operator == OperatorToken.SLASH || operator == OperatorToken.SLASH_SLASH) {
		nextToken();
		return parseRelativePathPattern(idKey, operator == OperatorToken.SLASH_SLASH);
	    }
	    return idKey;
	}

	// With a null context the first step stands alone, so "a/b" becomes PathPattern(a, b, false)
	// and nothing is tied to the root.
	return parseRelativePathPattern(null, false);
    }

    /**
     * Parses StepPattern (('/' | '//') StepPattern)*; a non-null context becomes the left side of
     * the first step.
     */
    protected Pattern parseRelativePathPattern(Pattern context, boolean descendant)
	    throws XPathParserException {
	Pattern pattern = parseStepPattern();
	if (context != null)
	    pattern = new PathPattern(context, pattern, descendant);

	int operator = getOperator(peekToken());
	while (operator == OperatorToken.SLASH || operator == OperatorToken.SLASH_SLASH) {
	    nextToken();
	    // The steps nest to the left, so "a/b//c" becomes PathPattern(PathPattern(a, b, false), c,
	    // true).
	    pattern = new PathPattern(pattern, parseStepPattern(),
		    operator == OperatorToken.SLASH_SLASH);
	    operator = getOperator(peekToken());
	}
	return pattern;
    }

    /**
     * Parses ChildOrAttributeAxisSpecifier NodeTest Predicate*.
     */
    protected Pattern parseStepPattern() throws XPathParserException {
	Token token = peekToken();
	boolean attribute = false;

	if (token.getType() == Token.AT) {
	    nextToken();
	    attribute = true;
	}
	else if (token.getType() == Token.AXIS_NAME) {
	    // Patterns allow only the child and attribute axes.
	    int axis = ((AxisNameToken)token).getId();
	    // Any axis other than child or attribute fails with pe4, before its name is consumed.
	    if (axis != AxisNameToken.CHILD && axis != AxisNameToken.ATTRIBUTE)
		throw new XPathParserException("pe4", "child:: or attribute::");
	    nextToken();
	    if (peekToken().getType() != Token.COLON_COLON)
		throw new XPathParserException("pe4", "::");
	    nextToken();
	    // child:: leaves attribute false, the same as a step with no axis.
	    attribute = (axis == AxisNameToken.ATTRIBUTE);
	}

	NodeTestPattern nodeTest = new NodeTestPattern(parseNodeTest(), attribute);

	StepPattern step = null;
	// Each predicate wraps the step built so far, so "a[1][2]" becomes
	// StepPattern(StepPattern(StepPattern(a), 1), 2); a step without predicates returns the
	// NodeTestPattern itself.
	while (peekToken().getType() == Token.LEFT_BRACKET) {
	    nextToken();
	    step = new StepPattern(step == null ? new StepPattern(nodeTest) : step,
		    parsePredicate());
	}
	return (step != null) ? (Pattern)step : nodeTest;
    }

    /**
     * Parses id(Literal) or key(Literal, Literal); other functions, and arguments that are not
     * literals, are not allowed in a pattern.
     */
    protected Pattern parseIdKeyPattern() throws XPathParserException {
	FunctionNameToken name = (FunctionNameToken)peekToken();
	String localPart = name.getLocalPart();
	int argCount = 0;
	// Only unprefixed id and key are accepted; a prefixed name such as x:id keeps argCount 0 and
	// fails with pe8, like any other function.
	if (name.getPrefix().length() == 0) {
	    if (localPart.equals("id"))
		argCount = 1;
	    else if (localPart.equals("key"))
		argCount = 2;
	}
	if (argCount == 0)
	    throw new XPathParserException("pe8");
	nextToken();

	if (peekToken().getType() != Token.LEFT_PAREN)
	    throw new XPathParserException("pe4", '(');
	nextToken();

	Expression[] args = new Expression[argCount];
	// The argument count is fixed by argCount, so key('k') fails at the missing comma, and
	// id('a','b') fails at the closing parenthesis.
	for (int i = 0; i < argCount; i++) {
	    if (i > 0) {
		if (peekToken().getType() != Token.COMMA)
		    throw new XPathParserException("pe4", ',');
		nextToken();
	    }
	    if (peekToken().getType() != Token.LITERAL)
		throw new XPathParserException("pe4", "literal");
	    args[i] = new StringValue(((LiteralToken)peekToken()).getValue());
	    nextToken();
	}

	if (peekToken().getType() != Token.RIGHT_PAREN)
	    throw new XPathParserException("pe4", ')');
	nextToken();

	// The function is looked up under its local name in the null namespace, and the literal
	// arguments are passed to it as StringValues.
	ExpandedQName qName = new ExpandedQName(NamespaceName.NULL_NAMESPACE, localPart, "");
	return new IdKeyPattern(new FunctionCall(getLibrary().getFunction(qName),
		new ArgumentList(args)));
    }
}
