package com.novell.xsl;

import com.novell.xml.dom.DOMUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Prints a node to a PrintWriter, which is System.err unless one is given.
 */
public class DefaultMessageHandler implements MessageHandler
{
	public DefaultMessageHandler()
	{
		createOutput();
	}

	public DefaultMessageHandler(PrintWriter output)
	{
		this.output = output;
	}

	public void message(Node n)
	{
		try
		{
			// n must not be null.
			short type = n.getNodeType();
			if (type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE)
			{
				Node child = n.getFirstChild();
				// A lone text child is printed as a plain string. Anything else is serialized with
				// DOMUtil.printFragment.
				if (child != null && child.getNextSibling() == null && child.getNodeType() == Node.TEXT_NODE)
				{
					// if the document node or document fragment node has only one child node,
					// which is a text node, then display only the string ...
					// otherwise, dump the document node
					output.println(child.getNodeValue());
					output.flush();
					return;
				}
			}
			DOMUtil.printFragment(output, n);
		}
		catch (IOException ee)
		{
			// An IOException is printed rather than propagated. The flush below runs either way.
			output.println(ee.getMessage());
		}
		output.flush();
	}

	private void createOutput()
	{
		output = new PrintWriter(System.err);
	}

	private PrintWriter output;
}
