package com.novell.xsl.process;

import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Assert;
import com.novell.xsl.number.NumberFormatter;
import com.novell.xsl.number.NumberFormatters;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Base for xsl:number. It holds the attribute expressions and, when the format can be fixed at
 * construction, a pre-parsed format.
 */
public abstract class NumberTemplate implements Template
{
	/** The "count" pattern. */
	protected Pattern countPattern;
	/** The "from" pattern. */
	protected Pattern fromPattern;
	/** The "format" attribute expression. */
	protected Expression formatExpr;
	/** The "xml:lang" attribute expression. */
	protected Expression langExpr;
	/** The "letter-value" attribute expression. */
	protected Expression letterValueExpr;
	/** The "grouping-separator" attribute expression. */
	protected Expression digitGroupSepExpr;
	/** The "grouping-size" attribute expression. */
	protected Expression digitsPerGroupExpr;
	/** The "value" attribute expression. */
	protected Expression valueExpr;
	/** A parsed version of the format expression. */
	protected ParsedFormat preparsedFormat;

	/**
	 * The declaration node. It is returned as the namespace context and used to locate error
	 * messages.
	 */
	private Node nsContext;

	/**
	 * Number Formatting Parameters. The format string is split into a leading string, a
	 * list of formatters with their preceding separators, and a trailing string.
	 */
	protected static final class ParsedFormat
	{
		/** The first string. */
		private String start;
		/** The last string. */
		private final String end;
		/** The formatters. */
		private final NumberFormatter[] formatters;
		/** The separators. */
		private final String[] separators;

		/**
		 * Creates a new parsed format.
		 *
		 * @param format the format expression
		 * @param lang the language expression (can be null)
		 * @param letterValue the letter value expression (can be null)
		 *
		 * @exception XSLException the XSL exception
		 */
		public ParsedFormat (String format, String lang, String letterValue) throws XSLException {
			List formatters = new ArrayList();
			List separators = new ArrayList();

			char[] chars = format.toCharArray();
			int i = 0;
			int index = 0;

			// Get the starting delimiter, if any.

			for (; i < chars.length; i++) if (isAlphanumeric(chars[i])) break;

			if (i == index) start = null;
			else {
				start = format.substring(index, i);
				index = i;
			}

			// Placeholder so that separators stays index-aligned with formatters. Level 0 never
			// writes a separator, so this value is never output.
			separators.add(".");

			// The format has no alphanumeric token at all, so the default "1" formatter is used.
			// Any punctuation is moved from start to end, so "(" yields end "(" and no start. An
			// empty format leaves both null.
			if (i == chars.length) {
				formatters.add(NumberFormatters.get("1", lang, letterValue));
				end = start;
				start = null;
			}
			else for (;;) {

				// Get the current formatter.

				for (; i < chars.length; i++) if (! isAlphanumeric(chars[i])) break;

				formatters.add(NumberFormatters.get(format.substring(index, i), lang, letterValue));
				index = i;

				// Get a separator, if any.

				for (; i < chars.length; i++) if (isAlphanumeric(chars[i])) break;

				// The last non-alphanumeric run becomes the end string and is not treated as a
				// separator.
				if (i == chars.length) {
					if (i == index) end = null;
					else end = format.substring(index, i);
					break;
				}
				else {
					separators.add(format.substring(index, i));
					index = i;
				}
			}

			this.formatters = new NumberFormatter[formatters.size()];
			formatters.toArray(this.formatters);
			this.separators = new String[separators.size()];
			separators.toArray(this.separators);

			Assert.assertCondition(this.formatters.length == this.separators.length, "formatters and separators out-of-sync");
		}

		/**
		 * Checks if is alphanumeric.
		 *
		 * @param chr the chr
		 *
		 * @return true, if is alphanumeric
		 */
		private static boolean isAlphanumeric (char chr)
		{
			switch (Character.getType(chr)) {
				case Character.DECIMAL_DIGIT_NUMBER:
				case Character.LOWERCASE_LETTER:
				case Character.OTHER_LETTER:
				case Character.TITLECASE_LETTER:
				case Character.UPPERCASE_LETTER:
				case Character.LETTER_NUMBER:
				case Character.MODIFIER_LETTER:
				case Character.OTHER_NUMBER:
					return true;
			}

			return false;
		}

		/**
		 * Writes the first string to the result handler.
		 *
		 * @param handler the result handler
		 *
		 * @exception IllegalNodeException the illegal node exception
		 * @exception ResultException the result exception
		 */
		public void formatStart (ResultHandler handler) throws IllegalNodeException, ResultException
		{
			if (start != null) handler.characters(start);
		}

		/**
		 * Formats a number and writes it to the result handler.
		 *
		 * @param number the number
		 * @param level the level of the number in the hierarchy
		 * @param groupSep the group separator (can be null)
		 * @param digitsPerGroup the digits per group
		 * @param handler the result handler
		 *
		 * @exception IllegalNodeException the illegal node exception
		 * @exception ResultException the result exception
		 */
		public void formatNumber (int number,
										  int level,
										  String groupSep,
										  int digitsPerGroup,
										  ResultHandler handler)
				throws IllegalNodeException, ResultException
		{
			if (level > 0) {
				// Clamping also keeps the formatters index below, since the two arrays have equal
				// length.
				if (level >= separators.length) level = separators.length - 1;

				handler.characters(separators[level]);
			}

			String numStr = formatters[level].format(number);

			if ((groupSep != null) && (numStr.length() > digitsPerGroup)) {
				char[] digits = numStr.toCharArray();
				int digitsLength = numStr.length();
				StringBuffer digitBuffer = new StringBuffer();
				// This is the size of the first, possibly short, group, from 1 to digitsPerGroup.
				// For example, "1234567" with 3 gives 1, so the output is "1,234,567".
				int sublength = ((digitsLength - 1) % digitsPerGroup) + 1;

				digitBuffer.append(digits, 0, sublength);

				// It runs at least once because the length exceeds digitsPerGroup. Every later
				// group is exactly digitsPerGroup long.
				do {
					digitBuffer.append(groupSep).append(digits, sublength, digitsPerGroup);
					sublength += digitsPerGroup;
				}
				while (sublength < digitsLength);

				numStr = digitBuffer.toString();
			}

			handler.characters(numStr);
		}

		/**
		 * Writes the last string to the result handler.
		 *
		 * @param handler the result handler
		 *
		 * @exception IllegalNodeException the illegal node exception
		 * @exception ResultException the result exception
		 */
		public void formatEnd (ResultHandler handler) throws IllegalNodeException, ResultException
		{
			if (end != null) handler.characters(end);

		}

		/**
		 * Dumps this parsed formatter to a writer.
		 *
		 * @param out the writer to which the dump is written
		 * @param indent the indentation level
		 */
		public void dump (PrintWriter out, int indent)
		{
			if (start != null) {
				Util.indent(out, indent);
				out.println(XMLUtil.quote(start));
			}

			// Starts at 1 because separators[0] is the placeholder.
			for (int i = 1; i < separators.length; i++) {
				Util.indent(out, indent);
				out.println(XMLUtil.quote(separators[i]));
				Util.indent(out, indent);
				out.println(formatters[i].getClass().getName());
			}

			Util.indent(out, indent);
			out.println(formatters[0].getClass().getName());

			if (end != null) {
				Util.indent(out, indent);
				out.println(XMLUtil.quote(end));
			}
		}
	}

	/**
	 * Creates a number template.
	 *
	 * @param countPattern the "count" attribute pattern
	 * @param fromPattern the "from" attribute pattern
	 * @param formatExpr the "format" attribute expression
	 * @param langExpr the "xml:lang" attribute expression
	 * @param letterValueExpr the "letter-value" attribute expression
	 * @param digitGroupSepExpr the "grouping-separator" attribute expression
	 * @param digitsPerGroupExpr the "grouping-size" attribute expression
	 * @param valueExpr the "value" attribute expression
	 * @param node a point to the template declaration
	 *
	 * @exception XSLException the XSL exception
	 */
	public NumberTemplate (Pattern countPattern, Pattern fromPattern,
								  Expression formatExpr, Expression langExpr,
								  Expression letterValueExpr, Expression digitGroupSepExpr,
								  Expression digitsPerGroupExpr, Expression valueExpr,
								  Node node) throws XSLException
	{
		this.countPattern = countPattern;
		this.fromPattern = fromPattern;
		this.formatExpr = formatExpr;
		this.langExpr = langExpr;
		this.letterValueExpr = letterValueExpr;
		this.digitGroupSepExpr = digitGroupSepExpr;
		this.digitsPerGroupExpr = digitsPerGroupExpr;
		this.valueExpr = valueExpr;
		nsContext = node;

		// The format can only be parsed once here when format, lang and letter-value are all
		// constants. They are evaluated without a context node. Otherwise preparsedFormat stays
		// null.
		if (formatExpr.isConstant() && ((langExpr == null) || langExpr.isConstant()) &&
					((letterValueExpr == null) || letterValueExpr.isConstant())) {
			try {
				String format = formatExpr.evaluate(null, null).getStringValue();
				String lang = (langExpr == null) ? null : langExpr.evaluate(null, null).getStringValue();
				String letterValue = (letterValueExpr == null) ? null : letterValueExpr.
										  evaluate(null, null).getStringValue();

				preparsedFormat = new ParsedFormat(format, lang, letterValue);
			}
			catch (XPathEvaluationException e) {
				// Evaluation errors are reported with the location of the declaration node.
				StringBuffer buffer = ProcessingEnv.buildMsgPrologue(null, node);
				buffer.append(e.getMessage());
				throw new XSLException(buffer.toString());
			}
		}
		else preparsedFormat = null;
	}

	/** {@inheritDoc} */
	public Node getNamespaceContext ()
	{
		return nsContext;
	}

	/** {@inheritDoc} */
	public void dump (PrintWriter out, int indent)
	{
		if (countPattern != null) {
			out.println(new StringBuffer().append(indent).append("count").toString());
			countPattern.dump(out, indent + 1);
		}

		if (fromPattern != null) {
			out.println(new StringBuffer().append(indent).append("from").toString());
			fromPattern.dump(out, indent + 1);
		}

		out.println(new StringBuffer().append(indent).append("format").toString());
		formatExpr.dump(out, indent + 1);

		if (langExpr != null) {
			out.println(new StringBuffer().append(indent).append("xml:lang").toString());
			langExpr.dump(out, indent + 1);
		}

		if (letterValueExpr != null) {
			out.println(new StringBuffer().append(indent).append("letterValue").toString());
			letterValueExpr.dump(out, indent + 1);
		}

		if (digitGroupSepExpr != null) {
			out.println(new StringBuffer().append(indent).append("digitGroupSep").toString());
			digitGroupSepExpr.dump(out, indent + 1);
		}

		if (digitsPerGroupExpr != null) {
			out.println(new StringBuffer().append(indent).append("digitsPerGroup").toString());
			digitsPerGroupExpr.dump(out, indent + 1);
		}

		if (valueExpr != null) {
			out.println(new StringBuffer().append(indent).append("value").toString());
			valueExpr.dump(out, indent + 1);
		}

		if (preparsedFormat != null) {
			out.println(new StringBuffer().append(indent).append("preparsedFormat").toString());
			preparsedFormat.dump(out, indent + 1);
		}
	}
}
