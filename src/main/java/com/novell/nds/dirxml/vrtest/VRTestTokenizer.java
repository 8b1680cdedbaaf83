/*
 * Splits serialized schema text into tokens on demand: numbers, quoted strings and keywords,
 * separated by whitespace. Parsers pull tokens with getNextToken, may look one token ahead with
 * peekNextToken, and read flag values with getBooleanValue. All of these advance one shared index
 * into the text. The scanners read one character too far and step back with putBackChar, so the
 * next call starts on the character that ended the token.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestTokenizer
    implements Constants
{
    private static final int AVG_NUM_SIZE_DIGITS = 10;
    private static final int AVG_STRING_SIZE_CHARS = 15;

    private int index;
    private int length;
    private String stream;
    private VRTestToken peekToken;

    VRTestTokenizer(String aStream)
    {
        stream = aStream;
        length = stream.length();
        index = 0;
        peekToken = null;
    }

    /**
     * Fetches the token once and caches it, so repeated peeks return the same token and the next
     * getNextToken hands it out.
     */
    VRTestToken peekNextToken()
        throws VRTestException
    {
        if (peekToken == null)
        {
            peekToken = getNextToken();
            return peekToken;
        }

        return peekToken;
    }

    void consumeToken()
    {
        peekToken = null;
    }

    VRTestToken getNextToken()
        throws VRTestException
    {
        char character;

        // A peeked token is returned before any more text is read, which keeps the tokens in
        // order.
        if (peekToken != null)
        {
            VRTestToken token = peekToken;
            consumeToken();
            return token;
        }

        // Characters that are neither whitespace nor the start of a number, string or word are
        // passed over without producing a token.
        while (!outOfChars())
        {
            character = getNextChar();

            if (Character.isWhitespace(character))
            {
                // Bypass white space.
                continue;
            }

            if (isNumberStart(character))
            {
                return parseIntegerORReal(character);
            }

            if (isStringStart(character))
            {
                return parseString();
            }

            if (isKeywordORIdentStart(character))
            {
                return parseKeywordORIdent(character);
            }
        }

        // Also reached for empty text.
        return NO_MORE_TOKEN;
    }

    /**
     * Accepts only the TRUE or FALSE keyword tokens; any other token raises VRTestException.
     */
    boolean getBooleanValue()
        throws VRTestException
    {
        VRTestToken token;
        VRTestKeyword keyword;

        token = getNextToken();

        if (token instanceof VRTestKeywordToken == false)
        {
            throw new VRTestException("Parse Error!  Expecting keyword.");
        }
        keyword = ((VRTestKeywordToken) token).getKeyword();

        if (keyword == VRTestKeyword.TRUE)
        {
            return true;
        }
        else
        if (keyword == VRTestKeyword.FALSE)
        {
            return false;
        }
        else
        {
            throw new VRTestException("Parse Error!  Expecting boolean keyword.");
        }
    }

    private static boolean isStringStart(char character)
    {
        return character == '\"';
    }

    private boolean outOfChars()
    {
        return index == length;
    }

    private char getNextChar()
    {
        return stream.charAt(index++);
    }

    private void putBackChar()
    {
        --index;
    }

    private boolean isNumberStart(char character)
    {
        return Character.isDigit(character) ||
        character == '.' ||
        character == '-' ||
        character == '+';
    }

    private boolean isKeywordORIdentStart(char character)
    {
        return Character.isLetter(character) || character == '_';
    }

    /**
     * Collects digits, at most one dot and an optional hex part; a dot makes it a real token. For
     * "0x1F", the 0 sets leadingZero, the x turns on hex mode, and the 1 and F are kept, giving an
     * integer token. For "3.5 ", the space is put back and "3.5" becomes a real token.
     */
    private VRTestToken parseIntegerORReal(char firstChar)
        throws VRTestException
    {
        boolean realNumber = firstChar == '.';
        boolean leadingZero = firstChar == '0';
        boolean hexNumber = false;
        StringBuffer buffer = new StringBuffer(AVG_NUM_SIZE_DIGITS);
        char character;
        String numberString;

        buffer.append(firstChar);
        while (!outOfChars())
        {
            character = getNextChar();

            if (character == '.')
            {
                // A second dot, or a dot in a hex number, is rejected, so "1.2.3" throws.
                if (realNumber || hexNumber)
                {
                    throw new VRTestException("Parse Error!  Illegal number.");
                }
                realNumber = true;
            }
            else
            if (isHexPrefix(leadingZero, character))
            {
                hexNumber = true;
            }
            else
            if (isNonNumericChar(hexNumber, character))
            {
                putBackChar();
                break;
            }

            buffer.append(character);
            // This is cleared after the first appended character, so an x counts as a hex prefix
            // only right after a 0 that began the number.
            leadingZero = false;
        }

        numberString = buffer.toString();

        if (realNumber)
        {
            return new VRTestRealToken(numberString);
        }
        else
        {
            return new VRTestIntegerToken(numberString);
        }
    }

    private int getRadix(boolean hexNumber)
    {
        return hexNumber?HEX_RADIX:DECIMAL_RADIX;
    }

    private boolean isHexPrefix(boolean leadingZero, char character)
    {
        return leadingZero && (character == 'x' || character == 'X');
    }

    private boolean isEscapeChar(boolean lastCharWasEscape, char character)
    {
        return character == '\\' && !lastCharWasEscape;
    }

    private boolean isIdentORKeywordChar(char character)
    {
        return Character.isLetterOrDigit(character) || character == '_';
    }

    private boolean isEndQuote(boolean lastCharWasEscape, char character)
    {
        return character == '"' && !lastCharWasEscape;
    }

    private boolean isNonNumericChar(boolean hexNumber, char character)
    {
        // In hex mode any letter is kept, not just A to F; otherwise only digits continue the
        // number.
        return !(hexNumber && Character.isLetter(character)) &&
        !Character.isDigit(character);
    }

    /**
     * Runs after the opening quote has been consumed. A backslash is dropped and the next
     * character is kept literally, so the text a\"b" yields a"b. If no closing quote comes, the
     * token holds the rest of the text.
     */
    private VRTestToken parseString()
    {
        StringBuffer buffer = new StringBuffer(AVG_STRING_SIZE_CHARS);
        char character;
        boolean lastCharWasEscape = false;

        while (!outOfChars())
        {
            character = getNextChar();

            if (isEscapeChar(lastCharWasEscape, character))
            {
                lastCharWasEscape = true;
                continue;
            }

            if (isEndQuote(lastCharWasEscape, character))
            {
                break;
            }

            buffer.append(character);
            lastCharWasEscape = false;
        }

        return new VRTestStringToken(buffer.toString());
    }

    /**
     * Reads the letters, digits and underscores after firstChar, then maps the word to a shared
     * VRTestKeyword. Words outside that set raise VRTestException, since identifiers are not
     * supported.
     */
    private VRTestToken parseKeywordORIdent(char firstChar)
        throws VRTestException
    {
        StringBuffer buffer = new StringBuffer(AVG_STRING_SIZE_CHARS);
        char character;
        VRTestKeyword keyword;
        boolean done = false;

        buffer.append(firstChar);

        while (!done && !outOfChars())
        {
            character = getNextChar();
            if (isIdentORKeywordChar(character))
            {
                buffer.append(character);
            }
            else
            {
                putBackChar();
                done = true;
            }
        }

        keyword = VRTestKeyword.getKeyword(buffer.toString());
        if (keyword == null)
        {
            throw new VRTestException("Parse Error!  Identifiers unsupported.");
        }

        return new VRTestKeywordToken(keyword);
    }
}
