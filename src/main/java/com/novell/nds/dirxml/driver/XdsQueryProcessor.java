package com.novell.nds.dirxml.driver;

import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.VRDExceptionListener;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.process.ResultTreeFragment;

import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  * This class provides methods for submitting XDS queries through a
  * wrapped engine query processor.  Queries and their results are traced,
  * and errors are pushed to an optional exception listener.
  */
public class XdsQueryProcessor
{
    /**
      * This constructor sets up a <CODE>VRDExceptionListener</CODE>.
      * If an error occurs processing the query, the exception is pushed
      * to the listener
      */
    public XdsQueryProcessor(
        com.novell.nds.dirxml.engine.XdsQueryProcessor processor,
        VRDExceptionListener exceptionListener)
    {
        this.processor = processor;
        this.exceptionListener = exceptionListener;
        this.trace = new Trace(null);
    }


    /**
      * Submits a query document through the wrapped processor.  The query
      * and the result are traced, and the result is checked for an error
      * status.  Any <CODE>VRDException</CODE> is passed to the exception
      * listener (if any) and then rethrown.
      *
      * @param query A document containing a <CODE>query</CODE> element.
      * @return The results document.
      */
    public Document query(Document query) throws VRDException
    {
        Document returnDoc = null;
        try
        {
            trace.trace(queryMsg, 2);
            trace.trace(query, 2);

            returnDoc = processor.query(query);

            trace.trace(resultMsg, 2);
            trace.trace(returnDoc, 2);
            Driver.checkShimError(returnDoc, false);
            return returnDoc;
        }
        catch (VRDException v)
        {
            if (exceptionListener != null)
                exceptionListener.exceptionNotify(v);
            // The listener is told first, and the caller still receives the same exception.
            throw v;
        }
    }


    /**
      * Utility method to submit queries.  Unless the first element of
      * the tree is already an <CODE>nds</CODE> element, the content is
      * wrapped in the following elements before calling <CODE>query</CODE>
      * (the <CODE>input</CODE> element is left out if the first element is
      * already an <CODE>input</CODE> element):
      * <PRE>
      *   &lt;nds ndsversion="8.x" dtdversion="2.0"&gt;
      *   &lt;input&gt;
      * </PRE>
      *
      * @param queryTree A result tree.
      * @return The result document.
      */
    public Document query(ResultTreeFragment queryTree) throws VRDException
    {
        // create a new, empty document
        Document inDoc = DocumentFactory.newDocument();
        // Cloning into inDoc makes every node owned by the new document, so the loop below can
        // move them without touching the caller's result tree.
        Node subtree = XdsUtil.cloneSubtree(inDoc, queryTree.getRoot());

        Node newNode = null;
        Node parentNode = inDoc;

        // Only the first element child decides the wrapping; text or comment nodes before it are
        // skipped over.
        for (Node node = subtree.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element)
            {
                if (!node.getNodeName().equals("nds"))
                {
                    // add nds tag
                    newNode = inDoc.createElementNS(null, "nds");
                    ((Element) newNode).setAttributeNS(null, "ndsversion", "8.x");
                    ((Element) newNode).setAttributeNS(null, "dtdversion", "2.0");
                    parentNode.appendChild(newNode);
                    parentNode = newNode;

                    // if node isn't an input tag (add input tag)
                    if (!node.getNodeName().equals("input"))
                    {
                        newNode = inDoc.createElementNS(null, "input");
                        parentNode.appendChild(newNode);
                        parentNode = newNode;
                    }
                }

                // Stop at the first element, so later siblings never add a second nds or input
                // wrapper.
                break;
            }
        }

        // copy argument
        Node tempNode;
        // appendChild moves the node out of subtree, so the loop ends once subtree is empty. With
        // no element in the fragment, the nodes go directly under the document.
        while ((tempNode = subtree.getFirstChild()) != null)
        {
            parentNode.appendChild(tempNode);
            // Namespace declarations are added after the move, so they match the node's new place
            // in inDoc.
            DOMUtil.addNamespaceDecls(tempNode);
        }

        return query(inDoc);

    } ///////////////// end of query() function /////////////////////////


    /**
      * Helper method invoked to process a read-object xds query.
      * This method produces an xds query consisting of
      * <PRE>
      *  &lt;query scope=&quot;entry&quot; class-name=&quot;{dclass}&quot;
      *        dest-dn=&quot;{destDn}&quot;&gt;
      *    &lt;association&gt;{assoc}&lt;/association&gt;
      *    &lt;read-attr attr-name=&quot;&quot;/&gt;
      *  &lt;/query&gt;
      * </PRE>
      *
      * The class-name, dest-dn and association parts are only added when
      * the matching argument is neither null nor empty.
      * <p>
      *
      * If attrNames is null or empty, a single read-attr element without an
      * attr-name is written to the query.  If attrNames is "*", no read-attr
      * element is written.  Otherwise a read-attr element is created for each
      * name in the comma-separated list.
      *
      * @param assoc Application-specific association.
      * @param destDn Destination DN of the object.
      * @param dclass Object class.
      * @param attrNames Comma separated list of attributes to read.
      * @return The first instance element of the result, or null if the
      *  query returned no document.
      * @throws VRDException if the wrapped query failed.
      */
    public Element readObject(String assoc, String destDn, String dclass,
       String attrNames) throws VRDException {
       Element queryElem = NdsDtd.createDoc("input");
       Document inDoc = queryElem.getOwnerDocument();

       Element query = inDoc.createElementNS(null, "query");
       queryElem.appendChild(query);
       query.setAttributeNS(null, "scope", "entry");

       if (dclass != null && dclass.length() != 0) {
          query.setAttributeNS(null, "class-name", dclass);
       }
       if (destDn != null && destDn.length() != 0) {
          query.setAttributeNS(null, "dest-dn", destDn);
       }
       if (assoc != null && assoc.length() != 0) {
          Element association = inDoc.createElementNS(null, "association");
          query.appendChild(association);
          XdsUtil.setNodeText(association, assoc);
       }
       if (attrNames != null && attrNames.length() != 0) {
          // "*" writes no read-attr at all. Null or empty takes the else branch and writes one
          // unnamed read-attr instead, so the two inputs produce different queries.
          if (!attrNames.equals("*")) {
             StringTokenizer attrs = new StringTokenizer(attrNames, ",");
             while (attrs.hasMoreTokens()) {
                Element attr = inDoc.createElementNS(null, "read-attr");
                query.appendChild(attr);
                // StringTokenizer drops empty tokens and each name is trimmed. For example,
                // "cn,,sn" gives two read-attr elements, and " cn , sn" gives "cn" and "sn". A
                // token of only spaces still yields an empty attr-name.
                attr.setAttributeNS(null, "attr-name", attrs.nextToken().trim());
             }
          }
       } else {
          Element attr = inDoc.createElementNS(null, "read-attr");
          query.appendChild(attr);
       }

       Document returnDoc = query(inDoc);
       if (returnDoc == null) {
          return null;
       }

       // Only the first instance is returned; any further matches in the result are ignored.
       return XdsUtil.getFirstElementByTagNameNS(returnDoc, null, "instance");
    } ///////////////// end of readObject() function //////////////////////////


    /**
      * Helper method invoked to process a search xds query.
      * This method produces an xds query consisting of
      * <PRE>
      *  &lt;query scope=&quot;{scope}&quot; class-name=&quot;{dclass}&quot;
      *        dest-dn=&quot;{destDn}&quot;&gt;
      *    &lt;association&gt;{assoc}&lt;/association&gt;
      *    &lt;search-class class-name=&quot;{dclass}&quot;/&gt;
      *    &lt;search-attr attr-name=&quot;{searchAttrName}&quot;&gt;
      *      &lt;value&gt;{searchValue}&lt;/value&gt;
      *    &lt;/search-attr&gt;
      *    &lt;read-attr attr-name=&quot;&quot;/&gt;
      *  &lt;/query&gt;
      * </PRE>
      *
      * The class-name, dest-dn, association, search-class and search-attr
      * parts are only added when the matching argument is neither null nor
      * empty.
      * <p>
      *
      * If attrNames is null or empty, a single read-attr element without an
      * attr-name is written to the query.  If attrNames is "*", no read-attr
      * element is written.  Otherwise a read-attr element is created for each
      * name in the comma-separated list.
      *
      * @param scope The search scope.
      * @param assoc The Object's association in the connected system.
      * @param destDn The destination DN of the query.
      * @param dclass The class of the object being searched for.
      * @param searchAttrName The name of the object's attribute that
      * should be searched for.
      * @param searchValue The  value of the
      * <CODE>searchAttrName</CODE> attribute.
      * @param attrNames Comma separated list of attributes to read.
      * @return Matching <CODE>NodeSet</CODE>.
      * @throws VRDException if the wrapped query failed.
      */
    public NodeSet search(String scope, String assoc, String destDn,
        String dclass, String searchAttrName,
        String searchValue, String attrNames ) throws VRDException {

       Element queryElem = NdsDtd.createDoc("input");
       Document inDoc = queryElem.getOwnerDocument();

       Element query = inDoc.createElementNS(null, "query");
       queryElem.appendChild(query);

       // scope is written without a check, unlike the other arguments, so the caller must supply
       // it.
       query.setAttributeNS(null, "scope", scope);

       if (dclass != null && dclass.length() != 0) {
          query.setAttributeNS(null, "class-name", dclass);
       }
       if (destDn != null && destDn.length() != 0) {
          query.setAttributeNS(null, "dest-dn", destDn);
       }
       if (assoc != null && assoc.length() != 0) {
          Element association = inDoc.createElementNS(null, "association");
          query.appendChild(association);
          XdsUtil.setNodeText(association, assoc);
       }

       // A non-empty dclass is used twice, as the query's class-name and as a search-class
       // element.
       if (dclass != null && dclass.length() != 0) {
          Element searchClass = inDoc.createElementNS(null, "search-class");
          query.appendChild(searchClass);
          searchClass.setAttributeNS(null, "class-name", dclass);
       }
       if (searchAttrName != null && searchAttrName.length() != 0) {
          Element searchAttr = inDoc.createElementNS(null, "search-attr");
          query.appendChild(searchAttr);
          searchAttr.setAttributeNS(null, "attr-name", searchAttrName);

          Element value =  inDoc.createElementNS(null, "value");
          searchAttr.appendChild(value);
          // The value element is added even when searchValue is null, which leaves it empty under
          // search-attr.
          if (searchValue != null) {
             XdsUtil.setNodeText(value, searchValue);
          }
       }

       if (attrNames != null && attrNames.length() != 0) {
          if (!attrNames.equals("*")) {
             StringTokenizer attrs = new StringTokenizer(attrNames, ",");
             while (attrs.hasMoreTokens()) {
                Element attr = inDoc.createElementNS(null, "read-attr");
                query.appendChild(attr);
                attr.setAttributeNS(null, "attr-name", attrs.nextToken().trim());
             }
          }
       } else {
          Element attr = inDoc.createElementNS(null, "read-attr");
          query.appendChild(attr);
       }

       NodeSet result = new NodeSet();       
       // A null result document gives an empty NodeSet, never null.
       Document resDoc = query(inDoc);
       if (resDoc != null) {
          NodeList  list = XdsUtil.getElementsByTagNameNS(resDoc, null, "instance");

          Node node;
          // The loop runs until item returns null instead of using getLength, so it stops at the
          // first gap.
          for (int cnt = 0; (node = list.item(cnt)) != null; cnt++) {
            result.add(node);
          }
       }

       return result;
    } ///////////////// end of search() function //////////////////////////


    /**
      * This method does Named Password Lookups.
      * @param name The name of the password to look up.
      * @return The value of the first password element of the result, or an
      *         empty string if there is none.
      * @throws VRDException if the wrapped query failed.
      */
    public String getNamedPassword(String name) throws VRDException {
        String password = null;

        Element queryElem = NdsDtd.createDoc("input");
        Document inDoc = queryElem.getOwnerDocument();
        Element query = inDoc.createElementNS(null, "get-named-password");
        queryElem.appendChild(query);
        // The name is the only content of get-named-password, added as a text node.
        query.appendChild(inDoc.createTextNode(name));

        Document resDoc = query(inDoc);
        if(resDoc != null) {
           NodeList  list = XdsUtil.getElementsByTagNameNS(resDoc, null, "password");
           // Only the first password element is read.
           Element nd = (Element)list.item(0);
           if(nd != null) {
              password = XPathUtil.getNodeValue(nd);
           }
        }

        // Callers get an empty string, never null, when no password is found.
        if(password == null) {
          password = new String();
        }

        return password;
    }


    /**
      * The XDS processor interface to query other systems.
      * @see #query(Document)
      */
    private com.novell.nds.dirxml.engine.XdsQueryProcessor processor = null;

    private Trace trace = null;
    private VRDExceptionListener exceptionListener =null;

    private static String queryMsg = null;
    private static String resultMsg = null;

    private static final String MSG_QUERY = "xqp_query";
    private static final String MSG_RESULT = "xqp_result";
    static {
        LocalizedMessageSource ms = new LocalizedMessageSource(
            "com.novell.nds.dirxml.driver.XdsQueryProcessor");

        queryMsg = ms.getMessageString(MSG_QUERY);
        resultMsg = ms.getMessageString(MSG_RESULT);
    }
}
