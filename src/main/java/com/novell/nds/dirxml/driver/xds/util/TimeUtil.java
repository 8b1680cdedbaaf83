package com.novell.nds.dirxml.driver.xds.util;

/**
 Splits a time interval into units. Each method returns the whole units
 contained in the interval and leaves the rest, in milliseconds, in
 remainder[0].
 */
final class TimeUtil
{
	static final long MILLIS_PER_SECOND = 1000L;
	static final long MILLIS_PER_MINUTE = 60L * MILLIS_PER_SECOND;
	static final long MILLIS_PER_HOUR   = 60L * MILLIS_PER_MINUTE;
	static final long MILLIS_PER_DAY    = 24L * MILLIS_PER_HOUR;

	private TimeUtil()
	{
	}

	static long toDaysFromMillis(long millis, long[] remainder)
	{
		return split(millis, MILLIS_PER_DAY, remainder);
	}

	static long toHoursFromMillis(long millis, long[] remainder)
	{
		return split(millis, MILLIS_PER_HOUR, remainder);
	}

	static long toMinutesFromMillis(long millis, long[] remainder)
	{
		return split(millis, MILLIS_PER_MINUTE, remainder);
	}

	static long toSecondsFromMillis(long millis, long[] remainder)
	{
		return split(millis, MILLIS_PER_SECOND, remainder);
	}

	private static long split(long millis, long unit, long[] remainder)
	{
		// Java keeps the sign of millis, so 4500 ms gives 4 s with 500 left, and -1500 ms gives -1
		// s with -500 left. A null or empty array throws.
		remainder[0] = millis % unit;
		return millis / unit;
	}
}
