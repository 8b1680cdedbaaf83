/*
 * Function library that starts with the standard XPath built-ins and the extension built-ins, then
 * resolves any other qualified name on demand by reflection. A name whose namespace URI begins
 * with the Java extension prefix is read as a class name plus a member: the local part "new"
 * selects the class's public constructors, and any other local part selects its public methods of
 * that name. A resolved wrapper is added to the library, so a later lookup of the same name is
 * found by findFunction. Other unknown names raise a parser error when unprefixed, or yield a
 * BadFunction that fails only when called.
 */
package com.novell.xsl.extensions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionLibraryImpl;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.XPathParserException;
import com.novell.xml.xpath.functions.XPathBuiltIns;
import com.novell.xsl.extensions.functions.NxslBuiltIns;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * ExtensibleFunctionLibrary is a com.novell.xml.xpath.FunctionLibrary that
 * extends the Xpath library with Java extension functions.
 */
public class ExtensibleFunctionLibrary extends FunctionLibraryImpl {

    public ExtensibleFunctionLibrary() {
        XPathBuiltIns.addBuiltIns(this);
        NxslBuiltIns.addBuiltIns(this);
    }

    public ExtensibleFunctionLibrary(ClassLoader loader) {
        XPathBuiltIns.addBuiltIns(this);
        NxslBuiltIns.addBuiltIns(this);
        // Built-ins are registered before the loader is set; the loader affects only names
        // resolved later.
        this.loader = loader;
    }

    public void setClassLoader(ClassLoader newLoader) {
        loader = newLoader;
    }

    public Function getFunction(ExpandedQName qName)
        throws com.novell.xml.xpath.XPathParserException
    {
        // Functions already in the library, built-ins and earlier reflective results alike, take
        // precedence over reflection.
        Function baseFn = findFunction(qName);

        if (baseFn != null) {
            return baseFn;
        }
        else {
            com.novell.xml.xpath.Function fn = null;

            try {
                String namespace = qName.getNamespaceURI();
                String NXSL_JAVA_NS = "http://www.novell.com/nxsl/java/";
                if (namespace.startsWith(NXSL_JAVA_NS)) {
                    // The rest of the URI after the prefix is taken as a fully qualified class
                    // name; for example, the prefix followed by java.lang.Math loads
                    // java.lang.Math.
                    String classPath = namespace.substring(NXSL_JAVA_NS.length(),namespace.length());

                    Class embeddedClass =  null;
                    // Without a loader, Class.forName uses the defining loader of this class.
                    if (loader == null) {
                      embeddedClass = Class.forName(classPath);
                    }
                    else {
                      embeddedClass = loader.loadClass(classPath);
                    }

                    if (qName.getLocalPart().equals("new")) {
                        Constructor cArray [] = embeddedClass.getConstructors();
                        if (cArray.length != 0) {
                            fn = doConstructors(cArray, qName, embeddedClass);
                        }
                    }
                    else {
                        Method mArray [] = embeddedClass.getMethods();
                        if (mArray.length != 0) {
                            fn = doMethods(mArray, qName, embeddedClass);
                        }
                    }

                    if (fn != null) {
                        addFunction(fn);
                        return fn;
                    } else {
                        // When no constructor or method of that name is usable, the lookup falls
                        // back to the base library.
                        return super.getFunction(qName);
                    }
                }
                else {
                  // An unprefixed unknown name is a parse-time error; a prefixed one outside the
                  // Java namespace becomes a BadFunction, so the stylesheet still parses and fails
                  // only if the call is evaluated.
                  if (qName.getPrefix() == null || qName.getPrefix().length() == 0 ) {
                    throw new com.novell.xml.xpath.XPathParserException("pe12", qName.getQName());
                  }
                  else {
                    return new BadFunction(new XPathParserException("pe12", qName.getQName()).getMessage());
                  }
                }
            }
            catch (ClassNotFoundException ex) {
              // A class that cannot be loaded is likewise put off as a BadFunction rather than
              // stopping the parse.
              return new BadFunction(new XPathParserException("pe12", qName.getQName()).getMessage());
            }
        }
    }

    /**
     * Constructors are not filtered here; one is chosen by argument count and types later, in
     * JavaConstructor.getInstance.
     */
    private com.novell.xml.xpath.Function doConstructors(Constructor [] constructors, ExpandedQName name, Class cls) {
        FunctionSignature newFs = new FunctionSignature(name , cls);
        return new JavaConstructor(newFs, constructors);
    }

    /**
     * Keeps every public method whose name equals the local part, so all overloads survive;
     * returns null when none match.
     */
    private com.novell.xml.xpath.Function doMethods(Method [] methods, ExpandedQName name, Class cls) {
        String iMethodName = name.getLocalPart();

        //figure out how many methods match this name
        ArrayList foundMethods = new ArrayList();
        for (int i = 0; i < methods.length; i ++) {
        if (iMethodName.equals(methods[i].getName()) == true) {
          foundMethods.add(methods[i]);
          }
        }

        //create a smaller Method array if at least one matches
        if (foundMethods.size() == 0) {
        return null; //no matches
        }
        Method matchingMethods [] = new Method[foundMethods.size()];
        foundMethods.toArray(matchingMethods);


        // The return type comes from the first matching method only; when overloads return
        // different types, JavaMethod still receives them all, but the signature reflects just
        // that first one.
        FunctionSignature newFs = new FunctionSignature(name , matchingMethods[0].getReturnType());

        return new JavaMethod(newFs, matchingMethods, cls);
    }

    /**
     * Null means Class.forName is used.
     */
    protected ClassLoader loader = null;
}
