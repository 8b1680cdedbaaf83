/*
 * Holds an integer configuration value checked against an inclusive range, which is read from and
 * written back to the range-lo and range-hi attributes.
 */
package com.novell.nds.dirxml.engine.gcv;

import org.w3c.dom.Element;

/**
 * An integer global configuration value within a range (range-lo, range-hi).
 */
public class GCIntegerValue extends GCValue
{
	private int value;
	private int rangeLo = Integer.MIN_VALUE;
	private int rangeHi = Integer.MAX_VALUE;

	GCIntegerValue(String name, String displayName)
	{
		super(name, displayName, TYPE_INTEGER);
		// The int field starts at 0 to match this text.
		storeValue("0");
	}

	public int getIntegerValue()
	{
		return value;
	}

	public int getRangeLo()
	{
		return rangeLo;
	}

	public int getRangeHi()
	{
		return rangeHi;
	}

	public void setRangeLo(int rangeLo)
	{
		this.rangeLo = rangeLo;
	}

	/**
	 * @throws GCVException if s is not an integer within the range
	 */
	public void setValue(String s) throws GCVException
	{
		int v;
		try {
			v = Integer.parseInt(s == null ? "" : s.trim());
		} catch (NumberFormatException e) {
			throw new GCVException("Value of " + getName() + " is not an integer: " + s, e);
		}
		// Bounds are inclusive: with range-lo 1 and range-hi 10, "10" passes and "11" throws,
		// leaving the old value.
		if (v < rangeLo || v > rangeHi) {
			throw new GCVException("Value of " + getName() + " is out of the range " + rangeLo + " to " + rangeHi + ": " + s);
		}
		value = v;
		storeValue(Integer.toString(v));
	}

	void readAttributes(Element def) throws GCVException
	{
		// Missing bounds reset to the full int range; the definition's value element is read after
		// this, so setValue checks it against these bounds.
		rangeLo = readBound(def, "range-lo", Integer.MIN_VALUE);
		rangeHi = readBound(def, "range-hi", Integer.MAX_VALUE);
	}

	void addAttributes(Element def)
	{
		// Only bounds that differ from the open defaults are written, so readAttributes restores
		// the same range from the output.
		if (rangeLo != Integer.MIN_VALUE) {
			def.setAttributeNS(null, "range-lo", Integer.toString(rangeLo));
		}
		if (rangeHi != Integer.MAX_VALUE) {
			def.setAttributeNS(null, "range-hi", Integer.toString(rangeHi));
		}
	}

	private int readBound(Element def, String attrName, int dflt) throws GCVException
	{
		String s = def.getAttributeNS(null, attrName);
		if (s == null || s.length() == 0) {
			return dflt;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new GCVException("Attribute " + attrName + " of " + getName() + " is not an integer: " + s, e);
		}
	}
}
