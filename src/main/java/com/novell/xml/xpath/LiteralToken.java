package com.novell.xml.xpath;

/**
 * A representation of a l i t e r a l token in
 * an expression.
 */
public class LiteralToken extends Token 
{
	/**
	 * A literal token consists of the value string.
	 * The token type is the literal type (LITERAL).
	 * @param value The value string.
	 */
	public LiteralToken( String value )
	{
		// Type LITERAL marks literal tokens; equals depends on it to make the cast to LiteralToken
		// valid.
		super( LITERAL );
		this.value = value;
	}

	/**
	 * Determine if this literal token is equal to the
	 * one specified in parameter <code>that</code>
	 * The literal tokens are equal if they are of the same
	 * type and have the same values
	 * @param that the literal token to match with
	 * @return <code>true</code> if the literal tokens are equal,
	 * <code>false</code> otherwise.
	 * @see LiteralToken#getValue()
	 * @see Token#equals(Token)
	 */
	public boolean equals( Token that )
	{
		// The value is compared as a string, case-sensitively; a null value throws
		// NullPointerException here.
		return ( super.equals( that ) && 
			this.getValue().equals( ((LiteralToken)that).getValue() ) );
	}
	
	/**
	 * Get the literal value string of this token.
	 * @return the token's value string.
	 */
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Get the string representation of this literal token.
	 * @return token string
	 */
	public String toString()
	{
		// toString wraps the value in braces after the base token text; quotes are not added back.
		return new StringBuffer().append( super.toString() ).append( "{" )
			.append( getValue() ).append( "}" ).toString();
	}
	
	private final String value;
}
