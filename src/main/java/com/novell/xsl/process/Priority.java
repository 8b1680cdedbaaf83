/*
 * Represents template rule priorities as BigDecimals. Both create factories return a shared
 * instance for six common values and build a new Priority otherwise.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.NumberValue;

import java.math.BigDecimal;

/**
 * A template rule priority, with shared instances for common values.
 */
public final class Priority extends BigDecimal
{
	/**
	 * The array runs in ascending order, from index 0 holding -0.5 to index 5 holding 2, matching
	 * the indices used by both create methods.
	 */
	private static final Priority[] COMMON_VALUES = {new Priority("-0.5"), new Priority("-0.25"),
																	 new Priority("0"), new Priority(".5"),
																	 new Priority("1"), new Priority("2")};

	private Priority (String value)
	{
		super(value);
	}

	/**
	 * The double is converted to text by NumberValue.getStringValue before BigDecimal parses it.
	 */
	private Priority (double value)
	{
		super(NumberValue.getStringValue(value));
	}

	public static Priority create (String value)
	{
		// Only these exact strings reach the shared instances; "0.50", for instance, builds a new
		// Priority with the same numeric value.
		if ("2".equals(value)) return COMMON_VALUES[5];

		if ("1".equals(value)) return COMMON_VALUES[4];

		if ("0.5".equals(value)) return COMMON_VALUES[3];

		if ("0".equals(value)) return COMMON_VALUES[2];

		if ("-0.25".equals(value)) return COMMON_VALUES[1];

		if ("-0.5".equals(value)) return COMMON_VALUES[0];

		return new Priority(value);
	}

	public static Priority create (double value)
	{
		if (value == 2.) return COMMON_VALUES[5];

		if (value == 1.) return COMMON_VALUES[4];

		if (value == .5) return COMMON_VALUES[3];

		if (value == 0.) return COMMON_VALUES[2];

		if (value == -.25) return COMMON_VALUES[1];

		if (value == -.5) return COMMON_VALUES[0];

		return new Priority(value);
	}
}
