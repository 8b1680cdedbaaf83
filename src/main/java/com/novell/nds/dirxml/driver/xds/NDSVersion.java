/*
 * Orders a fixed set of version markers by weight, from V8_5 at 0 to V8_X at 4, which CURRENT
 * names. All of them share the same display text, so only the weight tells them apart. For
 * example, V8_6.compareTo(V8_8) compares 1 with 3 and returns -1.
 */
package com.novell.nds.dirxml.driver.xds;

class NDSVersion implements Comparable	{

	public static final NDSVersion V8_5 = new NDSVersion("8.x", 0);
	public static final NDSVersion V8_6 = new NDSVersion("8.x", 1);
	public static final NDSVersion V8_7 = new NDSVersion("8.x", 2);
	public static final NDSVersion V8_8 = new NDSVersion("8.x", 3);
	public static final NDSVersion V8_X = new NDSVersion("8.x", 4);

	public static final NDSVersion CURRENT = V8_X;

	private String version;
	private int weight;


	private NDSVersion(String versionValue, int weightValue)
	{
		this.version = versionValue;
		this.weight = weightValue;
	}


	int getWeight()			{return this.weight;}


	public int compareTo(Object other)
	{
		Lib.CheckParam(other, "other");

		// Comparing with any other type throws ClassCastException.
		NDSVersion otherVersion = (NDSVersion) other;

		int otherWeight = otherVersion.getWeight();

		if (this.weight < otherWeight)		return -1;
		else if (this.weight > otherWeight)	return 1;
		else					return 0;
	}


	public String toString()			{return this.version;}

}
