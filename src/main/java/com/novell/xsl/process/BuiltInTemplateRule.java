package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.result.ResultHandler;

import org.w3c.dom.Node;

/**
	Implement the XSLT built-in template rules
*/
public class BuiltInTemplateRule extends TemplateRule {


	public BuiltInTemplateRule (Pattern pattern, int importance,
								Priority priority, int position, Node nsContext) {
		// ANY_MODE lets the built-in rule match in every mode.
		super (pattern, null, null, null, Mode.ANY_MODE, importance, priority, position, nsContext);
		// One apply-templates instance is built per rule and reused on every call. Clones share
		// it.
		applyTemplates = new ApplyTemplatesTemplate (Mode.DEFAULT_MODE, nsContext);
	}
	protected BuiltInTemplateRule (BuiltInTemplateRule rule, Pattern pattern) {
		super (rule, pattern);
		applyTemplates = rule.applyTemplates;
	}

	/**
		@param pattern the pattern of the new rule
		@return a copy of this rule that uses the given pattern
	*/
	public Rule cloneForUnion (Pattern pattern) {
		return new BuiltInTemplateRule (this, pattern);
	}

	public void instantiate (ProcessingEnv env, Node node, Mode mode,
							ResultHandler resultHandler)
							throws XSLException {

		//
		//	avoid creating new instance of applyTemplates
		//	and pattern
		//
		env.getContext ().pushState ();
		try {
			env.getContext ().setNamespaceContext (
						applyTemplates.getNamespaceContext ());
			Mode saveMode = applyTemplates.getMode ();
			// The caller's mode is used so that processing of children stays in the same mode. The
			// saved mode is put back afterwards.
			applyTemplates.setMode (mode);
			applyTemplates.instantiate (env, node, resultHandler);
			applyTemplates.setMode (saveMode);
		}
		finally {
			env.getContext ().popState ();
		}
	}
	private ApplyTemplatesTemplate applyTemplates;
}
