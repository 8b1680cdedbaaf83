package com.novell.nds.dirxml.driver.xds;

/**
* Base class for named operators.
*/

public abstract class Operator {
	private String name;

	/** Creates a new OP with the given name. */
	protected Operator(String someName) {
		// The name is stored as given, and toString() returns it unchanged, null included.
		this.name = someName;
	}

	public String toString() { return this.name; }
}
