/*
 * Applies the regular expression from the regex attribute to the text of the child argument and
 * replaces every match with the replace-with string. The pattern is compiled once in the
 * constructor, so a syntax error surfaces there as a VRDException carrying the pattern and the
 * parser's message; expand only matches.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.VRDException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;

class TokenReplaceAll extends Token
{
	private Arg arg;
	private Pattern regex;
	private String replaceWith;

	//--------------------------------------------------------------------------------------
	// TokenReplaceAll

	TokenReplaceAll(Element e, RuleStaticContext ctx, boolean nsc) throws VRDException
	{
		super(e, ctx, nsc);

		String pattern = RuleUtil.getAttrString(e, "regex", null);

		try
		{
			// Matching ignores case, including Unicode case, and lets dot match line terminators.
			regex = Pattern.compile(pattern,
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		}

		catch (PatternSyntaxException ex)
		{
			throw new VRDException(9129,
				RuleUtil.getNodeLocation(e), pattern, ex.toString());
		}

		// The default empty replacement deletes the matches. The string follows Matcher
		// replacement syntax, so $1 means group 1 and a literal dollar sign or backslash must be
		// escaped.
		replaceWith = RuleUtil.getAttrString(e, "replace-with", "");

		arg = new Arg(e, ctx);
	}

	//--------------------------------------------------------------------------------------
	// expand

	Object expand(Element input, RuleDynamicContext ctx) throws VRDException
	{
		String subject = arg.evaluate(input, ctx).toString();
		Matcher m = regex.matcher(subject);
		// For example, regex a+ with replace-with x turns BaAad into Bxd, because the
		// case-insensitive run aAa is a single match.
		return m.replaceAll(replaceWith);
	}
}
