package com.novell.xml.xpath;

/**
 * An XPath variable reference token. Variable references are used
 * as grammar terminals in the XPath grammar for reference to external
 * variables.
 */
public class VariableRefToken extends Token
   {
   /**
    * Creates a new variable reference token for a variable with
    * the given prefix and local name.
    *
    * @param prefix the prefix part of the name
    * @param localPart the local part of the name
    */
   public VariableRefToken(String prefix, String localPart)
      {
      super(VARIABLE_REF);
      // A null prefix is stored as "", so equals and toString can call methods on it; localPart is
      // stored as given.
      this.prefix = prefix == null ? "" : prefix;
      this.localPart = localPart;
      }
      
   public boolean equals(Token other)
      {
      // The type check runs first, so the casts happen only when both tokens are VARIABLE_REF.
      return super.equals(other) &&
          prefix.equals(((VariableRefToken)other).prefix) &&
          localPart.equals(((VariableRefToken)other).localPart);
      }
      
   public String toString()
      {
      // For example, prefix "p" and local part "x" give "VARIABLE_REF{$p:x}", and an empty prefix
      // gives "VARIABLE_REF{$x}".
      return super.toString() + "{$" +
          (prefix.length() == 0 ? localPart : (prefix + ":" + localPart)) + "}";
      }
      
   public String getPrefix()
      {
      return prefix;
      }
      
   public String getLocalPart()
      {
      return localPart;
      }
      
   private final String prefix;
   private final String localPart;
   }
