package com.novell.nds.dirxml.driver.xds;

/**
 * Tri-state boolean of a DTD attribute: true, false, or an illegal text.
 */
final class _Boolean {

	private static final int KIND_TRUE = 1;
	private static final int KIND_FALSE = 0;
	private static final int KIND_ILLEGAL = -1;

	static final _Boolean TRUE = new _Boolean(KIND_TRUE, DTD.TRUE);
	static final _Boolean FALSE = new _Boolean(KIND_FALSE, DTD.FALSE);
	static final _Boolean ILLEGAL = new _Boolean(KIND_ILLEGAL, "illegal");

	private int kind;
	private String text;

	private _Boolean(int someKind, String someText) {
		kind = someKind;
		text = someText;
	}

	/**
	 * A null text gives the default; "true" and "false" their value; any other text an instance
	 * equal to ILLEGAL whose toString() is that text.
	 */
	static _Boolean getBoolean(String someText, _Boolean dflt) {
		if (someText == null) {
			return dflt;
		}
		if (DTD.TRUE.equals(someText)) {
			return TRUE;
		}
		if (DTD.FALSE.equals(someText)) {
			return FALSE;
		}
		// A new instance keeps the illegal text for toString. It equals ILLEGAL but is not the
		// same object, so compare with equals.
		return new _Boolean(KIND_ILLEGAL, someText);
	}

	boolean toPrimitive() {
		// Illegal text gives false, as FALSE does.
		return (kind == KIND_TRUE);
	}

	public boolean equals(Object o) {
		// Compares kind only, so any two illegal texts are equal.
		return (o instanceof _Boolean) && (((_Boolean)o).kind == kind);
	}

	public int hashCode() {
		return kind;
	}

	public String toString() {
		return text;
	}
}
