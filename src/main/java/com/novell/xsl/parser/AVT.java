package com.novell.xsl.parser;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Parser;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.Token;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.ErrorHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * An attribute value template, used for the value of literal result element
 * attributes.
 * <p>
 * AVTs are represented by an array of expressions.  Each expression is a single
 * string, or a "real" expression.
 * <p>
 * So, an AVT such as "abc{def}ghi{jkl}mno" will look like this...<br>
 *   - operand[0] = "abc"<br>
 *   - operand[1] = "def"<br>
 *   - operand[2] = "ghi"<br>
 *   - operand[3] = "jkl"<br>
 *   - operand[4] = "mno"<br>
 */
public class AVT implements Expression
	{
	/**
	 * Get an instance of the AVT class, parsed from the specified string.
	 */
	public static Expression parse(String str, Parser parser, ErrorHandler error_handler)
			throws XPathParserException
		{
		// Scan the string and get the tokens.
		AVTScanner scanner = new AVTScanner(str);
		// The scanner drops literal text itself and hands back only expression tokens plus literal
		// and separator markers.
		Token[] tokens = scanner.scan();
		if (scanner.getScanException() != null)
			{
			// A scan problem such as a lone "}" is only warned about; parsing goes on with what
			// the scanner kept.
			error_handler.warning(scanner.getScanException().getMessage());
			}

		// The AVTLiteralTokens are converted to StringValues; the runs of
		// tokens between them are parsed by the XPath parser.
		
		// Return a StringValue for the simplest case.
		if (tokens.length == 1 && tokens[0] instanceof AVTLiteralToken)
			return new StringValue(((AVTLiteralToken)tokens[0]).getValue());
			
		// Convert the tokens to operands.
		List operands = new ArrayList(8);
		// Collects the XPath tokens of one braced expression until the next literal or separator
		// closes it.
		List pending_tokens = new ArrayList(32);
		for (int i = 0; i < tokens.length; i++)
			{
			// A separator has no text of its own; it only ends the pending expression so "{a}{b}"
			// gives two operands, not one joined token run.
			if (tokens[i] instanceof AVTLiteralToken
				|| tokens[i] instanceof AVTSeparatorToken)
				{
				// Take care of the pending tokens.
				if (pending_tokens.size() > 0)
					{
					Token[] expr = new Token[pending_tokens.size()];
					pending_tokens.toArray(expr);
					pending_tokens.clear();
					// Parser exceptions propagate, so one bad expression fails the whole AVT.
					operands.add(parser.parse(expr));
					}

				// Append a string value operand.
				if (tokens[i] instanceof AVTLiteralToken)
					operands.add(new StringValue(
						((AVTLiteralToken)tokens[i]).getValue()));
				}
			else
				{
				pending_tokens.add(tokens[i]);
				}
			}
		// An AVT ending in "}" leaves its last expression pending after the loop.
		if (pending_tokens.size() > 0)
			{
			Token[] expr = new Token[pending_tokens.size()];
			pending_tokens.toArray(expr);
			operands.add(parser.parse(expr));
			}
		
		// Put operands into a array.
		Expression[] result = new Expression[operands.size()];
		operands.toArray(result);
		
		// An empty input gives no tokens and so an AVT with no operands, which evaluates to "".
		return new AVT(result);
		}

	/**
	 *  @param operands an array of either string values or real expressions.
	 */
	protected AVT(Expression[] operands) { this.operands = operands; }

	public Expression[] getOperands() { return operands; }

	public String toString()
		{
		// Rebuilds the template text, putting braces back around non-literal operands; doubled
		// braces in the source are not restored.
		String str = new String();
		for (int i = 0; i < operands.length; i++)
			{
			if (!(operands[i] instanceof StringValue))
				str = str + "{" + operands[i].toString() + "}";
			else
				str = str + operands[i].toString();
			}
		return str;
		}

	public ExpressionValue evaluate(Node context_node, ExpressionContext context)
			throws XPathEvaluationException
		{
		// Each operand is converted to its string value and concatenated in order.
		StringBuffer result = new StringBuffer(128);
		for (int i = 0; i < operands.length; i++)
			{
			ExpressionValue value = context.evaluate(context_node, operands[i]);
			result.append(value.getStringValue());
			}

		return new StringValue(result.toString());
		}

	/**
	 * Constant only when every operand is; an AVT with no operands counts as constant.
	 */
	public boolean isConstant()
		{
		for (int i = 0; i < operands.length; i++)
			if (!operands[i].isConstant())
				return false;
		return true;
		}

	public Class getResultType() { return StringValue.getArgType(); }
	
	public void registerForReset(XPathResetRegistrar registrar)
		{
		for (int i = 0; i < operands.length; i++)
			operands[i].registerForReset(registrar);
		}

	public void dump(PrintWriter out, int level)
		{
		XPathUtil.dump(this, out, level);
		}
	private Expression[] operands;
	}
