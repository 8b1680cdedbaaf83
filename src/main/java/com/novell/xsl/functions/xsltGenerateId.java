/*
 * Computes XPath generate-id() by joining "id" with the hexadecimal hash codes of the node's owner
 * document and of the node itself, so the result comes from object identity hashes, not node
 * content. The signature declares two context arguments and one node-set argument. invoke uses the
 * context node when fewer than three arguments arrive, otherwise the first node of the node-set,
 * and returns an empty string when that node is null.
 */
package com.novell.xsl.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

import org.w3c.dom.Node;

/** Implements the generate-id() function for XPath expressions.
 * See the XSL Transformations specifications for a more detailed description.
 */
public class xsltGenerateId extends Function {
  public xsltGenerateId () {
    super (createSignature());
  }

  public ExpressionValue invoke (Object[] args)
    throws XPathEvaluationException {

    try {
      Node n;
      // With only the context arguments present, args[0] is the context node; a third argument
      // means an explicit node-set was passed.
      if (args.length < 3) {
        n = (Node)args[0];
      }
      else {
        NodeSet ns = (NodeSet)args[2];
        n = ns.first();
      }

      if (n != null) {
        StringBuffer ubuffer = new StringBuffer(32);
        ubuffer.append("id");  // String ids must begin with a letter.
        Node doc = n.getOwnerDocument();
        // A Document has no owner document, so the node is taken as its own document; for example,
        // document hash 0x1f and node hash 0x2a give "id1f2a".
        if (doc == null) {
          doc = n;
        }

        // Use the hashcodes of the document and node objects.

        ubuffer.append(Integer.toHexString(doc.hashCode()));
        ubuffer.append(Integer.toHexString(n.hashCode()));
        return new StringValue(ubuffer.toString());
      }
      else {
        return new StringValue();
      }
    }
    catch (ClassCastException e) {
      // Wrong argument types and too few arguments both become XPath evaluation errors, with
      // message keys pe11 and pe9.
      throw new XPathEvaluationException ("pe11");
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new XPathEvaluationException ("pe9");
    }
  }

  /**  Returns the String 'generate-id'. */
  public String toString () {
    return "generate-id";
  }

  private static FunctionSignature createSignature () {
    Class[] contextArgs = new Class[2];
    contextArgs[0] = FunctionSignature.getContextArgTypes()[0];
    contextArgs[1] = FunctionSignature.getContextArgTypes()[1];

    Class[] otherArgs = new Class[1];
    otherArgs[0] = NodeSet.getArgType();

    return new FunctionSignature(
      new ExpandedQName("", "generate-id"),
      StringValue.getArgType(),
      contextArgs,
      otherArgs);
  }
}
