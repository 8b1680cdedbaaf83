/*
 * Implements XPath concat(). Each argument is converted with getStringValue and appended in order
 * to one buffer, and the result is returned as a StringValue. The signature declares two required
 * string parameters followed by twenty optional ones.
 */
package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

// string concat(string, string, string*)
public class xpathConcat extends Function {
    public xpathConcat() {
        super(createSignature());
    }

    public ExpressionValue invoke(Object[] args) throws XPathEvaluationException {
        try {
            // The capacity is only a sizing hint: 128 for two arguments, plus 32 for each extra
            // one. With zero arguments it works out to 128 - 64 = 64, which is still a valid
            // capacity.
            StringBuffer result = new StringBuffer(128 + 32 * (args.length - 2));
            for (int i = 0; i < args.length; i++) {
                ExpressionValue arg = (ExpressionValue) args[i];
                result.append(arg.getStringValue());
            }
            return new StringValue(result.toString());
        } catch (ClassCastException e) {
            // actual type doesn't match expected
            throw new XPathEvaluationException("pe11");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new XPathEvaluationException("pe9");
        }
    }

    public String toString() {
        return "concat";
    }

    private static FunctionSignature createSignature() {
        // Twenty optional string parameter types are declared, so the signature describes calls
        // with 2 to 22 arguments.
        Class[] varArgs = new Class[20];
        for (int i = 0; i < varArgs.length; i++) {
            varArgs[i] = StringValue.getArgType();
        }
        return new FunctionSignature(new ExpandedQName("", "concat"), StringValue
                .getArgType(), new Class[] { StringValue.getArgType(),
                StringValue.getArgType() }, varArgs);
    }
}
