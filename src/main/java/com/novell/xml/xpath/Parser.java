package com.novell.xml.xpath;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.functions.XPathBuiltIns;

import java.util.Vector;

/**
* The Parser is responsible for both tokenizing and then parsing an XPath
* expression.  To have a complete syntactic checking a NamespaceContext must
* be supplied and for link checking to be done a list of variables and a
* FunctionLibrary should be provided.  Tokenizing an expression does not
* require a NamespaceContext.
*/
public class Parser
{

	/**
	* Constructs a parser that uses the default function library and no
	* variable bindings.
	*
	* @param namespaces A context that can resolve namespace prefixes.
	*/
	public Parser(NamespaceContext namespaces)
	{
		this(null, getDefaultFunctionLibrary(), namespaces);
	}

	/**
	* Constructs a parser with everything it might need to parse and link an
	* expression.
	*
	* @param variables A set of bindings for the Parser to use when linking
	*		variable references to variable bindings.
	* @param library A set of functions that the Parser will use to link
	*		function references to Function implementations.  If null, the
	*		default function library is used.
	* @param namespaces A context that can resolve namespace prefixes.
	*/
	public Parser(
			VariableBindings variables,
			FunctionLibrary library,
			NamespaceContext namespaces)
	{
		this.variables = variables;
		this.library = (library != null) ? library : getDefaultFunctionLibrary();
		this.namespaces = namespaces;
	}

	/**
	* Turns compatibility mode on or off.  In compatibility mode the "!="
	* operator is parsed into a BrokenNotEqualsExpr, otherwise a
	* NotEqualsExpr is used.  Compatibility mode is off by default.
	*
	* @param brokenMode <B>true</B> for compatibility with older versions,
	*		<B>false</B> for only a strict reading of the spec.
	* @return oldBrokenMode Returns <B>true</B> if compatibility mode was on
	*		before this call and <B>false</B> otherwise.
	*/
	public boolean setBrokenMode(boolean brokenMode)
	{
		boolean oldBrokenMode = this.brokenMode;
		this.brokenMode = brokenMode;
		return oldBrokenMode;
	}

	/**
	* Parses a string representation of an expression into an Expression
	* tree object.
	*
	* @param s String contain a tokens to be parsed.
	* @return The resulting expression which may be used to query against a
	*		document.
	* @throws XPathParserException If there was a problem parsing the string.
	*/
	public Expression parse(String s) throws XPathParserException
	{
		tokenize(s);

		return parse();
	}

	/**
	* Parses an array of tokens into an Expression tree object.
	*
	* @param tokens The array of Token to be parsed.
	* @return The resulting expression which may be used to query against a
	*		document.
	* @throws XPathParserException If there was a problem parsing the tokens.
	*/
	public Expression parse(Token[] tokens) throws XPathParserException
	{
		this.tokens = tokens;
		currentToken = 0;

		return parse();
	}

	/**
	* Parses a set of tokens in this Parser's tokens variables.  This allows
	* the parsing of multiple expressions for the same set of bindings
	* (parameters can be substituted).  The tokens variable must be set by
	* calling either <CODE>Parse.parse(String)</CODE> or 
	* <CODE>Parse.tokenize(String)</CODE>.
	*
	* @throws XPathParserException If there was a problem parsing the tokens.
	*/
	protected Expression parse() throws XPathParserException
	{
		Expression expr = parseExpr();

		// Every level below consumes only what it recognises, so any token left over here means
		// trailing input the grammar does not accept; the scanner-less end of input reads as
		// NOT_A_TOKEN.
		if (peekToken().getType() != Token.NOT_A_TOKEN)
			throw new XPathParserException(XPathParserException.EXTRA_TOKENS);

		return expr;
	}

	protected Expression parseExpr() throws XPathParserException
	{
		// An empty expression (no tokens at all, or a lone closing token already consumed) is
		// rejected here rather than falling through to a less specific error in parsePrimaryExpr.
		if (peekToken().getType() == Token.NOT_A_TOKEN)
			throw new XPathParserException(XPathParserException.MISSING_EXPRESSION);

		return parseOrExpr();
	}

	protected Expression parseOrExpr() throws XPathParserException
	{
		// Each binary level loops instead of recursing on its right side, so chains such as a or b
		// or c build left-nested trees: OrExpr(OrExpr(a, b), c).
		Expression expr = parseAndExpr();

		Token token = peekToken();
		while (getOperator(token) == OperatorToken.OR)
		{
			nextToken();
			expr = new OrExpr(expr, parseAndExpr());
			token = peekToken();
		}

		return expr;
	}

	protected Expression parseAndExpr() throws XPathParserException
	{
		Expression expr = parseEqualityExpr();

		Token token = peekToken();
		// Same check as getOperator(token) == AND; the explicit cast is only reached when the type
		// test has already confirmed an OperatorToken.
		while (token.getType() == Token.OPERATOR
				&& ((OperatorToken)token).getOperator() == OperatorToken.AND)
		{
			nextToken();
			expr = new AndExpr(expr, parseEqualityExpr());
			token = peekToken();
		}

		return expr;
	}

	protected Expression parseEqualityExpr() throws XPathParserException
	{
		Expression expr = parseRelationalExpr();

		Token token = peekToken();
		while(true)
		{
			switch (getOperator(token))
			{
				case OperatorToken.EQUALS:
					nextToken();
					expr = new EqualsExpr(expr, parseRelationalExpr());
					token = peekToken();
					break;
				case OperatorToken.NOT_EQUALS:
					nextToken();
					// The right operand is parsed inside each branch, so brokenMode is read at
					// parse time and the choice is baked into the tree; changing the mode later
					// does not affect expressions already built.
					if (brokenMode)
						expr = new BrokenNotEqualsExpr(expr, parseRelationalExpr());
					else
						expr = new NotEqualsExpr(expr, parseRelationalExpr());
					token = peekToken();
					break;
				default:
					return expr;
			}
		}
	}

	protected Expression parseRelationalExpr()
			throws XPathParserException
	{
		Expression expr = parseAdditiveExpr();

		Token token = peekToken();
		while(true)
		{
			switch (getOperator(token))
			{
				case OperatorToken.GREATER_THAN:
					nextToken();
					expr = new GreaterThanExpr(expr, parseAdditiveExpr());
					token = peekToken();
					break;
				case OperatorToken.LESS_THAN:
					nextToken();
					expr = new LessThanExpr(expr, parseAdditiveExpr());
					token = peekToken();
					break;
				case OperatorToken.GREATER_THAN_EQUALS:
					nextToken();
					expr = new GreaterThanEqualsExpr(expr, parseAdditiveExpr());
					token = peekToken();
					break;
				case OperatorToken.LESS_THAN_EQUALS:
					nextToken();
					expr = new LessThanEqualsExpr(expr, parseAdditiveExpr());
					token = peekToken();
					break;
				default:
					return expr;
			}
		}
	}

	protected Expression parseAdditiveExpr()
			throws XPathParserException
	{
		Expression expr = parseMultiplicativeExpr();

		Token token = peekToken();
		while(true)
		{
			switch (getOperator(token))
			{
				case OperatorToken.PLUS:
					nextToken();
					expr = new PlusExpr(expr, parseMultiplicativeExpr());
					token = peekToken();
					break;
				case OperatorToken.MINUS:
					nextToken();
					expr = new MinusExpr(expr, parseMultiplicativeExpr());
					token = peekToken();
					break;
				default:
					return expr;
			}
		}
	}

	protected Expression parseMultiplicativeExpr()
			throws XPathParserException
	{
		Expression expr = parseUnaryExpr();

		Token token = peekToken();
		while(true)
		{
			switch (getOperator(token))
			{
				case OperatorToken.MUL:
					nextToken();
					expr = new MulExpr(expr, parseUnaryExpr());
					token = peekToken();
					break;
				case OperatorToken.DIV:
					nextToken();
					expr = new DivExpr(expr, parseUnaryExpr());
					token = peekToken();
					break;
				case OperatorToken.MOD:
					nextToken();
					expr = new ModExpr(expr, parseUnaryExpr());
					token = peekToken();
					break;
				default:
					return expr;
			}
		}
	}

	protected Expression parseUnaryExpr() throws XPathParserException
	{
		// Unary minus recurses on itself, so "--x" becomes UnaryExpr(UnaryExpr(x)) and binds
		// tighter than every binary operator but looser than union.
		if (getOperator(peekToken()) == OperatorToken.MINUS)
		{
			nextToken();
			return new UnaryExpr(parseUnaryExpr());
		}
		else
		{
			return parseUnionExpr();
		}
	}

	protected Expression parseUnionExpr() throws XPathParserException
	{
		Expression expr = parsePathExpr();

		Token token = peekToken();
		while(getOperator(token) == OperatorToken.PIPE)
		{
			nextToken();
			expr = new UnionExpr(expr, parsePathExpr());
			token = peekToken();
		}

		return expr;
	}

	protected Expression parsePathExpr() throws XPathParserException
	{
		Token token = peekToken();
		int operator = getOperator(token);
		int type = token.getType();

		//a location path starts with "/", "//", an axis name, a name test,
		//a node type, ".", ".." or "@"
		if (operator == OperatorToken.SLASH
				|| type == Token.AXIS_NAME
				|| type == Token.WILDCARD_NAME
				|| type == Token.NODE_TYPE
				|| operator == OperatorToken.SLASH_SLASH
				|| type == Token.DOT
				|| type == Token.DOT_DOT
				|| type == Token.AT)
		{
			return parseLocationPath();
		}

		Expression expr = parseFilterExpr();

		token = peekToken();
		while (true)
		{
			switch (getOperator(token))
			{
				case OperatorToken.SLASH:
					nextToken();
					expr = new PathExpr(expr, parseRelativeLocationPath());
					token = peekToken();
					break;
				case OperatorToken.SLASH_SLASH:
					// "expr//step" is expanded to expr/descendant-or-self::node()/step, so the
					// descendant axis step is prepended to the parsed relative path.
					nextToken();
					//evaluate the DescendantOrSelf axis implicit in the //
					NodeTypeToken nodeType
							= new NodeTypeToken(NodeTypeToken.NODE);
					RelativeLocationPath rel1 = new RelativeLocationPath(
							new Step(new Basis(
							new AxisDescendantOrSelf(), new NodeType(nodeType))));
					RelativeLocationPath rel2 = new RelativeLocationPath(
							rel1, parseRelativeLocationPath());
					expr = new PathExpr(expr, rel2);
					token = peekToken();
					break;
				default:
					return expr;
			}
		}
	}

	protected Expression parseFilterExpr() throws XPathParserException
	{
		Expression expr = parsePrimaryExpr();

		Token token = peekToken();
		while (token.getType() == Token.LEFT_BRACKET)
		{
			nextToken();
			expr = new FilterExpr(expr, parsePredicate());
			token = peekToken();
		}

		return expr;
	}

	protected Expression parsePrimaryExpr() throws XPathParserException
	{
		Token token = peekToken();
		switch (token.getType())
		{
			case Token.VARIABLE_REF:
				nextToken();
				VariableRefToken varToken = (VariableRefToken)token;
				ExpandedQName qName = new ExpandedQName(namespaces.getNamespaceName(varToken.getPrefix()),
						varToken.getLocalPart(),
						varToken.getPrefix());

				// Variables are resolved when the expression is parsed, not when it is evaluated;
				// with no bindings every variable reference fails with VARIABLE_NOT_FOUND.
				Expression value = (variables != null)
						? variables.getVariable(qName) : null;
				if (value == null)
					throw new XPathParserException(XPathParserException.VARIABLE_NOT_FOUND, qName.getQName());

				return new VariableReference(qName, value);

			// A parenthesised expression returns the inner tree directly; no wrapper node is
			// created, so grouping leaves no trace in toString output.
			case Token.LEFT_PAREN:
				nextToken();
				Expression expr = parseExpr();
				token = peekToken();
				if (token.getType() != Token.RIGHT_PAREN)
					throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, ')');
				nextToken();
				return expr;

			case Token.LITERAL:
				nextToken();
				return new StringValue(((LiteralToken)token).getValue());

			case Token.NUMBER:
				nextToken();
				return new NumberValue(((NumberToken)token).getValue());

			case Token.FUNCTION_NAME:
				return parseFunctionCall();

			default:
				throw new XPathParserException(XPathParserException.PRIMARY_EXPR_EXPECTED);
		}
	}

	protected Expression parseFunctionCall()
			throws XPathParserException
	{
		Token token = peekToken();

		//skip the function name
		nextToken();

		FunctionNameToken functionToken = (FunctionNameToken) token;
		ExpandedQName qName = new ExpandedQName(namespaces.getNamespaceName(functionToken.getPrefix()),
				functionToken.getLocalPart(),
				functionToken.getPrefix());
		// The function is looked up in the library at parse time; whatever getFunction returns for
		// an unknown name is passed to FunctionCall unchanged.
		return new FunctionCall(library.getFunction(qName), parseArgumentList());
	}

	protected ArgumentList parseArgumentList() throws XPathParserException
	{
		Token token = peekToken();
		if (token.getType() != Token.LEFT_PAREN)
			throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, '(');
		nextToken();

		token = peekToken();
		// An empty argument list yields null rather than a zero-length ArgumentList, so
		// FunctionCall must accept null arguments.
		if (token.getType() == Token.RIGHT_PAREN)
		{
			nextToken();
			return null;
		}

		Vector v = new Vector(2, 2);
		while(true)
		{
			v.addElement(parseExpr());
			token = peekToken();
			// After a comma the loop parses another argument; any token other than a comma or ")"
			// is an error, so "f(a b)" fails with TOKEN_EXPECTED.
			if (token.getType() == Token.COMMA)
				nextToken();
			else if (token.getType() != Token.RIGHT_PAREN)
				throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, ')');

			if (token.getType() != Token.COMMA)
				break;
		}

		// Consumes the closing ")"; the loop only exits when the peeked token was RIGHT_PAREN.
		nextToken();

		Expression[] args = new Expression[v.size()];
		for (int i = 0; i < args.length; i++)
			args[i] = (Expression)v.elementAt(i);

		return new ArgumentList(args);
	}

	protected Expression parseLocationPath()
			throws XPathParserException
	{
		Token token = peekToken();
		int operator = getOperator(token);

		if (operator == OperatorToken.SLASH)
		{
			nextToken();

			token = peekToken();
			int type = token.getType();
			// A bare "/" selects only the root; a step is parsed only when the next token can
			// begin one, so "/ + 1" parses as root plus one.
			if (type == Token.AXIS_NAME
					|| type == Token.WILDCARD_NAME
					|| type == Token.NODE_TYPE
					|| type == Token.DOT
					|| type == Token.DOT_DOT
					|| type == Token.AT)
				return new AbsoluteLocationPath(parseRelativeLocationPath());
			else
				return new AbsoluteLocationPath();
		}
		else if (operator == OperatorToken.SLASH_SLASH)
		{
			nextToken();

			//evaluate the DescendantOrSelf axis implicit in the //
			NodeTypeToken nodeType
					= new NodeTypeToken(NodeTypeToken.NODE);
			RelativeLocationPath rel1 = new RelativeLocationPath(
					new Step(new Basis(
					new AxisDescendantOrSelf(), new NodeType(nodeType))));
			RelativeLocationPath rel2 = new RelativeLocationPath(rel1,
					parseRelativeLocationPath());
			return new AbsoluteLocationPath(rel2);
		}

		return parseRelativeLocationPath();
	}

	protected RelativeLocationPath parseRelativeLocationPath()
			throws XPathParserException
	{
		RelativeLocationPath relPath = new RelativeLocationPath(parseStep());

		Token token = peekToken();
		int operator = getOperator(token);
		while (true)
		{
			// A single "/" appends the next step; "//" inserts descendant-or-self::node() between
			// the path so far and the next step.
			if (operator == OperatorToken.SLASH)
			{
				nextToken();
				relPath = new RelativeLocationPath(relPath,
						new RelativeLocationPath(parseStep()));
			}
			else if (operator == OperatorToken.SLASH_SLASH)
			{
				nextToken();
				//evaluate the DescendantOrSelf axis implicit in the //
				NodeTypeToken nodeType
						= new NodeTypeToken(NodeTypeToken.NODE);
				RelativeLocationPath rel1 = new RelativeLocationPath(
						new Step(new Basis(
						new AxisDescendantOrSelf(), new NodeType(nodeType))));
				RelativeLocationPath rel2 = new RelativeLocationPath(
						relPath, rel1);
				relPath = new RelativeLocationPath(rel2, new RelativeLocationPath(parseStep()));
			}
			else
			{
				return relPath;
			}

			token = peekToken();
			operator = getOperator(token);
		}
	}

	protected Step parseStep() throws XPathParserException
	{
		Step step;
		Token token = peekToken();
		int type = token.getType();
		if (type == Token.DOT)
		{
			//special case for the "." (AbbreviatedStep)
			nextToken();
			NodeTypeToken nodeType= new NodeTypeToken(NodeTypeToken.NODE);
			step = new Step(new Basis(
					new AxisSelf(), new NodeType(nodeType)));
		}
		else if (type == Token.DOT_DOT)
		{
			//special case for the ".." (AbbreviatedStep)
			nextToken();
			NodeTypeToken nodeType= new NodeTypeToken(NodeTypeToken.NODE);
			step = new Step(new Basis(
					new AxisParent(), new NodeType(nodeType)));
		}
		else
		{
			step = new Step(parseBasis());
		}

		token = peekToken();
		while(token.getType() == Token.LEFT_BRACKET)
		{
			nextToken();
			step = new Step(step, parsePredicate());
			token = peekToken();
		}

		return step;
	}

	protected Basis parseBasis() throws XPathParserException
	{
		Token token = peekToken();
		int type = token.getType();
		if (type == Token.AXIS_NAME)
		{
			nextToken();
			// An axis name must be followed by "::"; the axis token itself is handed to Basis to
			// pick the axis.
			if (peekToken().getType() != Token.COLON_COLON)
				throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, "::");
			nextToken();

			return new Basis((AxisNameToken)token, parseNodeTest());
		}
		else
		{
			Axis axis;
			if (type == Token.AT)
			{
				nextToken();
				axis = new AxisAttribute();
			}
			else
			{
				// Without an axis name or "@" the default child axis applies and no token is
				// consumed.
				axis = new AxisChild();
			}

			return new Basis(axis, parseNodeTest());
		}
	}

	protected NodeTest parseNodeTest()
			throws XPathParserException
	{
		Token token = peekToken();
		int type = token.getType();
		if (type == Token.NODE_TYPE)
		{
			nextToken();
			//skip "("
			if (peekToken().getType() != Token.LEFT_PAREN)
				throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, '(');
			nextToken();

			//processing-instruction() may take a literal argument
			if (((NodeTypeToken)token).getNodeType() == NodeTypeToken.PI)
			{
				LiteralToken literal = null;
				if (peekToken().getType() == Token.LITERAL)
				{
					literal = (LiteralToken)peekToken();
					nextToken();
				}

				if (peekToken().getType() != Token.RIGHT_PAREN)
					throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, ')');
				nextToken();

				// Any other node type must be written with empty parentheses, e.g. "text()".
				return new NodeTypePI(literal == null ? "" : literal.getValue());
			}
			else
			{
				if (peekToken().getType() != Token.RIGHT_PAREN)
					throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, ')');
				nextToken();

				return new NodeType((NodeTypeToken)token);
			}
		}
		else if (type == Token.WILDCARD_NAME)
		{
			nextToken();
			try
			{
				return new WildcardName((WildcardNameToken)token, namespaces);
			}
			catch (XPathException ex)
			{
				throw new XPathParserException(ex.getMessage());
			}
		}
		else
		{
			throw new XPathParserException(XPathParserException.NODE_TEST_EXPECTED);
		}
	}

	protected Predicate parsePredicate() throws XPathParserException
	{
		Expression expr = parseExpr();

		Token token = peekToken();
		if (token.getType() != Token.RIGHT_BRACKET)
			throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, ']');
		nextToken();

		return new Predicate(expr);
	}

	/* Tokenizes s and resets the parser to the first token, so that the
	* same token set can be parsed again.
	*/
	public void tokenize(String s) throws XPathParserException
	{
		Scanner scanner = new Scanner(s);
		tokens = scanner.scan();
		currentToken = 0;
	}

	public Token[] getTokens()
	{
		return tokens;
	}

	protected Token peekToken()
	{
		// Reading past the end returns a shared NOT_A_TOKEN instead of throwing, so every parse
		// loop stops cleanly at end of input.
		return (currentToken < tokens.length)
				? tokens[currentToken] : nullToken;
	}

	protected void nextToken()
	{
		currentToken++;
	}

	//returns the operator code of token, or NOT_AN_OPERATOR if it is not an operator
	protected int getOperator(Token token)
	{
		return (token.getType() == Token.OPERATOR)
				? ((OperatorToken)token).getOperator() : OperatorToken.NOT_AN_OPERATOR;
	}

	protected FunctionLibrary getLibrary()
	{
		return library;
	}

	protected static FunctionLibrary getDefaultFunctionLibrary()
	{
		// The shared default library is built once under a lock so concurrent Parser constructions
		// do not populate it twice.
		synchronized (libSync)
		{
			if (defaultFunctionLibrary == null)
			{
				defaultFunctionLibrary = new FunctionLibraryImpl();
				XPathBuiltIns.addBuiltIns(defaultFunctionLibrary);
			}
		}

		return defaultFunctionLibrary;
	}

	protected VariableBindings getVariables()
	{
		return variables;
	}

	private Token nullToken = new Token(Token.NOT_A_TOKEN);

	private VariableBindings variables;
	private FunctionLibrary library;
	private NamespaceContext namespaces;
	private boolean brokenMode = false;
	private static FunctionLibrary defaultFunctionLibrary = null;
	private static Object libSync = new Object();

	private Token[] tokens;
	private int currentToken;
}
