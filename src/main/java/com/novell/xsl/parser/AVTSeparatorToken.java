package com.novell.xsl.parser;

import com.novell.xml.xpath.Token;

/**
 * A (non-constant) token returned by AVTScanner. This class represents a
 * "not quite empty" marker between two adjacent expressions.
 */
class AVTSeparatorToken extends Token
	{
	AVTSeparatorToken()
		{
		// Carries no value; it only keeps adjacent expressions apart.
		super(AVT_SEPARATOR_TOKEN);
		}
		
	public static final int AVT_SEPARATOR_TOKEN = 19;
	}
