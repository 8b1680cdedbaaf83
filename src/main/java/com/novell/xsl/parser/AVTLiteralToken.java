package com.novell.xsl.parser;

import com.novell.xml.xpath.Token;

/**
 * A (non-constant) token returned by AVTScanner. "String literal" token is
 * somewhat of a misnomer; this class represents any non-constant text,
 * encountered between AVT expressions in an AVT, that should be written to the
 * result tree unevaluated.  
 */
class AVTLiteralToken extends Token
	{
	/**
	 * Literal text is stored already unescaped, so "{{" appears here as "{".
	 */
	AVTLiteralToken(String value) { super(AVT_TOKEN_TYPE); this.value = value; }
	
	/** Returns the text represented by this token. */
	String getValue() { return value; }
	
	/**
	 * Chosen to differ from the XPath token types; AVTScanner tests for it to decide on
	 * separators.
	 */
	public static final int AVT_TOKEN_TYPE = 18;
	
	private final String value;
	}
