package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The template rules of a stylesheet. Rules with a match pattern are kept in precedence order:
 * higher import precedence first, then higher priority, then the later declaration, so the first
 * matching rule is the one to use. Rules with a name are also kept by name.
 */
public class RuleCollection {
	public RuleCollection() {
	}

	/**
	 * Adds a rule. A rule with a pattern becomes a candidate for matching; a rule with a name can
	 * be found by getNamedRule, where the one of highest import precedence is kept (of equal
	 * precedence, the last added).
	 */
	public void add(Rule rule) {
		// Before adding, a sorted collection is turned back into a list. Otherwise ruleList would
		// be null here, and the sorted array would miss the new rule.
		if (rule.getPattern() != null) {
			unoptimize();
			ruleList.add(rule);
		}
		if (rule.getName() != null) {
			Rule old = (Rule) namedRules.get(rule.getName());
			// Using <= means that, of equal importance, the rule added later replaces the earlier
			// one.
			if (old == null || old.getImportance() <= rule.getImportance())
				namedRules.put(rule.getName(), rule);
		}
	}

	/**
	 * @return the named rule of highest import precedence, or null if there is none
	 */
	public Rule getNamedRule(ExpandedQName name) {
		return (Rule) namedRules.get(name);
	}

	/**
	 * Finds the best rule of the given mode (or of any mode) whose pattern matches the node.
	 *
	 * @return the rule, or null if none matches
	 */
	public Rule findMatchingRule(Node node, ProcessingEnv env, Mode mode)
			throws XSLException {
		// With Integer.MAX_VALUE as the limit, only a rule whose importance equals
		// Integer.MAX_VALUE is excluded.
		return findRule(node, env, mode, Integer.MAX_VALUE);
	}

	/**
	 * Finds the best rule for the node among the rules of lower import precedence than the
	 * current rule, in the current rule's mode (xsl:apply-imports).
	 *
	 * @return the rule, or null if none matches
	 */
	public Rule findMatchingImportedRule(Node node, ProcessingEnv env, Rule current)
			throws XSLException {
		// Only rules of strictly lower importance are tested, so the current rule and its equals
		// are skipped.
		return findRule(node, env, current.getMode(), current.getImportance());
	}

	/**
	 * Tests the rules in precedence order and returns the first that matches. Only rules of an
	 * import precedence below the given limit are tested.
	 */
	private Rule findRule(Node node, ProcessingEnv env, Mode mode, int importanceLimit)
			throws XSLException {
		Rule[] rules = getRules();
		Context context = env.getContext();
		for (int i = 0; i < rules.length; i++) {
			Rule rule = rules[i];
			if (rule.getImportance() >= importanceLimit)
				continue;
			// Modes are compared by identity: a rule's mode must be the same Mode object as the
			// one asked for.
			if (rule.getMode() != mode && rule.getMode() != Mode.ANY_MODE)
				continue;
			// Built-in rules are the only ones of any mode; their trace line is written only
			// when one of them is chosen.
			boolean builtIn = (rule.getMode() == Mode.ANY_MODE);
			if (!builtIn)
				Trace.traceRuleBegin(rule);

			boolean matched = false;
			// The rule's namespace context applies only while its pattern is tested. The finally
			// block restores the context even when evaluation fails.
			context.pushState();
			try {
				context.setNamespaceContext(rule.getNamespaceContext());
				matched = rule.getPattern().match(node, context);
			} catch (XPathEvaluationException e) {
				// The error is reported and the rule treated as not matching.
				env.reportError(rule.getNamespaceContext(),
								ProcessException.EXPRESSION_ERROR, e.getMessage());
			} finally {
				context.popState();
			}

			if (builtIn) {
				if (matched) {
					Trace.traceRuleBuiltIn(rule);
					return rule;
				}
			} else if (matched) {
				Trace.traceMatch(" match");
				Trace.traceRuleEnd(rule);
				return rule;
			} else {
				Trace.traceMatch(" no match");
				Trace.traceRuleEnd(null);
			}
		}
		// This trace line marks that no rule, built-in or other, matched.
		Trace.traceRuleBuiltIn(null);
		return null;
	}

	/**
	 * Sorts the rules into precedence order. Adding a rule later undoes this; the next lookup
	 * sorts again.
	 */
	public void optimize() {
		if (ruleArray == null) {
			Collections.sort(ruleList, PRECEDENCE_ORDER);
			ruleArray = new Rule[ruleList.size()];
			ruleList.toArray(ruleArray);
			// A null ruleList marks the sorted state. Exactly one of ruleList and ruleArray is
			// non-null.
			ruleList = null;
		}
	}

	public void dump(PrintWriter out, int level) {
		List list;
		// Copies are sorted, so dumping never reorders the rules used for matching. It works in
		// either state.
		if (ruleList != null)
			list = new ArrayList(ruleList);
		else
			list = new ArrayList(Arrays.asList(ruleArray));
		// named templates without a match pattern are listed too
		Iterator it = namedRules.values().iterator();
		while (it.hasNext()) {
			Rule rule = (Rule) it.next();
			// Named rules with a pattern are already in the list. Adding only those without one
			// avoids listing a rule twice.
			if (rule.getPattern() == null)
				list.add(rule);
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				// declaration order
				return ((Rule) o1).getNumber() - ((Rule) o2).getNumber();
			}
		});
		for (it = list.iterator(); it.hasNext();)
			((Rule) it.next()).dump(out, level);
	}

	private Rule[] getRules() {
		if (ruleArray == null)
			optimize();
		return ruleArray;
	}

	private void unoptimize() {
		if (ruleList == null) {
			// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow
			// add.
			ruleList = new ArrayList(Arrays.asList(ruleArray));
			ruleArray = null;
		}
	}

	/**
	 * Descending precedence: higher importance first, then higher priority, then higher number.
	 * The sort is stable, so the branches of one union pattern keep their order.
	 */
	private static final Comparator PRECEDENCE_ORDER = new Comparator() {
		public int compare(Object o1, Object o2) {
			Rule r1 = (Rule) o1;
			Rule r2 = (Rule) o2;
			if (r1.getImportance() != r2.getImportance())
				return r1.getImportance() < r2.getImportance() ? 1 : -1;
			// The arguments are reversed, so a higher priority sorts first.
			int val = r2.getPriority().compareTo(r1.getPriority());
			if (val != 0)
				return val;
			// A higher declaration number sorts first, so the later declaration wins a tie.
			return r1.getNumber() < r2.getNumber() ? 1 : (r1.getNumber() == r2.getNumber() ? 0 : -1);
		}
	};

	private List ruleList = new ArrayList();	// while the stylesheet is parsed
	private Rule[] ruleArray = null;			// sorted, while documents are processed
	private Map namedRules = new HashMap();		// ExpandedQName -> Rule
}
