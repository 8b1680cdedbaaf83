/*
 * Implements unparsed-entity-uri() by searching the DTD entities of the document holding the
 * context node for one whose name equals the string argument. It returns that entity's system
 * identifier resolved to an absolute URI. Resolution uses the entity's own base URI when the
 * entity is a NodeImpl, otherwise the base URI the transformation context records for the context
 * node. No doctype, no matching entity, or a match without a system identifier gives an empty
 * string.
 */
package com.novell.xsl.functions;

import com.novell.util.URIResolver;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.process.Context;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**  Implements the unparsed-entity-uri() function as defined by the XSLT spec.
 */
public class xsltUnparsedEntityURI extends Function {
  public xsltUnparsedEntityURI () {
    super (createSignature());
  }

  public ExpressionValue invoke (Object[] args)
    throws XPathEvaluationException {

    try {
      Node n = (Node)args[0];
      Context xc = (Context)args[1];
      String eName = ((ExpressionValue)args[2]).getStringValue();

      Document doc = n.getOwnerDocument();
      // Under DOM, a Document node has no owner document, so the node is used as the document; any
      // other node with no owner fails the cast and is reported as pe11.
      if (doc == null) {
        doc = (Document)n;
      }
      DocumentType dt = doc.getDoctype();
      if (dt != null) {
        NamedNodeMap entities = dt.getEntities();
        int len = entities.getLength();
        for (int i = 0; i < len; i++) {
          Node entityNode = entities.item (i);
          if (entityNode instanceof Entity) {
            Entity e = (Entity)entityNode;
            String name = e.getNodeName();

            // Name is the qualified name as given by the ENTITY
            // declaration in the DTD.

            if (eName != null && eName.equals (name)) {
              String sysId = e.getSystemId();
              if (sysId != null) {
                String resolved;

                // Resolve against the entity's base URI if available,
                // otherwise against the base URI of the context node.

                if (e instanceof NodeImpl) {
                  NodeImpl ni = (NodeImpl)e;
                  resolved =
                    URIResolver.resolveURI (sysId, ni.getBaseURI());
                }
                else {
                  URL baseURL = xc.getBaseURI (n);
                  resolved = URIResolver.resolveURI (sysId,
                    baseURL != null ? baseURL.toString() : null);
                }

                return new StringValue (resolved);
              }

              // Only the first entity with the requested name counts; if it has no system
              // identifier the search stops rather than checking later entries.
              break;
            }
          }
        }
      }

      return new StringValue();
    }
    catch (ClassCastException e) {
      throw new XPathEvaluationException ("pe11");
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new XPathEvaluationException ("pe9");
    }
    catch (IllegalArgumentException e) {
      // Any IllegalArgumentException thrown during the lookup becomes an evaluation error whose
      // message is prefixed with the function name.
      throw new XPathEvaluationException (
        toString() + ": " + e.getMessage());
    }
  }

  public String toString() {
    return "unparsed-entity-uri";
  }

  private static FunctionSignature createSignature () {
    Class[] otherArgs =
      new Class[] {
        FunctionSignature.getContextArgTypes()[0],
        FunctionSignature.getContextArgTypes()[1],
        StringValue.getArgType() };
    return new FunctionSignature (
      new ExpandedQName ("", "unparsed-entity-uri"),
      StringValue.getArgType(),
      otherArgs);
  }
}
