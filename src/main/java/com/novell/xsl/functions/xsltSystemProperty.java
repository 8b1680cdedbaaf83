/*
 * Answers system-property() by expanding the requested QName and choosing a source by its
 * namespace. No namespace reads a Java system property by local name. The XSLT namespace reads a
 * fixed table of version and vendor values, and the NXSL namespace reads this processor's version
 * and build numbers. Both tables are static, built once on first use under the gate lock and
 * shared by every instance; an unknown name or namespace yields an empty string.
 */
package com.novell.xsl.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.Version;

import java.util.HashMap;
import java.util.Map;

/** Implements the system-property() function as defined by the XSLT spec.
 */
public class xsltSystemProperty extends Function {
  public xsltSystemProperty () {
    super (createSignature());
  }

  public ExpressionValue invoke (Object[] args)
    throws XPathEvaluationException {

    try {
      ExpressionValue p = null;
      ExpressionContext c = (ExpressionContext)args[1];
      String qname = ((ExpressionValue)args[2]).getStringValue();
      ExpandedQName name = c.getExpandedName(qname);
      NamespaceName ns = name.getNamespaceName();
      if (ns.isEmpty()) {
        // For example, system-property('java.version') returns the JVM's java.version property as
        // a string.
        String sp = System.getProperty (name.getLocalPart());
        if (sp != null) {
          p = new StringValue (sp);
        }
      }
      else if (ns.equals (Stylesheet.NAMESPACE)) {
        // init runs before every table read because the maps stay null until the first namespaced
        // lookup.
        init();
        p = (ExpressionValue)xsltMap.get (name.getLocalPart());
      }
      else if (ns.equals (Stylesheet.NXSL_NAMESPACE)) {
        init();
        p = (ExpressionValue)nxslMap.get (name.getLocalPart());
      }

      if (p == null) {
        p = new StringValue();
      }

      return p;
    }
    catch (ClassCastException e) {
      throw new XPathEvaluationException ("pe11");
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new XPathEvaluationException ("pe9");
    }
  }

  public String toString() {
    return "system-property";
  }

  /**
   * Each map is built only while still null, so calls after the first do nothing; the null checks
   * run inside the gate lock, so two first callers cannot both build a map.
   */
  private static void init() {
    synchronized (gate) {
      if (xsltMap == null) {
        xsltMap = new HashMap();
        xsltMap.put ("version", new NumberValue (
          NumberValue.convertToNumber ("1.0")));
        xsltMap.put ("vendor", new StringValue ("Example Vendor"));
        xsltMap.put ("vendor-url", new StringValue ("http://www.vendor.example"));
      }

      if (nxslMap == null) {
        nxslMap = new HashMap();
        // The NXSL version joins the major and minor numbers with a dot and parses the result, so
        // MAJOR 2 and MINOR 5 give the number 2.5.
        nxslMap.put ("version", new NumberValue (
          NumberValue.convertToNumber (
            (new StringBuffer()).
            append (Integer.toString (Version.MAJOR)).
            append (".").
            append (Integer.toString (Version.MINOR)).
            toString())));
        nxslMap.put ("build", new NumberValue (
          NumberValue.convertToNumber (
            Integer.toString (Version.BUILD))));
      }
    }
  }

  private static FunctionSignature createSignature () {
    try {
      Class[] otherArgs =
        new Class[] {
          FunctionSignature.getContextArgTypes()[0],
          FunctionSignature.getContextArgTypes()[1],
          StringValue.getArgType() };
      return new FunctionSignature (
        new ExpandedQName ("", "system-property"),
        Class.forName ("com.novell.xml.xpath.ExpressionValue"),
        otherArgs);
    }
    catch (ClassNotFoundException e) {
      throw new Error (e.getLocalizedMessage());
    }
  }

  private static Map xsltMap = null;
  private static Map nxslMap = null;
  private static Object gate = new Object();
}
