/*
 * Holds an xsl variable or param whose value instantiate computes and keeps in currentValue;
 * evaluate then returns that value. A param first takes a value passed in through
 * processingEnv.getParameter. Otherwise the value comes from the select expression, an empty
 * string when there are no child templates, or a result tree fragment built from the children.
 * Only a non-param is then registered with processingEnv.setVariable. An XPath failure is reported
 * with code "pe2", and the variable is not registered.
 */
package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.FragmentHandler;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class VariableTemplate extends TemplateCollection
  implements Expression
{
	public VariableTemplate(final ExpandedQName name,
	  final Expression select, final Template[] templates,
	  final Node baseNode)
	{
		this(name, select, templates, false, baseNode);
	}
	
	/**
	 * isParam switches instantiate to look up a passed value first, and makes getResultType report
	 * the general ExpressionValue class.
	 */
	public VariableTemplate(final ExpandedQName name,
	  final Expression select, final Template[] templates,
	  final boolean isParam, final Node baseNode)
	{
		super(templates, baseNode);
		this.name = name;
		this.select = select;
		this.isParam = isParam;
	}
	
	public ExpandedQName getName()
	{
		return name;
	}
	
	public Expression getSelect()
	{
		return select;
	}
	
	public boolean isParam()
	{
		return isParam;
	}
	
	public ExpressionValue getCurrentValue()
	{
		return currentValue;
	}

	/**
	 * Replaces the value that evaluate returns, with no call to instantiate.
	 */
	public void setCurrentValue(ExpressionValue exValue)
	{
		currentValue = exValue;
	}
	
	public void instantiate(final ProcessingEnv processingEnv, final Node node,
	  final ResultHandler resultHandler)
	  throws XSLException
	{
		Trace.traceTemplate(isParam() ? "param" : "variable");
		
		try
		{
			//	parameters will override default values from the calling spec
			if (isParam)
			{
				// A passed value returns at once, so a param is never given to setVariable; null
				// means nothing was passed, and the default is computed below.
				currentValue = processingEnv.getParameter(name);
				if (currentValue != null)
					return;
			}
			
			//	if present, evaluate the select expression, not the template
			if (select != null)
			{
				currentValue = processingEnv.getContext().evaluate(node, select);
				Trace.traceSelect(select, currentValue);
			}
			else if (getTemplates().length == 0)
			{
				//	an empty template represents the empty string
				currentValue = new StringValue();
			}
			
			//	create a DOM fragment from the template
			else
			{
				// The children are written into a fresh fragment, not the caller's resultHandler,
				// so their output becomes the variable's value instead of going to the result.
				final FragmentHandler fragmentHandler =
					new FragmentHandler(processingEnv.getNodeFactory());
				instantiateTemplates(processingEnv, node, fragmentHandler);
				currentValue = new ResultTreeFragment(fragmentHandler.getFragment());
			}
			
			//	if this is not a parameter, its value will now be bound
			if (!isParam)
				processingEnv.setVariable(this);
		}
		catch (final XPathEvaluationException e)
		{
			// On failure, currentValue keeps whatever it last held (null for a param with no
			// passed value) and setVariable is not called.
			processingEnv.reportError(getNamespaceContext(), "pe2",
			  e.getMessage());
		}
	}
	
	public void dump(final PrintWriter writer, final int indentCount)
	{
		Util.indent(writer, indentCount);
		writer.println(isParam() ? "param" : "variable");
		Util.indent(writer, indentCount + 1);
		writer.println("name: " + name);
		if (select != null)
			writer.println("select: " + select.toString());
		super.dump(writer, indentCount);
	}
	
	/*
		An Expression implementation follows
	*/
	
	public ExpressionValue evaluate(final Node context, final ExpressionContext xctx)
	  throws XPathEvaluationException
	{
		//	the value bound by the last instantiation
		return currentValue;
	}
	
	/**
	 * Not constant, because each instantiation may store a different currentValue.
	 */
	public boolean isConstant()
	{
		return false;
	}
	
	/**
	 * A param's value may come from the caller at run time, so only the general class can be
	 * promised; the other cases follow the three branches of instantiate.
	 */
	public Class getResultType()
	{
		// params have ExpressionValues until substituted
		if (isParam)
		{
			if (returnType == null)
				returnType = XPathUtil.doGetClass("com.novell.xml.xpath.ExpressionValue");
			return returnType;
		}
		
		if (select != null)
			return select.getResultType();
		else
		{
			if (getTemplates().length == 0)
				return StringValue.getArgType();
			else
				return ResultTreeFragment.getArgType();
		}
	}
	
	public void registerForReset(final XPathResetRegistrar resetRegistrar)
	{
		// The counter lets only the outermost call forward; a re-entrant call on this object
		// during select.registerForReset sees level 2 and does nothing, which stops endless
		// recursion.
		++level;
		if (level == 1)
		{
			if (select != null)
				select.registerForReset(resetRegistrar);
		}
		--level;
	}
	
	private ExpandedQName name;
	private Expression select;
	private boolean isParam = false;
	protected ExpressionValue currentValue = null;
	
	private int level = 0;
	
	/**
	 * Cached once and shared by every instance.
	 */
	private static Class returnType = null;
}
