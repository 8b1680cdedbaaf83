/*
 * Defines a fixed set of comparison operators as shared instances that are compared by identity.
 * The static helpers classify an operator as less-than, greater-than or inclusive, and NONE falls
 * into none of these.
 */
package com.novell.nds.dirxml.driver.xds;

public class EqualityOp extends Operator	{

	static final EqualityOp NONE = new EqualityOp("");
	public static final EqualityOp GT = new EqualityOp(">");
	public static final EqualityOp LT = new EqualityOp("<");
	public static final EqualityOp GTE = new EqualityOp(">=");
	public static final EqualityOp LTE = new EqualityOp("<=");


	private EqualityOp(String someName)	{super(someName);}


	// Class methods.
	static boolean IsLessThan(EqualityOp op)
	{
		return op == LT || op == LTE;
	}


	static boolean IsGreaterThan(EqualityOp op)
	{
		return op == GT || op == GTE;
	}


	static boolean MayBeEqual(EqualityOp op)
	{
		// Only GTE and LTE admit equality; GT, LT and NONE return false.
		return op == GTE || op == LTE;
	}

}
