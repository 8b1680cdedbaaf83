/*
 * Provides exactly two operator instances, "or" and "and", which callers compare by identity.
 */
package com.novell.nds.dirxml.driver.xds;

public class LogicalOp extends Operator	{

	public static final LogicalOp OR  = new LogicalOp("or");
	public static final LogicalOp AND = new LogicalOp("and");

	private LogicalOp(String someName) {super(someName);}
}
