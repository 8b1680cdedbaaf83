/*
 * Holds one xsl:when branch: isTrue evaluates the test expression against a node as a boolean, and
 * instantiate writes the child templates to the given handler. instantiate does not check the test
 * itself; the test is evaluated only through isTrue.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class WhenTemplate extends TemplateCollection
{
	public WhenTemplate(final Expression test, final Template[] templates,
	  final Node baseNode)
	{
		super(templates, baseNode);
		this.test = test;
	}
	
	public Expression getTest()
	{
		return test;
	}
	
	public boolean isTrue(final Node node, final ProcessingEnv processingEnv)
	  throws XSLException
	{
		try
		{
			return processingEnv.getContext().evaluate(node, test).
			  getBooleanValue();
		}
		catch (final XPathEvaluationException e)
		{
			processingEnv.reportError(getNamespaceContext(), "pe2",
			  e.getMessage());
			// An evaluation error is reported with code "pe2", and the branch then counts as false
			// instead of throwing.
			return false;
		}
	}
	
	public void instantiate(final ProcessingEnv processingEnv, final Node node,
	  final ResultHandler resultHandler)
	  throws XSLException
	{
		Trace.traceTemplate("when");
		instantiateTemplates(processingEnv, node, resultHandler);
	}
	
	public void dump(final PrintWriter writer, final int indentCount)
	{
		Util.indent(writer, indentCount);
		writer.println("when");
		// The test and the children are both dumped one level deeper than the "when" heading.
		test.dump(writer, indentCount + 1);
		super.dump(writer, indentCount + 1);
	}
	
	final private Expression test;
}
