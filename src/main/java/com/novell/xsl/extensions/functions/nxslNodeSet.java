package com.novell.xsl.extensions.functions;

import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.DocumentFragmentImpl;
import com.novell.xml.util.ExpandedQName;
import com.novell.xml.util.NamespaceName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.process.ResultTreeFragment;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <code>nxslNodeSet</code> implements the 'node-set(object)'
 * extension function.  It returns the node-set of whatever object is
 * passed in parameter <i>object</i>.  A node-set is returned as is, a
 * result tree fragment yields its root, and any other value yields a
 * text node holding its string value.
 *
 * @exclude
 */
public class nxslNodeSet extends Function
{
    /**
     * Create a node-set() function based on the NXSL namespace.
     */
    public nxslNodeSet()
    {
	super(createSignature(Stylesheet.NXSL_NAMESPACE));
    }

    /**
     * Create a node-set() function based on the specified namespace.
     */
    protected nxslNodeSet(NamespaceName nsName)
    {
	// Lets subclasses register the same function under another namespace, as the EXSLT variant
	// does.
	super(createSignature(nsName));
    }

    public ExpressionValue invoke(Object[] args)
        throws XPathEvaluationException
    {
     try
     {
          ExpressionValue value = (ExpressionValue)args[0];
		  NodeSet nodeSet;

		  // Result tree fragments are tested first so they are converted and not passed through as
		  // node-sets.
		  if (value instanceof ResultTreeFragment)
		  {
			nodeSet = new NodeSet();
			ResultTreeFragment rtf = (ResultTreeFragment)value;
			Node root = rtf.getRoot();
			if (root instanceof DocumentFragmentImpl)
			{
			    DocumentFragmentImpl docFrag = (DocumentFragmentImpl)root;
			    // Refreshes document order in the fragment before it is exposed as a node-set, so
			    // ordered steps over it work.
			    docFrag.updateDocumentOrder();
			}
			// The node-set holds only the fragment root; its children are reached through it.
			nodeSet.add(root);
		  }
		  else if (value instanceof NodeSet)
		  {
			// An existing node-set is returned as the same object, not a copy.
			nodeSet = (NodeSet)value;
		  }
		  else
		  {
			// Each call builds a new document, so two calls with the same string give two separate
			// text nodes.
			Document xmlDoc = DocumentFactory.newDocument();
			Text textNode = xmlDoc.createTextNode(value.getStringValue());
			nodeSet = new NodeSet();
			nodeSet.add(textNode);
		  }

		  return nodeSet;
      }
     catch (ClassCastException e) {
         throw new XPathEvaluationException("pe11");
      }
     catch (ArrayIndexOutOfBoundsException e) {
         throw new XPathEvaluationException("pe9");
      }
    }

    public String toString()
    {
        return "node-set";
    }

    /**
     * Create the function signature.
     */
    protected static FunctionSignature createSignature(NamespaceName nsName)
    {
	try
	{
	    Class[] requiredArgTypes = new Class[] { Class.forName("com.novell.xml.xpath.ExpressionValue") };
	    return new FunctionSignature(
		new ExpandedQName(nsName, "node-set"),
		NodeSet.getArgType(), requiredArgTypes);
	}
	catch (ClassNotFoundException e)
	{
	    throw new Error(e.getLocalizedMessage());
	}
    }
}
