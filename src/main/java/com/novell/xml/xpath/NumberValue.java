package com.novell.xml.xpath;

import java.io.PrintWriter;
import java.math.BigDecimal;

import org.w3c.dom.Node;

public class NumberValue implements ExpressionValue, Expression, Comparable {
    public NumberValue(double value) {
        this.value = value;
    }

    public NumberValue() {
        // The default value is NaN, which is also what an unconvertible value gives.
        value = Double.NaN;
    }

    public static Class getArgType() { return NumberValue.argType; }

    public String toString() {
        return getStringValue();
    }

    public static double convertToNumber(String strval) {
        boolean negate = false;
        //This method doesn't handle leading or trailing characters, so
        //trim the white space
        strval = strval.trim();
        int length = strval.length();
        if (length < 1) {
            return Double.NaN;
        }

        String numBody;
        // Only one leading minus is handled here; the sign is removed before scanning and put back
        // after.
        if (strval.charAt(0) == '-') {
            negate = true;
            numBody = strval.substring(1, length);
        } else {
            numBody = strval;
        }

        double newVal = Scanner.scanNumber(numBody);

        // NaN stays unsigned, but "-0" gives negative zero.
        if (negate && !Double.isNaN(newVal)) {
            //Here is where we get the distinction between negative and
            //positive zero.
            newVal = -newVal;
        }

        return newVal;
    }

    public ExpressionValue evaluate(Node node, ExpressionContext context) {
        return this;
    }

    public boolean isConstant() {
        return true;
    }

    public Class getResultType() {
        return getArgType();
    }

    public void registerForReset(XPathResetRegistrar reg) {
    }

    public void dump(PrintWriter writer, int indentLevel) {
        XPathUtil.dump(this, writer, indentLevel);
    }

    public int getValueType() {
        return NUMBER;
    }

    public void castFrom(Object o) throws XPathConversionException {
        if (o instanceof ExpressionValue) {
            ExpressionValue ev = (ExpressionValue) o;
            value = ev.getNumberValue();
        } else if (o instanceof Number) {
            value = ((Number) o).doubleValue();
        } else {
            // With null input, o.toString() throws a NullPointerException.
            value = convertToNumber( o.toString() );
        }
    }

    public boolean getBooleanValue() throws XPathConversionException {
        // Both zeros and NaN are false; -0.0 == 0.0 in Java, so the second test never changes the
        // result.
        return value == 0.0
            || value == -0.0
            || Double.isNaN(value)
            ? false
            : true;
    }

    public double getNumberValue() throws XPathConversionException {
        return value;
    }

    public String getStringValue() {
        return getStringValue(value);
    }

    public static String getStringValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        } else if (Math.floor(value) == value) {
            //It is integral; format large integers through BigDecimal
            return (new BigDecimal(value)).toBigInteger().toString();
        } else if ((0.001 <= value && value < 10000000)
                    || (-0.001 >= value && value > -10000000))
        {
            //This guy formats perfectly
            return Double.toString(value);
        } else {
            //Get it into the proper format
            boolean negative = (value < 0);
            // The sign is removed first so the mantissa always starts with a digit.
            String base = Double.toString(negative ? -value : value);
            //base is of the form '[0-9].[0-9]+E(-?[0-9]+)'
            //Let's grab the number in the exponent
            int index = base.indexOf('E');
            if (index == -1) {
                //Guess we got lucky
                return negative ? ("-" + base) : base;
            } else {
                //Yup, we have to fix it
                //Retrieves whatever's in the exponent
                int exponent =
                    Integer.valueOf(base.substring(index + 1, base.length()))
                    .intValue();
                //Now skip everything between the decimal and the E
                //Also need to toss the negative sign
                String mantissa = base.substring(0, index);
                //Estimated length of the buffer
                int length = exponent < 0
                    ? mantissa.length() + Math.abs(exponent) - 1
                    : Math.max(exponent - 1, mantissa.length());
                // The length is only an estimate for the buffer, which grows as needed.
                StringBuffer result = new StringBuffer(length);

                //Just put in a negative sign if necessary
                if (negative) {
                    result.append('-');
                }
                if (exponent < 0) {
                    //Have to put in enough leading zeros
                    result.append('0');
                    result.append('.');
                    // For exponent -4, "1.5E-4" gives "0." plus three zeros, then "15", which
                    // makes "0.00015".
                    for (int i = 0, iLimit = Math.abs(exponent) - 1;
                        i < iLimit;
                        i++)
                    {
                        result.append('0');
                    }
                    result.append(mantissa.charAt(0));
                    // A mantissa like "2.0" has no significant digit after the point, so only "2"
                    // is used.
                    if (mantissa.length() > 3 || mantissa.charAt(2) != '0') {
                        //If there's only 3 charactes here and the second one
                        //is a zero, we have no more significant data following
                        result.append( mantissa.substring(
                            2, mantissa.length()) );
                    }
                } else {
                    //It's positive
                    result.append(mantissa.charAt(0));
                    //Chop off the preceding zero plus decimal point
                    //and everything after and including the exponent
                    result.append( mantissa.substring(
                        2, 2 + exponent) );
                    result.append('.');
                    //Append everything else
                    result.append( mantissa.substring(
                        2 + exponent, mantissa.length()) );
                }

                return result.toString();
            }
        }
    }

    public NodeSet getNodeSetValue() throws XPathConversionException {
        throw new XPathConversionException(XPathConversionException.TO_NODE_SET);
    }

    public Object getNativeValue() {
        return new Double(value);
    }

    public void dump(PrintWriter writer) {
        writer.println( getStringValue() );
    }

    public int hashCode() {
        // Hashing the bit pattern keeps it consistent with equals, which also compares bits.
        long bits = Double.doubleToLongBits(value);
        return (int)(bits ^ (bits >>> 32));
    }

    public boolean equals(Object obj) {
        if (obj instanceof NumberValue) {
            // Comparing bit patterns makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike
            // ==.
            return Double.doubleToLongBits(
                    ((NumberValue) obj).value
                ) == Double.doubleToLongBits(value);
        } else if (obj instanceof Double) {
            return Double.doubleToLongBits(
                    ((Double) obj).doubleValue()
                ) == Double.doubleToLongBits(value);
        }
        return false;
    }

    public int compareTo(Object obj) {
        if (obj instanceof NumberValue) {
            return Double.compare(value, ((NumberValue) obj).value);
        } else {
            // Anything that is not a NumberValue has to be a Double, or the cast throws
            // ClassCastException.
            return Double.compare(value, ((Double) obj).doubleValue());
        }
    }

    private double value;
    private static final Class argType;

    static {
        argType = XPathUtil.doGetClass("com.novell.xml.xpath.NumberValue");
    }
}
