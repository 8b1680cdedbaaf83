package com.novell.xml.xpath;

public class NumberToken extends Token {
    public NumberToken(double value) {
        // NUMBER is the token type for numeric literals; equals compares the values with ==, so
        // two NaN tokens are never equal.
        super(NUMBER);
        this.value = value;
    }

    public boolean equals(Token token) {
        return super.equals(token)
            && getValue() == ((NumberToken) token).getValue();
    }

    public String toString() {
        return super.toString()
            + "{" + Double.toString(getValue()) + "}";
    }

    public double getValue() {
        return value;
    }

    private final double value;

}
