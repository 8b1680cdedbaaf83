package com.novell.xsl.parser;

import com.novell.xml.xpath.Scanner;
import com.novell.xml.xpath.XPathParserException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * '{' and '}' in literal text must be escaped as "{{" and "}}" respectively.
 */
class AVTScanner extends Scanner
	{
	AVTScanner(String expression_str)
		{
		super(expression_str);
		}

	public XPathParserException getScanException() { return scanException; }
	
	/**
	 * Unescapes double braces, and adds all literal strings (strings outside
	 * {} delimiters) as tokens.
	 */
	protected char prescanChar(char ch)
		{
		if (inExpression)
			{
			/* Just pass along the expression chars. */
			if (ch == '}')
				{
				// End of the expression.
				inExpression = false;
				// This replacement character stands for the closing brace so the base scanner sees
				// a token boundary instead of a "}" character.
				return '\ufffd';
				}
			else
				return ch;
			}
		else
			{
			// Outside an expression every character goes to the literal buffer and '\0' is
			// returned so the base scanner ignores it.
			if (ch == '{')
				{
				// Handle "{{".
				pushPos();
				// Looks one character ahead; the saved position is discarded for "{{" and restored
				// otherwise so the next character is scanned normally.
				if (getNextChar() == '{')
					{
					tossPos();
					buffer.append(ch);
					}
				else
					{
					popPos();
					
					// Append a literal token.
					if (buffer.length() > 0)
						{
						// Flushing the literal before the expression keeps operands in source
						// order.
						appendToken(new AVTLiteralToken(buffer.toString()));
						buffer.setLength(0);
						}
						
					// Append a separator token so that adjacent expressions
					// stay apart in AVT.parse().
					else if (lastToken() != null
						&& lastToken().getType() != AVTLiteralToken.AVT_TOKEN_TYPE)
						appendToken(new AVTSeparatorToken());
					// A literal already separates expressions, so a separator is added only when
					// the previous token was an expression.
					inExpression = true;
					}
				}
			else if (ch == '}')
				{
				// Handle "}}".
				pushPos();
				// A lone "}" still becomes literal text, and only the last such problem is kept in
				// scanException.
				if (getNextChar() == '}')
					{
					tossPos();
					}
				else
					{
					// We'll just go with it, but issue an error.
					popPos();
					// If the message key is missing from the bundle, the key itself is used as the
					// message.
					ResourceBundle errors = ResourceBundle.getBundle(
						"com.novell.xsl.parser.StylesheetParser_errors");
					String err_key = "ae1";
					try { err_key = errors.getString(err_key); }
					catch (MissingResourceException mre) { }
					scanException = new XPathParserException(err_key);
					}
				buffer.append(ch);
				}
			else
				{
				buffer.append(ch);
				}
			
			// Literal text is consumed here.
			return '\0';
			}
		}

	protected void done()
		{
		// Flushes trailing literal text, e.g. "mno" in "abc{def}mno".
		if (buffer.length() > 0)
			appendToken(new AVTLiteralToken(buffer.toString()));
		}

	/** Resets (the parts) of the scanner.  */
	protected void reset()
		{
		super.reset();
		inExpression = false;
		}

	/** Stores the current extraction state on a stack. */
	protected void pushPos()
		{
		super.pushPos();
		// The stack holds only 8 saved states; deeper nesting of pushPos would overflow the array.
		stateStack[stackTop++] = inExpression;
		}

	protected void tossPos()
		{
		super.tossPos();
		// Discards the saved state without restoring it, keeping the stack in step with the base
		// scanner.
		stackTop--;
		}

	/** Pops the current extraction state from the stack and
	    sets it as the current extraction state. */
	protected void popPos()
		{
		super.popPos();
		inExpression = stateStack[--stackTop];
		}

	private boolean inExpression = false;
	private StringBuffer buffer = new StringBuffer(128);
	private final boolean[] stateStack = new boolean[8];
	private int stackTop;
	private XPathParserException scanException = null;
	}
