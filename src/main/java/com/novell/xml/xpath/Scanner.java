/*
 * Turns an XPath expression string into an array of Token objects in a single left-to-right pass.
 * scan() resets state, then repeatedly takes the next non-whitespace character and dispatches on
 * it: a name start goes through scanQName and handleQName, a quote to handleLiteral, a digit to
 * handleNumber, and anything else to handleChar, each of which appends to the shared token vector.
 * Lookahead saves the read index with pushPos and then either rewinds with popPos or keeps the
 * advance with tossPos, so every push must be matched by exactly one of those. Some
 * classifications depend on the token appended just before, so tokens must be appended in input
 * order.
 */
package com.novell.xml.xpath;

import com.novell.xml.util.XMLUtil;

import java.util.Vector;

/**
 * An XPath lexical scanner.  This class separates the input string into
 * a series of Tokens.  The Parser invokes an instance of the Scanner to
 * allow it to work at the level of Tokens, which are easier to understand
 * than characters.
 */
public class Scanner
   {
   /**
    * Construct a Scanner to scan an XPath string.
    *
    * @param input the input XPath string
    */
   public Scanner(String input)
      {
      this.input = input;
      index = 0;
      // Initial capacity of 8 tokens, growing by 8 elements at a time.
      tokens = new Vector(8, 8);
      }
   
   /**
    * Scan the input XPath string and return an array of Tokens.
    *
    * @return an array of the Tokens this Scanner scanned from its input
    * @exception XPathParserException if the syntax of the XPath expression is
    * invalid and cannot be parsed
    */
   public Token[] scan() throws XPathParserException
      {
      // Clears the tokens, the read index and the position stack, so each call scans the input
      // from its start.
      reset();
      char inChar;
      // A 0 return means the input is exhausted; XML whitespace and any character that prescanChar
      // maps to 0 have already been skipped.
      while((inChar = getNextXMLChar()) != 0)
         {
         // A name-start character begins a QName, which is consumed whole here before handleQName
         // decides whether it is an operator, axis, node type, function name or name test.
         if (XMLUtil.isNCName(inChar))
            {
            QName qname = scanQName(inChar);
            handleQName(qname);
            continue;
            }
         if (inChar == '"' || inChar == '\'')
            handleLiteral(inChar);
         else if (isDigit(inChar))
            handleNumber(inChar);
         else
            handleChar(inChar);
         }
      done();
      return returnTokens();
      }
   
   /**
    * Scan a string for a number.  XPath numbers are restricted to standard
    * decimal notation - 123.456.  They may not use scientific notation.
    *
    * @param number the input number as a String
    * @return the input as a double
    */
   public static double scanNumber(String number)
      {
      // The whole string is validated before conversion, so Double.valueOf never sees exponents,
      // signs or spaces: "1e3", "-1" and " 1" all give NaN, and "1.2.3" gives NaN at its second
      // point.
      boolean sawPoint = false;
      for (int i = 0; i < number.length(); i++)
         {
         char inChar = number.charAt(i);
         if (inChar == '.')
            {
            if (sawPoint)
               return Double.NaN;
            sawPoint = true;
            }
         else if (inChar < '0' || inChar > '9')
            return Double.NaN;
         }
      // An empty string or a lone point has no digits and gives NaN.
      if (number.length() == 0 || number.equals("."))
         return Double.NaN;
      // The string is now digits with at most one point and at least one digit; for example "12."
      // gives 12.0 and ".5" gives 0.5.
      return Double.valueOf(number).doubleValue();
      }
   
   /**
    * Hook applied to each character read through getNextXMLChar but not through getNextChar; the
    * default returns the character unchanged, and a result of 0 makes getNextXMLChar skip that
    * character.
    */
   protected char prescanChar(char inChar)
      {
      return inChar;
      }
   
   /**
    * Hook called by scan after the last token is appended and before the token array is built; it
    * does nothing by default.
    */
   protected void done()
      {
      }

   /**
    * Appends exactly one token for the scanned name, or throws. Lookahead uses saved positions
    * only, so afterwards the index is just past the name, except when a "prefix:*" wildcard
    * consumed its colon and star.
    */
   protected void handleQName(QName qname) throws XPathParserException
      {
      // If the name has no namespace prefix, look ahead for a colon.
      // A following "*" makes the name a prefix wildcard ("prefix:*"),
      // and a following "::" makes it an axis name.  Axis names are
      // not allowed to be prefixed with namespace prefixes.
      if (qname.getPrefix().length() == 0)
         {
         pushPos();
         // The colon may follow whitespace because getNextXMLChar skips it, but the character
         // after the colon is read raw, so "a: *" is not read as a prefix wildcard.
         if (getNextXMLChar() == ':')
            {
            char nextChar = getNextChar();
            if (nextChar == '*')
               {
               // Keeps the advance past ":*", giving one name test for any local name under that
               // prefix; "ns:*" gives prefix ns and local name "*".
               tossPos();
               appendToken(new WildcardNameToken(qname.getName(), "*"));
               return;
               }
            else if (nextChar == ':')
               {
               // Rewinds to just before "::" so the next loop pass reads it again and handleChar
               // emits COLON_COLON; "child::x" therefore yields the axis token, COLON_COLON, then
               // a name token for x.
               popPos();
               int axisIdentifier =
                  AxisNameToken.getAxisIdentifier(qname.getName());

               // A name followed by "::" must be a known axis; any other name there is a syntax
               // error rather than a name test.
               if (axisIdentifier == AxisNameToken.NOT_AXIS)
                  throw new XPathParserException(XPathParserException.AXIS_NAME_EXPECTED);

               appendToken(new AxisNameToken(axisIdentifier));
               return;
               }
            }
         popPos();
         }
      // Peeks at the next non-whitespace character without consuming it, so whitespace between a
      // name and "(" does not change how the name is classified.
      pushPos();
      char nextChar = getNextXMLChar();
      popPos();
      // Only non-prefixed names can be operators or node types
      if (qname.getPrefix().length() == 0)
         {
         int opType = OperatorToken.getOpType(qname.getName());
         // A recognised operator name becomes an operator only when the previous token calls for
         // one; otherwise the same word falls through and is treated like any other name, for
         // example as a name test at the start of the expression.
         if (opType != OperatorToken.NOT_AN_OPERATOR && checkOpNameMulOpState())
            {
            appendToken(new OperatorToken(opType));
            return;
            }
         int nodeType = NodeTypeToken.getTypeFromName(qname.getName());
         // Node type names are node tests only when "(" follows; without it they remain ordinary
         // names.
         if (nodeType != NodeTypeToken.NOT_NODE_TYPE && nextChar == '(')
            {
            appendToken(new NodeTypeToken(nodeType));
            return;
            }
         }
         // To differentiate a name from a function name, we look ahead
         // to see if there is an open paren.
      if (nextChar == '(')
         appendToken(new FunctionNameToken(qname.getPrefix(), qname.getName()));
      else
         appendToken(new WildcardNameToken(qname.getPrefix(), qname.getName()));
         
      }
   
   /**
    * Emits the punctuation or operator token for one character, reading ahead only where a second
    * character can change the token; any character not listed throws TOKEN_UNEXPECTED.
    */
   protected void handleChar(char inChar) throws XPathParserException
      {
      switch(inChar)
         {
         case '$':
            {
            // getNextChar does not skip whitespace, so "$ x" throws VAR_NAME_EXPECTED.
            char nextChar = getNextChar();
            QName nextQName;
               
            // A bare "$" at the end of input throws; otherwise the character after "$" starts the
            // QName scan and a non-empty result becomes the variable reference.
            if (nextChar != 0 &&
               !(nextQName = scanQName(nextChar)).isEmpty())
               {
               appendToken(new VariableRefToken(nextQName.getPrefix(),
                  nextQName.getName()));
               break;
               }
            else
               throw new XPathParserException(XPathParserException.VAR_NAME_EXPECTED);
            }
         case '@':
            appendToken(new Token(Token.AT));
            break;
         case '(':
            appendToken(new Token(Token.LEFT_PAREN));
            break;
         case ')':
            appendToken(new Token(Token.RIGHT_PAREN));
            break;
         case '[':
            appendToken(new Token(Token.LEFT_BRACKET));
            break;
         case ']':
            appendToken(new Token(Token.RIGHT_BRACKET));
            break;
         case ',':
            appendToken(new Token(Token.COMMA));
            break;
         case '.':
            {
            // A point has three outcomes: ".." becomes DOT_DOT, a point followed by a digit is
            // rewound and handed to handleNumber (".5" gives 0.5), and anything else is a single
            // DOT with the lookahead undone.
            pushPos();
            char nextChar = getNextChar();
            if (nextChar == '.')
               {
               tossPos();
               appendToken(new Token(Token.DOT_DOT));
               break;
               }
            if (isDigit(nextChar))
               {
               popPos();
               handleNumber('.');
               break;
               }
            else
               {
               popPos();
               appendToken(new Token(Token.DOT));
               break;
               }
            }
         // A lone colon is valid only as half of "::"; prefixed names and "prefix:*" consume their
         // colon elsewhere, so any other following character here is an error.
         case ':':
            pushPos();
            if (getNextChar() == ':')
               {
               tossPos();
               appendToken(new Token(Token.COLON_COLON));
               break;
               }
            else
               throw new XPathParserException(XPathParserException.TOKEN_UNEXPECTED, inChar);
         case '+':
            appendToken(new OperatorToken(OperatorToken.PLUS));
            break;
         case '-':
            appendToken(new OperatorToken(OperatorToken.MINUS));
            break;
         case '=':
            appendToken(new OperatorToken(OperatorToken.EQUALS));
            break;
         case '|':
            appendToken(new OperatorToken(OperatorToken.PIPE));
            break;
         case '*':
            // With no previous token, or after "(", "[", ",", "@", "::" or an operator, "*" is a
            // name test; otherwise it is multiplication, so "a*b" gives MUL and "@*" gives a
            // wildcard.
            if (checkOpNameMulOpState())
               appendToken(new OperatorToken(OperatorToken.MUL));
            else
               appendToken(new WildcardNameToken("", "*"));
            break;
         case '!':
            // No position is saved because a missing "=" throws, so the consumed character never
            // has to be put back.
            if (getNextChar() != '=')
               throw new XPathParserException(XPathParserException.TOKEN_EXPECTED, "=");
            appendToken(new OperatorToken(OperatorToken.NOT_EQUALS));
            break;
         case '>':
            pushPos();
            if (getNextChar() == '=')
               {
               tossPos();
               appendToken(new OperatorToken(OperatorToken.GREATER_THAN_EQUALS));
               break;
               }
            popPos();
            appendToken(new OperatorToken(OperatorToken.GREATER_THAN));
            break;
         case '<':
            pushPos();
            if (getNextChar() == '=')
               {
               tossPos();
               appendToken(new OperatorToken(OperatorToken.LESS_THAN_EQUALS));
               break;
               }
            popPos();
            appendToken(new OperatorToken(OperatorToken.LESS_THAN));
            break;
         case '/':
            pushPos();
            if (getNextChar() == '/')
               {
               tossPos();
               appendToken(new OperatorToken(OperatorToken.SLASH_SLASH));
               break;
               }
            popPos();
            appendToken(new OperatorToken(OperatorToken.SLASH));
            break;
         // This character is accepted and produces no token.
         case EAT_CHAR:
            break;
         default:
            throw new XPathParserException(XPathParserException.TOKEN_UNEXPECTED, inChar);
         }
      }
   
   /**
    * Reads raw characters up to the next quote of the same kind, so the other kind may appear
    * inside; there is no escape, and a literal with no closing quote runs to the end of input
    * without error.
    */
   protected void handleLiteral(char endChar)
      {
      StringBuffer literal = new StringBuffer(128);
      char nextChar;
      while ((nextChar = getNextChar()) != 0 && nextChar != endChar)
         literal.append(nextChar);
      
      appendToken(new LiteralToken(literal.toString()));
      }
   
   /**
    * Accumulates digits and at most one point; a second point ends the number and is left unread,
    * so "1.2.3" scans as 1.2 followed by a number token for .3. A trailing point is kept, and "5."
    * converts to 5.0.
    */
   protected void handleNumber(char firstChar)
      {
      StringBuffer number = new StringBuffer(16);
      number.append(firstChar);
      boolean sawPoint = firstChar == '.';
      while (true)
         {
         pushPos();
         char nextChar = getNextChar();
         if (nextChar == '.')
            {
            if (sawPoint)
               {
               popPos();
               break;
               }
            sawPoint = true;
            }
         else if (!isDigit(nextChar))
            {
            popPos();
            break;
            }
         tossPos();
         number.append(nextChar);
         }
      appendToken(new NumberToken(Double.valueOf(number.toString())));
      }
   
   /**
    * Returns true when some token exists and it is not "(", "[", ",", "@", "::" or an operator;
    * handleQName uses this for operator names and handleChar for "*".
    */
   protected boolean checkOpNameMulOpState()
      {
      if (tokens.isEmpty())
         return false;
      switch(((Token)tokens.lastElement()).getType())
         {
         case Token.LEFT_PAREN:
         case Token.LEFT_BRACKET:
         case Token.COMMA:
         case Token.AT:
         case Token.OPERATOR:
         case Token.COLON_COLON:
            return false;
         }
      
      return true;
      }
   
   /**
    * Reads an NCName and, only if a colon and a name character follow at once, a second NCName as
    * the local part; otherwise the colon is left unread and the prefix is empty, so "a:b" gives
    * prefix a and local b, while "a:*" gives just a.
    */
   protected QName scanQName(char inChar)
      {
      String name = scanNCName(inChar);
      pushPos();
      if (getNextChar() == ':')
         {
         char nextInChar = getNextChar();
         if (XMLUtil.isNCNameChar(nextInChar))
            {
            tossPos();
            return new QName(name, scanNCName(nextInChar));
            }
         }
      popPos();
      return new QName("", name);
      }
   
   /**
    * The first character is taken as given; the loop always exits with one unmatched push, and the
    * final popPos uses it to put back the first non-name character.
    */
   protected String scanNCName(char firstChar)
      {
      StringBuffer name = new StringBuffer(32);
      name.append(firstChar);
      while (true)
         {
         pushPos();
         char nextInChar = getNextChar();
         if (XMLUtil.isNCNameChar(nextInChar))
            {
            name.append(nextInChar);
            tossPos();
            }
         else
            break;
         }
      popPos();
      return name.toString();
      }
   
   /**
    * Returns the next character that is neither XML whitespace nor mapped to 0 by prescanChar,
    * advancing past everything it skips; 0 means the input is exhausted.
    */
   protected char getNextXMLChar()
      {
      while (index < input.length())
         {
         char inChar = prescanChar(input.charAt(index++));
         if (inChar != 0 && !XMLUtil.isXMLWhitespace(inChar))
            return inChar;
         }
      return 0;
      }
   
   /**
    * Raw read with no whitespace skipping and no prescanChar; it returns 0 at the end of input, so
    * a NUL character in the input reads the same as the end.
    */
   protected char getNextChar()
      {
      if (index < input.length())
         return input.charAt(index++);
      return 0;
      }
   
   protected boolean isDigit(char inChar)
      {
      return (inChar >= '0' && inChar <= '9');
      }
   
   protected void reset()
      {
      tokens.removeAllElements();
      stackTop = 0;
      index = 0;
      }
   
   /**
    * Each call must be followed by exactly one popPos, which rewinds, or tossPos, which keeps the
    * advance; the stack holds at most eight saved positions.
    */
   protected void pushPos()
      {
      posStack[stackTop++] = index;
      }
   
   protected void tossPos()
      {
      --stackTop;
      }
   
   protected void popPos()
      {
      index = posStack[--stackTop];
      }
   
   protected final void appendToken(Token token)
      {
      tokens.addElement(token);
      }
   
   protected final Token lastToken()
      {
      if (tokens.isEmpty())
         return null;
      else
         return (Token)tokens.lastElement();
      }
   
   /**
    * Copies the accumulated tokens into an array in the order they were appended.
    */
   protected Token[] returnTokens()
      {
      Token[] returnTokens = new Token[tokens.size()];
      for (int i = 0; i < returnTokens.length; ++i)
         returnTokens[i] = (Token)tokens.elementAt(i);
      return returnTokens;
      }
      
   private String input;
   /**
    * Index of the next input character to read; every reader advances it and popPos restores it.
    */
   private int index;
   private Vector tokens;

   /**
    * Saved read positions for lookahead; stackTop counts the entries in use.
    */
   private final int[] posStack = new int[8];
   private int stackTop;
   
   /**
    * prescanChar can map input characters to this value so that handleChar drops them.
    */
   protected static final char EAT_CHAR = '\ufffd';
   }
