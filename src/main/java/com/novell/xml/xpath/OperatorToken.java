/*
 * Lexer token for the sixteen XPath operators, each stored as a code from 1 to 16. The BINDER
 * table links each code to its text. toString looks up the text by code, and getOpType maps text
 * back to a code with a scan that relies on the table being ordered by first character.
 */
package com.novell.xml.xpath;

public class OperatorToken extends Token {
    public OperatorToken(int opType) {
        // OPERATOR is the token type for all operators; codes outside 1 to OPERATOR_COUNT throw an
        // Error at once.
        super(OPERATOR);
        operator = opType;
        // The range check keeps getOperator() - 1 within BINDER when toString indexes it.
        if (opType <= 0 || opType > OPERATOR_COUNT) {
            throw new Error(
                "OperatorToken: invalid opType in constructor");
        }
    }

    public boolean equals(Token token) {
        return super.equals(token)
            && getOperator() == ((OperatorToken) token).getOperator();
    }

    public String toString() {
        return super.toString()
            + "{" + BINDER[ getOperator() - 1 ].text + "}";
    }

    public int getOperator() {
        return operator;
    }

    // BINDER is sorted by text, so the scan stops once the first char is past
    public static int getOpType(String name) {
        // name must be non-empty, since charAt(0) throws otherwise. For "<=", index 6 has the same
        // first character but different text, index 7 matches, and 8 is returned. For "#", '#'
        // sorts before '*' at index 1, so the scan stops with NOT_AN_OPERATOR.
        char sample = name.charAt(0);
        for (int i = 0; i < OPERATOR_COUNT; i++) {
            char current = BINDER[i].text.charAt(0);
            // Entries sharing a first character, such as "/" and "//", are each compared in full,
            // so the longer one is found as well.
            if (sample < current) {
                return NOT_AN_OPERATOR;
            } else if (sample == current
                       && name.equals( BINDER[i].text ))
            {
                return BINDER[i].id;
            }
        }

        return NOT_AN_OPERATOR;
    }

    public static final int NOT_AN_OPERATOR         =    0;

    public static final int NOT_EQUALS              =    1;

    public static final int MUL                     =    2;
    public static final int PLUS                    =    3;
    public static final int MINUS                   =    4;
    public static final int SLASH                   =    5;
    public static final int SLASH_SLASH             =    6;

    public static final int LESS_THAN               =    7;
    public static final int LESS_THAN_EQUALS        =    8;
    public static final int EQUALS                  =    9;
    public static final int GREATER_THAN            =   10;
    public static final int GREATER_THAN_EQUALS     =   11;
    public static final int AND                     =   12;
    public static final int DIV                     =   13;
    public static final int MOD                     =   14;

    public static final int OR                      =   15;
    public static final int PIPE                    =   16;

    /**
     * Must equal BINDER's length and the highest code, since both the constructor's range check
     * and the getOpType loop use it.
     */
    private static final int OPERATOR_COUNT = 16;

    /**
     * Entry i holds code i + 1, and entries stay in ascending order of first character for
     * getOpType's early exit; a new operator must keep both orderings.
     */
    private static final Binder[] BINDER = {
        new Binder(NOT_EQUALS, "!="),
        new Binder(MUL, "*"),
        new Binder(PLUS, "+"),
        new Binder(MINUS, "-"),
        new Binder(SLASH, "/"),
        new Binder(SLASH_SLASH, "//"),
        new Binder(LESS_THAN, "<"),
        new Binder(LESS_THAN_EQUALS, "<="),
        new Binder(EQUALS, "="),
        new Binder(GREATER_THAN, ">"),
        new Binder(GREATER_THAN_EQUALS, ">="),
        new Binder(AND, "and"),
        new Binder(DIV, "div"),
        new Binder(MOD, "mod"),
        new Binder(OR, "or"),
        new Binder(PIPE, "|")
    };

    private int operator;
}
