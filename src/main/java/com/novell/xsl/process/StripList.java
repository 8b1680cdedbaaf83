/*
 * Keeps the element matches from whitespace-stripping declarations and decides whether an element
 * is stripped. Matches live in one of two forms: a mutable list while they are added, or a sorted
 * array built by optimize for lookups. Exactly one of matchList and matchArray is non-null at any
 * time. add switches back to the list form, and getList and checkStrip switch to the array form.
 */
package com.novell.xsl.process;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StripList {
	public StripList() {
	}

	public void add(ElementMatch match) {
		// Get list if in array-optimized form
		unoptimize();

		// Add match to list
		matchList.add(match);
	}

	public void clear() {
		// State is replaced only when something is stored, so an empty list form is left as is.
		if (matchArray != null || matchList.size() > 0) {
			matchList = new ArrayList();
			matchArray = null;
		}
	}

	public int size() {
		if (matchArray != null) {
			return matchArray.length;
		}
		return matchList.size();
	}

	public ElementMatch[] getList() {
		if (matchArray == null) {
			optimize();
		}
		return matchArray;
	}

	public boolean checkStrip(Node node) {
		if ((node == null) || (node.getNodeType() != Node.ELEMENT_NODE)) {
			return false;
		}
		// The first match in sorted order decides. If a preserving match sorts before a stripping
		// match for the same element, that element is not stripped.
		ElementMatch[] list = getList();
		for (int i = 0; i < list.length; i++) {
			if (list[i].matches((Element) node)) {
				return list[i].isStrip();
			}
		}
		return false;
	}

	public void dump(PrintWriter out, int level) {
		List list;
		if (matchList != null) {
			list = matchList;
		} else {
			list = new ArrayList(Arrays.asList(matchArray));
		}
		// Entries are dumped in getNumber order rather than in lookup order.
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((ElementMatch) o1).getNumber() - ((ElementMatch) o2)
						.getNumber();
			}
		});
		for (Iterator it = list.iterator(); it.hasNext();) {
			ElementMatch match = (ElementMatch) it.next();
			match.dump(out, level);
		}
	}

	public void optimize() { // for end of stylesheet processing
		if (matchArray == null) {
			// Sorting uses ElementMatch's natural ordering, which fixes the precedence that
			// checkStrip relies on.
			Collections.sort(matchList);
			matchArray = new ElementMatch[matchList.size()];
			matchList.toArray(matchArray);
			matchList = null;
		}
	}

	private void unoptimize() { // for beginning of stylesheet processing
		if (matchList == null) {
			matchList = new ArrayList(Arrays.asList(matchArray));
			matchArray = null;
		}
	}

	private List matchList = new ArrayList(); // during stripping space declaration
	// processing
	private ElementMatch[] matchArray = null; // during xsl processing
}
