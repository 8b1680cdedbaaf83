/*
 * Evaluates the XSLT key() function. The key name in args[2] is expanded against the context's
 * namespace bindings, and the matching key is fetched from the stylesheet. Each lookup value is
 * passed to Key.evaluate along with the context node and context. A node-set value yields the
 * union of lookups over the string value of each of its nodes; any other value becomes a single
 * string lookup.
 */
package com.novell.xsl.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.process.Context;
import com.novell.xsl.process.Key;

import org.w3c.dom.Node;

/**
 * Implements the key() function.
 */
public class xsltKey extends Function {
  public xsltKey () {
    super (createSignature());
  }

  public ExpressionValue invoke (Object[] args)
    throws XPathEvaluationException {

    try {
      NodeSet ns = null;
      Node n = (Node)args[0];
      Context xc = (Context)args[1];
      String kn = ((ExpressionValue)args[2]).getStringValue();

      ExpandedQName keyName = xc.getExpandedName(kn);
      Key key = xc.getStylesheet().getKey(keyName);
      // An undeclared key name is an evaluation error whose message, built from fe2, names the
      // key's qualified name.
      if (key == null) {
        throw new XPathEvaluationException (toString() + ": " +
          XSLTBuiltIns.constructMessage (
            "fe2", new String[] { keyName.getQName() }));
      }

      ExpressionValue v = (ExpressionValue)args[3];
      if (v.getValueType() == ExpressionValue.NODE_SET) {
        NodeSet valueNodes = v.getNodeSetValue();
        Node next = valueNodes.first();
        while (next != null) {
          String strValue = XPathUtil.getNodeValue(next);
          NodeSet keyset = key.evaluate (strValue, n, xc);
          // The first lookup result becomes the accumulator and later results are merged into it
          // with union, so the set returned is the one produced by the first lookup.
          if (ns == null) {
            ns = keyset;
          }
          else {
            ns.union (keyset);
          }

          next = valueNodes.next();
        }

        // An empty node-set argument performs no lookups, so an empty set is returned instead of
        // null.
        if (ns == null) {
          ns = new NodeSet();
        }
      }
      else {
        // String
        String strValue = v.getStringValue();
        ns = key.evaluate (strValue, n, xc);
      }

      return ns;
    }
    catch (ClassCastException e) {
      throw new XPathEvaluationException ("pe11");
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new XPathEvaluationException ("pe9");
    }
  }

  /**
   * Returns the String 'key'.
   */
  public String toString () {
    return "key";
  }

  private static FunctionSignature createSignature () {
    try {
      Class[] otherArgs =
        new Class[] {
          FunctionSignature.getContextArgTypes()[0],
          FunctionSignature.getContextArgTypes()[1],
          StringValue.getArgType(),
          Class.forName ("com.novell.xml.xpath.ExpressionValue") };

      return new FunctionSignature (
        new ExpandedQName ("", "key"),
        NodeSet.getArgType(),
        otherArgs);
    }
    catch (ClassNotFoundException e) {
      // A failed class lookup for ExpressionValue is raised as an Error rather than a checked
      // exception.
      throw new Error (e.getLocalizedMessage());
    }
  }
}
