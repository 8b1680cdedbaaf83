/*
 * Computes a with-param value in the same three ways as VariableTemplate: the select expression,
 * an empty string, or a fragment built from the children. It then hands the value to
 * processingEnv.bindParameter under this name instead of storing it in currentValue. An XPath
 * failure is reported with code "pe2", and no parameter is bound.
 */
package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.FragmentHandler;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class WithParamTemplate extends VariableTemplate
{
	public WithParamTemplate(ExpandedQName name,
	  final Expression select, final Template[] templates,
	  final Node baseNode)
	{
		// isParam is always true here, so the inherited getResultType reports ExpressionValue.
		super(name, select, templates, true, baseNode);
	}
	
	public void instantiate(final ProcessingEnv processingEnv, final Node node,
	  final ResultHandler resultHandler)
	  throws XSLException
	{
		Trace.traceTemplate("with-param");
		
		try
		{
			// Kept local, so the inherited currentValue is left unchanged by this instantiate.
			ExpressionValue value;
			
			//	if present, evaluate the select expression, not the template
			final Expression select = getSelect();
			if (select != null)
			{
				value = processingEnv.getContext().evaluate(node, select);
				Trace.traceSelect(select, value);
			}
			else if (getTemplates().length == 0)
			{
				//	an empty template represents the empty string
				value = new StringValue();
			}
			
			//	create a DOM fragment from the template
			else
			{
				final FragmentHandler fragmentHandler =
					new FragmentHandler(processingEnv.getNodeFactory());
				instantiateTemplates(processingEnv, node, fragmentHandler);
				value = new ResultTreeFragment(fragmentHandler.getFragment());
			}
			//	bind the value as a parameter for the called template
			processingEnv.bindParameter(getName(), value);
		}
		catch (final XPathEvaluationException e)
		{
			// Nothing is bound on failure.
			processingEnv.reportError(getNamespaceContext(), "pe2",
			  e.getMessage());
		}
	}
	
	public void dump(final PrintWriter writer, final int indentCount)
	{
		Util.indent(writer, indentCount);
		writer.println("with-param:");
		// The inherited dump prints its own "param" heading under "with-param:", because isParam
		// is true.
		super.dump(writer, indentCount + 1);
	}
}
