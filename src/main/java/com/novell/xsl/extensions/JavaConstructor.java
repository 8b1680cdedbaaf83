/*
 * Holds all public constructors of one class under a single function name and picks one once the
 * call's arguments are known. getInstance keeps only the constructors whose parameter count equals
 * the argument count. A single candidate is used directly; several are ranked by summing
 * weightParam over their parameters; none yields a BadFunction reporting that no matching function
 * was found.
 */
package com.novell.xsl.extensions;

import com.novell.xml.xpath.ArgumentList;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathParserException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class JavaConstructor extends JavaMember
{

    public JavaConstructor(FunctionSignature signature, Constructor [] constructors) {
        super(signature);
        this.constructors = constructors;
    }

    public Function getInstance(ArgumentList params) throws XPathParserException {
        //collect the constructors taking as many parameters as were given
        List candidates = new ArrayList();
        for (int i = 0; i < constructors.length; i++) {
            // Arity is the only filter; how well the types fit is judged only through the weights.
            if (params.count() == constructors[i].getParameterTypes().length) {
                candidates.add(constructors[i]);
            }
        }
        if (candidates.size() == 1) {
            return new JavaConstructorInstance(getSignature(), (Constructor)candidates.get(0));
        }
        else
            if (candidates.size() > 1) {

            //give each one a weight according to how the types match the paramater list
            int winningIndex = 0;
            // Starting at the smallest int means the first candidate always wins the first
            // comparison, whatever its weight.
            int heaviestWeight = Integer.MIN_VALUE;
            boolean conflict = false;
            for (int i = 0; i < candidates.size(); i++) {
                int currentWeight = 0;
                Constructor c = (Constructor)candidates.get(i);
                Class typeList[] = c.getParameterTypes();
                for (int pIndex = 0; pIndex < typeList.length; pIndex++) {
                    currentWeight += weightParam(typeList[pIndex], params.getArgument(pIndex));
                }
                if (currentWeight > heaviestWeight) {
                    winningIndex = i;
                    heaviestWeight = currentWeight;
                    // A strictly heavier candidate clears any tie recorded between lighter ones.
                    conflict = false;
                }
                else
                    if (currentWeight == heaviestWeight) {
                    //conflict
                    conflict = true;
                }
            }

            //a tie for the heaviest weight is ambiguous
            if (conflict) {
                // Example: two candidates both scoring 5 with nothing heavier after them leave
                // conflict set, so the call becomes a BadFunction whose message names the function
                // and the argument list.
                return new BadFunction(ExtensionException.constructMessage(ExtensionException.MULTIPLE_JAVA_CONSTRUCTORS, new String[] {getSignature().getName().getQName() + "(" + params.toString() + ")"}));
            }
            else {
                return new JavaConstructorInstance(getSignature(), (Constructor)candidates.get(winningIndex));
            }
        }
        else {
            return new BadFunction(ExtensionException.constructMessage(ExtensionException.NO_EXTENSION_FUNCTION_FOUND, new String[] {getSignature().getName().getQName() + "(" + params.toString() + ")"}));
        }
    }

    private Constructor [] constructors;
}
