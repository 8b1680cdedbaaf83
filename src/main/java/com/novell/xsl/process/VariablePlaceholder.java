/*
 * Refers to a variable by its name and passes every Expression call on to the expression bound
 * later through setVariable. Until that binding happens, evaluate gives an empty NodeSet,
 * isConstant is false, the result type is ExpressionValue, and registerForReset and dump do
 * nothing. setCurrentValue reaches the bound expression only when it is a VariableTemplate.
 */
package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xml.xpath.XPathUtil;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class VariablePlaceholder implements Expression
{
	public VariablePlaceholder(final ExpandedQName name)
	{
		this.name = name;
	}
	
	public ExpandedQName getName()
	{
		return name;
	}
	
	/**
	 * Binds the expression that later calls delegate to; before this call each method uses its
	 * unbound fallback.
	 */
	public void setVariable(final Expression variable)
	{
		this.variable = variable;
	}

	/**
	 * A value set here is silently dropped when nothing is bound yet or when the bound expression
	 * is not a VariableTemplate.
	 */
	public void setCurrentValue(ExpressionValue exValue)
	{
		if (variable != null && (variable instanceof VariableTemplate))
		{
			((VariableTemplate)variable).setCurrentValue(exValue);
		}
	}
	
	public ExpressionValue evaluate(final Node context, final ExpressionContext xctx)
	  throws XPathEvaluationException
	{
		if (variable != null)
			return variable.evaluate(context, xctx);
		else
			return new NodeSet();
	}
	
	public boolean isConstant()
	{
		if (variable != null)
			return variable.isConstant();
		else
			return false;
	}
	
	public Class getResultType()
	{
		if (variable != null)
			return variable.getResultType();
		else
		{
			// Loaded once and kept in a static field, so the cached class is shared by all
			// instances.
			if (resultType == null)
				resultType = XPathUtil.doGetClass("com.novell.xml.xpath.ExpressionValue");
			return resultType;
		}
	}
	
	public void registerForReset(final XPathResetRegistrar resetRegistrar)
	{
		if (variable != null)
			variable.registerForReset(resetRegistrar);
	}
	
	public void dump(final PrintWriter writer, final int indent)
	{
		//	might not be bound yet
		if (variable != null)
			variable.dump(writer, indent);
	}
	
	final private ExpandedQName name;
	private Expression variable = null;
	private static Class resultType = null;
}
