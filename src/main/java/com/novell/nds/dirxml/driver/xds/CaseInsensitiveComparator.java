/*
 * Compares strings case-insensitively by uppercasing both and comparing the results.
 */
package com.novell.nds.dirxml.driver.xds;

import java.util.Comparator;

class CaseInsensitiveComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		String s1 = ((String) o1).toUpperCase();
		String s2 = ((String) o2).toUpperCase();
		// Reference equality only; equal but distinct strings fall through to compareTo.
		if (s1 == s2) {
			return 0;
		}
		return Lib.NormalizeCompare(s1.compareTo(s2));
	}
	public boolean equals(Object o) {
		return (this == o);
	}
}
