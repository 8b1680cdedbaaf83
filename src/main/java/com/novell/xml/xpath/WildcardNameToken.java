package com.novell.xml.xpath;

/**
 * An XPath wildcard name token. Wildcard name tokens are used
 * as grammar terminals in the XPath grammar. The grammar recognized
 * by the parser consists in NCNames optionally prefixed by another
 * NCName. ASSERT: The prefix must be bound to a namespace name.
 */
public class WildcardNameToken extends Token
   {
   /**
    * Creates a new wildcard name token representing '*'
    */
   public WildcardNameToken()
      {
      // Same as WildcardNameToken("", "*").
      super(WILDCARD_NAME);
      prefix = "";
      NCName = "*";
      }

   /**
    * Creates a new wildcard name token that represents prefix:*.
    */
   public WildcardNameToken(String prefix)
      {
      super(WildcardNameToken.WILDCARD_NAME);
      this.prefix = prefix;
      NCName = "*";
      }

   /**
    * Creates a new wildcard name token that represents the specific
    * expanded name prefix:NCName.
    */
   public WildcardNameToken(String prefix, String NCName)
      {
      super(WildcardNameToken.WILDCARD_NAME);
      // The prefix must not be null, because equals and toString call methods on it; use "" for no
      // prefix.
      this.prefix = prefix;
      this.NCName = NCName;
      }
   public boolean equals(Token other)
      {
      // The type check runs first, so the casts happen only when both tokens are WILDCARD_NAME.
      return super.equals(other) &&
          getPrefix().equals(((WildcardNameToken)other).getPrefix()) &&
          getNCName().equals(((WildcardNameToken)other).getNCName());
      }
      
   public String toString()
      {
      // For example, "p:x" prints as "WILDCARD_NAME{p:x}" and a bare "*" prints as
      // "WILDCARD_NAME{*}".
      return super.toString() + "{" +
          (getPrefix().length() == 0 ? "" : (getPrefix() + ":")) +
          getNCName() + "}";
      }
      
   public String getPrefix()
      {
      return prefix;
      }
      
   public String getNCName()
      {
      return NCName;
      }
      
   private final String prefix;
   private final String NCName;
   }
