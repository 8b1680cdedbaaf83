package com.novell.xml.xpath;

/**
 * A token holding the prefix and local part of a function name.
 */
public class FunctionNameToken extends Token 
{
	/**
	 * A function name token consists of the prefix and the local
	 * part qualified name.  Create
	 * such a token with the parameters specified as strings.
	 * The token type is the function name type (FUNCTION_NAME).
	 * @param prefix The name's prefix string. If the name is simple, the
	 * prefix should be <code>""</code>; <code>null</code> is treated
	 * as <code>""</code>.
	 * @param localPart The name's local part string.
	 */
	public FunctionNameToken( String prefix, String localPart )
	{
		super( FUNCTION_NAME );
		// Normalizing null to empty lets equals and toString call getPrefix without null checks.
		this.prefix = (prefix == null ? "" : prefix );
		this.localPart = localPart;
	}
	
	/**
	 * Determine if this function name token is equal to the
	 * one specified in parameter <code>that</code>
	 * The function name tokens are equal if they are of the same
	 * type and have the same values
	 * @param that the function name token to match with
	 * @return <code>true</code> if the function name tokens are equal,
	 * <code>false</code> otherwise.
	 * @see FunctionNameToken#getPrefix()
	 * @see FunctionNameToken#getLocalPart()
	 * @see Token#equals(Token)
	 */
	public boolean equals( Token that )
	{
		// The cast relies on super.equals ensuring the same token type; a null local part throws
		// NullPointerException here.
		return ( super.equals( that ) && 
			this.getPrefix().equals( ((FunctionNameToken)that).getPrefix() ) &&
			this.getLocalPart().equals( ((FunctionNameToken)that).getLocalPart() ) );
	}
	
	/**
	 * Get the name's prefix string.
	 * @return the name's prefix string
	 */
	public String getPrefix()
	{
		return prefix;
	}
	
	/**
	 * Get the name's local part string.
	 * @return the name's local part string
	 */
	public String getLocalPart()
	{
		return localPart;
	}
	
	/**
	 * Get the string representation of this function name token.
	 * @return token string
	 */
	public String toString()
	{
		return new StringBuffer().append( super.toString() ).append( "{" )
			.append( ( getPrefix().length() == 0 ? "" : getPrefix() + ":" ) )
			.append( getLocalPart() ).append( "}" ).toString();
	}
	
	private final String prefix;
	private final String localPart;
}
