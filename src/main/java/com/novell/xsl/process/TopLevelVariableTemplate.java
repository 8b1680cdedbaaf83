/*
 * Wraps a global variable or parameter and computes its value lazily, on first XPath reference.
 * evaluate either evaluates the expression set by replace or instantiates the variable in a new
 * ProcessingEnv built from the env given to setLazyEnv. The result is cached as the current value
 * until setLazyEnv or resetCache clears it. A nesting counter turns a variable that reaches itself
 * during its own instantiation into an error with an empty-string value.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathResetCache;
import com.novell.xml.xpath.XPathResetRegistrar;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.ResultHandler;

import org.w3c.dom.Node;

public class TopLevelVariableTemplate
	extends VariableTemplate
	implements XPathResetCache {

	private final int importance;
	private final int number;
	/**
	 * Counts the instantiate calls currently active for this variable; a value above 1 means the
	 * variable was re-entered.
	 */
	private int evalLevel = 0;
	private ProcessingEnv lazyEnv;
	private Expression replacement = null;

	public TopLevelVariableTemplate(
		VariableTemplate v,
		int importance,
		int number,
		Node nsContext) {
		super(v.getName(), v.getSelect(), v.getTemplates(), v.isParam(), nsContext);
		this.importance = importance;
		this.number = number;
	}

	public void setLazyEnv(ProcessingEnv lazyEnv) {
		this.lazyEnv = lazyEnv;
		// Clearing the value forces the next evaluate to recompute it in the new environment.
		setCurrentValue(null);
	}

	public void replace(Expression replacement) {
		this.replacement = replacement;
	}

	public int getImportance() {
		return importance;
	}

	public int getNumber() {
		return number;
	}

	public void instantiate(
		ProcessingEnv env,
		Node context,
		ResultHandler handler)
		throws XSLException {
		Trace.traceTemplate("top-level variable");
		try {
			// When evaluating a variable, make sure we have never been
			// here before.  If we detect a cycle, return the empty string
			++evalLevel;
			// If instantiating this variable reaches instantiate again before finishing, the
			// nested call sees evalLevel 2. It gets an empty string instead of recursing further.
			if (evalLevel > 1) {
				setCurrentValue(new StringValue());
				env.reportError(
					getNamespaceContext(),
					"pe13",
					getName().getQName());
			} else {
				super.instantiate(env, context, handler);
			}
		} finally {
			// The decrement sits in finally so an exception cannot leave the counter raised and
			// block later evaluation.
			--evalLevel;
		}
	}

	public ExpressionValue evaluate(
		Node context,
		ExpressionContext envContext)
		throws XPathEvaluationException {

		if (getCurrentValue() == null) {
			if (replacement == null) {
				try {
					// setLazyEnv must have been called first, because the new env is built from
					// lazyEnv. The context is that env's first context node, and output goes to
					// its top-level result handler.
					ProcessingEnv env = new ProcessingEnv(lazyEnv);
					instantiate(env, env.getContext().first(), env.getTopLevelResultHandler());
				} catch (XSLException e) {
					// The error is rethrown as an XPath error because evaluate may only throw
					// XPathEvaluationException.
					throw new XPathEvaluationException(e.getMessage());
				}
			} else {
				// A replacement expression is evaluated in the caller's context and environment,
				// not in the lazy env.
				setCurrentValue(replacement.evaluate(context, envContext));
			}
		}
		return getCurrentValue();
	}

	public void registerForReset(XPathResetRegistrar reg) {
		super.registerForReset(reg);
		// Registering lets the XPath layer clear the cached value through resetCache.
		reg.registerResetCache(this);
	}

	public void resetCache() {
		setCurrentValue(null);
	}
}
