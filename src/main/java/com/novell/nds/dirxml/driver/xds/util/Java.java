package com.novell.nds.dirxml.driver.xds.util;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public abstract class Java
{
	public final static int EQUAL          =  0;
	public final static int INDEX_FIRST    =  0;
	public final static int INDEX_NOT_FOUND = -1;
	public final static int END_OF_STREAM   = -1;

	/**
	 * A single shared mutable Hashtable; anything put into it is seen by every user.
	 */
	public final static Hashtable EMPTY_HASH_TABLE = new Hashtable();
	public final static String EMPTY_STRING = "";

	/**
	 Returns true if the JRE version running is the same or higher than the
	 version passed in.  This only compares the major/minor versions.

	 @param major major version to compare
	 @param minor minor version to compare
	 @return if JRE bigger or equal
	 */
	public static final boolean isJRE(int major, int minor)
	{
		return isJRE(major, minor, 0, 0, 0);
	}

	/**
	 Returns true if the JRE version running is the same or higher than the
	 version passed in.  This only compares the major/minor/micro/patch
	 version used.

	 @param major  major version to compare
	 @param minor1 minor version to compare
	 @param minor2 micro version to compare
	 @param rev1   patch version to compare
	 @param rev2   patch version to compare
	 @return if JRE bigger or equal
	 */
	public static final boolean isJRE(int major, int minor1, int minor2, int rev1, int rev2 )
	{
		boolean gte     = false;
		String jreVersion = System.getProperty("java.version");
		// A missing or empty java.version yields false.
		if ( jreVersion != null && jreVersion.length() > 0)
		{
			// The numbers of the version are compared in order, the first that differs decides:
			// "1.4.2_05" gives 1, 4, 2 and update 05 (rev1 0, rev2 5), "17.0.2" gives 17, 0, 2.
			String[] numbers = jreVersion.split("[^0-9]+");
			int[] wanted = { major, minor1, minor2, rev1 * 10 + rev2 };
			gte = true;
			for ( int i = 0; i < wanted.length; i++ )
			{
				int number = ( i < numbers.length && numbers[i].length() > 0 ) ? Integer.parseInt(numbers[i]) : 0;
				if ( number != wanted[i] )
				{
					gte = ( number > wanted[i] );
					break;
				}
			}
		}
		return gte;
	}

	/**
	 This returns the first elment of the list without removing the element.

	 @return the first list element
	 */
	public static final Object getFirst(List l)
	{
		// Gives null both for a null or empty list and for a list whose first element is null.
		return (l == null || l.isEmpty() ? null : l.get(INDEX_FIRST) );
	}

	public static final boolean isNullOrEmpty(Collection c)
	{
		return c == null || c.isEmpty();
	}

	public static final boolean isNullOrEmpty(Map m)
	{
		return m == null || m.isEmpty();
	}

	/**
	 Determines if a byte array is null or zero length.

	 @param bytes the inspected byte array
	 @return true if the byte array is null or zero length
	 */
	public static final boolean isNullOrZeroLength(byte bytes[])
	{
		return bytes == null || bytes.length == 0;
	}

	/**
	 This cleans the buffer so it has no length, using
	 <code>delete(0, length)</code>.

	 @param b the buffer to clear
	 @return the cleared stringbuffer
	 */
	public static final StringBuffer clear(StringBuffer b)
	{
		// the buffer is returned to allow chaining
		if (b == null)
		{
			return b;
		}
		// delete keeps the capacity, so the buffer is reused without reallocating.
		b.delete(0, b.length());
		return b;
	}
}
