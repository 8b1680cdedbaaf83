/*
 * Sorts a node list by one or more xsl:sort keys. The sort method evaluates each key's lang,
 * order, data-type and case-order expressions once against the start node and builds a NumberKey
 * or TextKey comparator for each key. It then wraps every node in a ComparableAdapter that shares
 * that comparator array, and hands the adapters to Arrays.sort. Adapters evaluate and cache a
 * key's select value lazily, only when a comparison first needs it, and compare key by key until
 * one differs. Evaluation failures are reported through the ProcessingEnv, and the unsorted input
 * list is returned.
 */
package com.novell.xsl.process;

import com.novell.xml.util.XMLUtil;
import com.novell.xml.xpath.ContextNodeList;
import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionContext;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Assert;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 *  A SortCriteria object represents one or more nested xsl:sort
 *  declarations.
 */
public class SortCriteria {
	/**
	 * The nested xsl:sort declarations in priority order: index 0 is the primary key, and later
	 * entries only break its ties.
	 */
	private SortKey[] sortKeys;
	/**
	 * Node that every error report raised while sorting is attributed to.
	 */
	private Node contextNode;

	/** A SortKey that knows how to compare the keys it selects. */
	private interface EvaluatedSortKey extends Comparator  {
		/**
		 * Evaluates the select expression for one node and returns a value this key's compare
		 * accepts: a Double for numeric keys and a CollationKey for text keys.
		 */
		public Object evaluateKeyValue(
			Node context, ExpressionContext envContext)
			throws XPathEvaluationException;
			public int compare(Object o1, Object o2);
	}

	/** Sorts numeric keys. */
	private static class NumberKey implements EvaluatedSortKey {
		private Expression select;
		private boolean isDescending;

		public NumberKey(Expression select, boolean isDescending) {
			this.select = select;
			this.isDescending = isDescending;
		}

		/**
		 * NaN sorts before every number and ties with another NaN, so NaN against 3.0 gives -1
		 * ascending and 1 descending. Real numbers use the sign of d1 - d2, so 2.0 against 5.0
		 * gives -1.
		 */
		public int compare(Object o1, Object o2) {
			Double d1 = (Double) o1;
			Double d2 = (Double) o2;
			int result;
			if (d1.isNaN()) {
				result = (d2.isNaN() ? 0 : -1);
			} else if (d2.isNaN()) {
				result = 1;
			} else {
				double b = d1.doubleValue() - d2.doubleValue();
				result = (b < 0.0 ? -1 : (b > 0.0 ? 1 : 0));
			}
			return isDescending ? -result : result;
		}

		public Object evaluateKeyValue(
			Node context, ExpressionContext envContext)
			throws XPathEvaluationException {
			Trace.traceSortKey("Numeric key");
			ExpressionValue v = envContext.evaluate(context, select);
			Trace.traceSelect(select, v);
			// The value is boxed so the adapter cache can hold it, while a null cache slot still
			// means the key has not been evaluated yet.
			return new Double(v.getNumberValue());
		}
	}

	/** Sorts text keys. */
	private static class TextKey implements EvaluatedSortKey {
		private Expression select;
		private Collator collator;
		private boolean isDescending;
		private boolean upperIsFirst;

		public TextKey(
			Expression select,
			Locale locale,
			boolean isDescending,
			boolean upperIsFirst) {
			this.select = select;
			// Each key gets its own collator for the locale resolved from its lang attribute.
			this.collator = Collator.getInstance(locale);
			this.isDescending = isDescending;
			this.upperIsFirst = upperIsFirst;
		}

		public int compare(Object o1, Object o2) {
			// Both keys must come from this key's collator, because CollationKeys from different
			// collators do not compare meaningfully.
			int result =
				((CollationKey) o1).compareTo((CollationKey) o2);
			return isDescending ? -result : result;
		}

		public Object evaluateKeyValue(
			Node context, ExpressionContext envContext)
			throws XPathEvaluationException {
			Trace.traceSortKey("Text key");
			ExpressionValue v = envContext.evaluate(context, select);
			Trace.traceSelect(select, v);
			String s = v.getStringValue();

			// upper-first: swap the case of every letter before collating
			if (upperIsFirst) {
				// Swapping case makes each string collate as its case-inverted form, so the case
				// the collator would rank first now ranks second. For example, "aB" is keyed as
				// "Ab".
				char[] buf = s.toCharArray();
				for (int i = buf.length - 1; i >= 0; --i) {
					char c = buf[i];
					if (Character.isLowerCase(c)) {
						buf[i] = Character.toUpperCase(c);
					} else if (Character.isUpperCase(c)) {
						buf[i] = Character.toLowerCase(c);
					}
				}
				s = new String(buf);
			}

			return collator.getCollationKey(s);
		}
	}

	/** Adapts between pre-evaluated key values and the Comparable interface. */
	private static class ComparableAdapter implements Comparable {
		/**
		 * The sort method reads node back after sorting, and key evaluation uses both node and
		 * context.
		 */
		Node node;
		ExpressionContext context;
		private EvaluatedSortKey[] evaluatedSortKeys;
		/**
		 * There is one slot per key, and it stays null until that key is first needed for this
		 * node. Each key is therefore normally evaluated once per node, however many comparisons
		 * the node takes part in.
		 */
		private Object[] cachedValues;

		public ComparableAdapter(
			Node n,
			ExpressionContext c,
			EvaluatedSortKey[] e) {
			node = n;
			context = c;
			evaluatedSortKeys = e;
			cachedValues = new Object[e.length];
		}

		public int compareTo(Object o) {
			ComparableAdapter ca = (ComparableAdapter) o;
			// All adapters in one sort share a single key array, so slot i holds values of the
			// same key on both sides.
			Assert.assertCondition(
				evaluatedSortKeys == ca.evaluatedSortKeys,
				"adapters have different sort keys");
			try {
				int result = 0;
				// A later key is consulted only while the earlier keys tie. With keys (last,
				// first), two nodes with equal last values fall through to the first key.
				for (int i = 0; i < evaluatedSortKeys.length && result == 0; ++i) {
					// Cache key values
					if (cachedValues[i] == null) {
						cachedValues[i] = evaluatedSortKeys[i].evaluateKeyValue(
							node, context);
					}
					if (ca.cachedValues[i] == null) {
						ca.cachedValues[i] =
							ca.evaluatedSortKeys[i].evaluateKeyValue(ca.node, context);
					}
					result = evaluatedSortKeys[i].compare(
							cachedValues[i], ca.cachedValues[i]);
				}
				return result;
			} catch (XPathEvaluationException e) {
				// compareTo cannot throw checked exceptions, so the failure is rethrown unchecked
				// and then caught by the RuntimeException handler in sort.
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	public SortCriteria(SortKey[] sortKeys, Node contextNode) {
		this.sortKeys = sortKeys;
		this.contextNode = contextNode;
	}

	/**  Sorts a node list according to this SortCriteria. */
	public ContextNodeList sort(
		ProcessingEnv env,
		Node start,
		ContextNodeList nodes)
		throws XSLException {

		try {

			int numKeys = sortKeys.length;
			EvaluatedSortKey[] evaluatedSortKeys = new EvaluatedSortKey[numKeys];

			for (int i = 0; i < numKeys; ++i) {
				SortKey sortKey = sortKeys[i];

				// Get language
				String langVal = null;
				// Without a lang expression, langVal stays null, and Util.parseLang chooses the
				// locale for that case.
				if (sortKey.getLangExpr() != null) {
					langVal =
						env.getContext().evaluate(start, sortKey.getLangExpr()).getStringValue();
				}
				Locale locale;
				try {
					locale = Util.parseLang(langVal);
				} catch (IllegalArgumentException e) {
					env.reportError(contextNode, "pe18", langVal);
					locale = Locale.getDefault();
				}

				// Get order
				boolean isDescending = false;
				// Only the exact strings "ascending" and "descending" are recognised. Any other
				// value is reported, and the key stays ascending.
				if (sortKey.getOrderExpr() != null) {
					String orderVal =
						sortKey.getOrderExpr().evaluate(start,
							env.getContext()).getStringValue();
					if ("descending".equals(orderVal)) {
						isDescending = true;
					} else if (!"ascending".equals(orderVal)) {
						env.reportError(contextNode, "pe14", XMLUtil.quote(orderVal));
					}
				}


				// Get data type
				if (sortKey.getDataTypeExpr() != null) {
					String dataTypeVal =
						env.getContext().evaluate(start, sortKey.getDataTypeExpr()).getStringValue();
					if ("number".equals(dataTypeVal)) {
						evaluatedSortKeys[i] =
							new NumberKey(sortKey.getSelect(), isDescending);
						// Numeric keys ignore case-order, so the loop skips straight to the next
						// key.
						continue;
					} else if ("text".equals(dataTypeVal)) {
						// continue on to text processing code
					} else if (XMLUtil.isQName(dataTypeVal) && (dataTypeVal.indexOf(':') != -1)) {
						env.reportWarning(contextNode, "pe19", new String[] {
							XMLUtil.quote(dataTypeVal) });
					} else {
						env.reportError(contextNode, "pe15", XMLUtil.quote(dataTypeVal));
					}
				}

				// Case order
				boolean upperIsFirst = false;
				// Lower-first is the default. Any value other than upper-first or lower-first is
				// reported and treated as lower-first.
				if (sortKey.getCaseOrderExpr() != null) {
					String caseOrderVal =
						env.getContext().evaluate(start,
							sortKey.getCaseOrderExpr()).getStringValue();
					if ("upper-first".equals(caseOrderVal)) {
						upperIsFirst = true;
					} else if (!"lower-first".equals(caseOrderVal)) {
						env.reportError(contextNode, "pe16", XMLUtil.quote(caseOrderVal));
					}
				}

				evaluatedSortKeys[i] =
					new TextKey(
						sortKey.getSelect(),
						locale,
						isDescending,
						upperIsFirst);
			}

			// Allocate sorting array
			ComparableAdapter[] adapters;
			// Initialize sorting array
			int count = nodes.count();
			adapters = new ComparableAdapter[count];
			int N = 0;//Number of Current Nodes
			Node node = nodes.first();

			// Walks the list with first and next, placing each node in the next free slot.
			while (node != null) {
				adapters[N] =
				new ComparableAdapter(node, env.getContext(), evaluatedSortKeys);
				N++;
				node = nodes.next();
			}

			// Sort
			Arrays.sort(adapters);

			// Create new CurrentNodeList in sorted order
			CurrentNodeList sorted = new CurrentNodeList();
			// Node references are copied in sorted order into a new list rather than reordering
			// the input.
			for (int i = 0; i < count; ++i) {
				sorted.add(adapters[i].node);
			}
			return sorted;

		} catch (XPathEvaluationException e) {
			// Evaluating lang, data-type or case-order failed, so the error is reported and the
			// input list is returned unsorted.
			env.reportError(contextNode, "pe2", e.getMessage());
			return nodes;
		} catch (RuntimeException e) {
			// This also catches key evaluation failures that ComparableAdapter.compareTo rethrew
			// unchecked in the middle of Arrays.sort.
			env.reportError(e.getMessage());
			return nodes;
		}
	}

	/** Dumps a SortCriteria object for debugging. */
	public void dump(PrintWriter out, int level) {
		for (int i = 0; i < sortKeys.length; ++i) {
			sortKeys[i].dump(out, level);
		}
	}
}
