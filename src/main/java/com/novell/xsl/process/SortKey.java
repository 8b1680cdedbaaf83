/*
 * Holds the five expressions of one xsl:sort element, which SortCriteria evaluates at sort time.
 * Only select gets a default; the other expressions stay null when absent. dump prints each
 * present expression under its attribute name, one level deeper.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

/**
 * A SortKey object represents one xsl:sort element.
 */
public class SortKey {
	private final Expression select;
	private final Expression orderExpr;
	private final Expression langExpr;
	private final Expression dataTypeExpr;
	private final Expression caseOrderExpr;

	public SortKey(
		Expression select,
		Expression orderExpr,
		Expression langExpr,
		Expression dataTypeExpr,
		Expression caseOrderExpr) {

		// Default select value
		if (select != null) {
			this.select = select;
		} else {
			this.select = new IdentityExpr();
		}

		// Other xsl:sort attributes
		this.orderExpr = orderExpr;
		this.langExpr = langExpr;
		this.dataTypeExpr = dataTypeExpr;
		this.caseOrderExpr = caseOrderExpr;
	}

	public Expression getSelect() {
		return select;
	}

	public Expression getOrderExpr() {
		return orderExpr;
	}

	public Expression getLangExpr() {
		return langExpr;
	}

	public Expression getDataTypeExpr() {
		return dataTypeExpr;
	}

	public Expression getCaseOrderExpr() {
		return caseOrderExpr;
	}

	public void dump(PrintWriter out, int level) {
		Util.indent(out, level);
		out.println("sort");
		if (select != null) {
			Util.indent(out, level + 1);
			out.println("select");
			select.dump(out, level + 2);
		}
		if (orderExpr != null) {
			Util.indent(out, level + 1);
			out.println("order");
			orderExpr.dump(out, level + 2);
		}
		if (langExpr != null) {
			Util.indent(out, level + 1);
			out.println("lang");
			langExpr.dump(out, level + 2);
		}
		if (dataTypeExpr != null) {
			Util.indent(out, level + 1);
			out.println("data-type");
			dataTypeExpr.dump(out, level + 2);
		}
		if (caseOrderExpr != null) {
			Util.indent(out, level + 1);
			out.println("case-order");
			caseOrderExpr.dump(out, level + 2);
		}
	}
}
