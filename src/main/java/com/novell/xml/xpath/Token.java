package com.novell.xml.xpath;

import java.io.PrintWriter;

/**
 * An XPath grammar terminal.  Certain tokens that have value associated
 * with them like NUMBERs and LITERALs are handled by subclasses.
 */
public class Token
   {
   public static final int NOT_A_TOKEN = 0;

   /**
    * Codes run from 1 to MAX_TYPE without gaps; TEXT is indexed by type - 1, so a new type must be
    * added to TEXT in the same position and MAX_TYPE updated.
    */
   public static final int LEFT_PAREN = 1;
   public static final int RIGHT_PAREN = 2;
   public static final int LEFT_BRACKET = 3;
   public static final int RIGHT_BRACKET = 4;
   public static final int DOT = 5;
   public static final int DOT_DOT = 6;
   public static final int AT = 7;
   public static final int COMMA = 8;
   public static final int COLON_COLON = 9;
   
   public static final int OPERATOR = 10;
   public static final int WILDCARD_NAME = 11;
   public static final int NODE_TYPE = 12;
   public static final int FUNCTION_NAME = 13;
   public static final int AXIS_NAME = 14;
   public static final int LITERAL = 15;
   public static final int NUMBER = 16;
   public static final int VARIABLE_REF = 17;
   
   /**
    * MAX_TYPE is the highest type code and must stay equal to the length of TEXT.
    */
   public static final int MAX_TYPE = VARIABLE_REF;
   
   //
   // Constructor
   //

   /**
    * Construct a new Token with a specified type.
    *
    * @param type the type of the token
    */
   public Token(int type)
      {
      this.type = type;
      }

   //
   // Methods used by Parser
   //
      
   /**
    * Return the type of the token.  The token type is the integer code
    * identifying it.  Each token has a defined integer code.
    *
    * @return the integer type code identifying the type of the token
    * @see #MAX_TYPE
    * @see #type
    */
   public int getType()
      {
      return type;
      }
   
   /**
    * Returns a flag indicating whether two tokens are equal.  This
    * returns true if the token types are equal; subclasses that carry
    * values override it to compare those values too.
    *
    * @param other the token to compare this token
    * @return a flag indicating whether the two tokens are equal
    * @see #getType
    */
   public boolean equals(Token other)
      {
      // This overloads rather than overrides Object.equals, so collections comparing with
      // equals(Object) do not use it; a null other throws NullPointerException.
      return getType() == other.getType();
      }
   
   /**
    * Write a string representation of the Token.
    *
    * @return the string representation of the Token
    * @see #TEXT
    */
   public String toString()
      {
      // NOT_A_TOKEN (0) has no entry, so calling this on it throws ArrayIndexOutOfBoundsException.
      return TEXT[getType() - 1];
      }

   /**
    * Write a representation of the object to the stream.
    *
    * @param writer the stream to which to write the representation
    * @param depth the text indent depth for the output
    */
   public void dump(PrintWriter writer, int depth)
      {
      // Indents with one tab per depth level and writes no line end.
      for (int i = 0; i < depth; i++)
         writer.print('\t');

      writer.print(toString());
      }
   
   /**
    * The array of toString() strings for each possible token type.  This is
    * organized by using the index (type - 1) to access the string for a
    * each type.
    *
    * @see #toString
    */
   private static final String[] TEXT =
      {
      "LEFT_PAREN",
      "RIGHT_PAREN",
      "LEFT_BRACKET",
      "RIGHT_BRACKET",
      "DOT",
      "DOT_DOT",
      "AT",
      "COMMA",
      "COLON_COLON",
      "OPERATOR",
      "WILDCARD_NAME",
      "NODE_TYPE",
      "FUNCTION_NAME",
      "AXIS_NAME",
      "LITERAL",
      "NUMBER",
      "VARIABLE_REF"
      };
   
   //
   // Instance data
   //

   /**
    * The type of this token.  Each token has a defined integer code.
    *
    * @see #getType
    */
   private int type;
   }
