/*
 * Converts GUIDs between a raw byte array, 32 uppercase hex characters, and the 38-character
 * braced form with dashes between hex groups of 8, 4, 4, 4 and 12. binGuidToString and
 * stringGuidtoBin apply the same byte reversals to bytes 0-3, 4-5 and 6-7, and they convert with
 * the private hex tables. The remaining helpers check, strip or add delimiters on strings without
 * touching bytes.
 */
package com.novell.nds.dirxml.driver.xds.util;

public abstract class GUIDUtil
{
	public final static char DELIMITER_BEGIN   = '{';
	public final static char DELIMITER_END     = '}';
	public final static char DELIMITER_SECTION = '-';

	/**
	 * 38 is the 32 hex digits plus two braces and four dashes; 32 is the hex digits alone.
	 */
	static final int GUID_LENGTH_DELIMITED   = 38;
	static final int GUID_LENGTH_UNDELIMITED = 32;

	public static boolean isDelimiter(char c)
	{
		return c == DELIMITER_SECTION || c == DELIMITER_BEGIN || c == DELIMITER_END;
	}

	public static String stripDelimiters(String guid)
	{
		// Input that XDSUtil.noValue rejects is returned unchanged.
		if (XDSUtil.noValue(guid))
		{
			return guid;
		}

		StringBuffer buffer = new StringBuffer(guid.length());
		char[]       chars  = guid.toCharArray();

		for (int c = 0; c < (chars.length); ++c)
		{
			// Braces and dashes are dropped wherever they occur, so "{ab-cd}" becomes "abcd";
			// every other character passes through, including non-hex ones.
			if (!isDelimiter(chars[c]))
			{
				buffer.append(chars[c]);
			}
		}
		return buffer.toString();
	}

	public static void delimit(String undelimitedGUID, StringBuffer buffer)
	{
		// objects must be non null for this method to be useful
		if ((buffer == null) || (undelimitedGUID == null))
		{
			// Nothing is appended when either argument is null.
			return;
		}

		// Does the GUID conform to basic length requirements?
		if (undelimitedGUID.length() != GUID_LENGTH_UNDELIMITED)
		{
			// Strings that are not exactly 32 characters long are appended unchanged, and their
			// content is not checked.
			buffer.append(undelimitedGUID);
			return;
		}

		// Delimit the GUID
		buffer.append(DELIMITER_BEGIN);   // {
		// Groups of 8, 4, 4, 4 and 12 characters, framed by braces and dashes, give the
		// 38-character form.
		buffer.append(undelimitedGUID.substring(0, 8));  // xxxxxxxx
		buffer.append(DELIMITER_SECTION); // - - - - -
		buffer.append(undelimitedGUID.substring(8, 12));   // xxxx
		buffer.append(DELIMITER_SECTION);
		buffer.append(undelimitedGUID.substring(12, 16));  // xxxx
		buffer.append(DELIMITER_SECTION);
		buffer.append(undelimitedGUID.substring(16, 20));  // xxxx
		buffer.append(DELIMITER_SECTION);
		buffer.append(undelimitedGUID.substring(20));     // xxxxxxxxxxxx
		buffer.append(DELIMITER_END);   // }
	}

	public static boolean isValid(String guid)
	{
		// Shorter strings fail at once; longer ones pass the length test, and only their first 38
		// characters are examined.
		if ((guid == null) || (guid.length() < GUID_LENGTH_DELIMITED))
		{
			return false;
		}

		// Positions 0 and 37 must hold braces, and positions 9, 14, 19 and 24 must hold dashes.
		char[] chars = guid.toCharArray();

		/* Check for format - {01234567-0123-0123-0123-0123456789AB} */
		if ((chars[0] == DELIMITER_BEGIN)   &&
			(chars[9] == DELIMITER_SECTION) &&
			(chars[14] == DELIMITER_SECTION) &&
			(chars[19] == DELIMITER_SECTION) &&
			(chars[24] == DELIMITER_SECTION) &&
			(chars[37] == DELIMITER_END)
			)
		{
			// The hex spans between the delimiters use exclusive ends, so 1 to 9 covers the eight
			// digits of the first group.
			if (isValidHex(chars, 1, 9) && isValidHex(chars, 10, 14) && isValidHex(chars, 15, 19) && isValidHex(chars, 20, 24) && isValidHex(chars, 25, 37))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	//------------------------------------------------------------------
	private static boolean isValidHex(char[] hex, int start, int end)
	{
		char c;

		for (int i = start; i < end; i++)
		{
			c = hex[i];
			// Only '0'-'9' and uppercase 'A'-'F' pass; a lowercase hex digit makes the check fail.
			if (!(((c >= 0x30) && (c <= 0x39)) || ((c >= 0x41) && (c <= 0x46))))
			{
				return false;
			}
		}
		return true;
	}

	public static String binGuidToString(byte[] guid)
	{
		// The swaps reverse bytes 0-3, 4-5 and 6-7 inside the caller's array, so the array passed
		// in is left in swapped order.
		byteSwap(0, 3, guid);
		byteSwap(4, 5, guid);
		byteSwap(6, 7, guid);
		String str = encodeAsciiHex(guid);
		StringBuffer buf = new StringBuffer();
		buf.append(DELIMITER_BEGIN);   // {
		buf.append(str.substring(0, 8));  // xxxxxxxx
		buf.append(DELIMITER_SECTION); // - - - - -
		buf.append(str.substring(8, 12));   // xxxx
		buf.append(DELIMITER_SECTION);
		buf.append(str.substring(12, 16));  // xxxx
		buf.append(DELIMITER_SECTION);
		buf.append(str.substring(16, 20));  // xxxx
		buf.append(DELIMITER_SECTION);
		buf.append(str.substring(20));     // xxxxxxxxxxxx
		buf.append(DELIMITER_END);   // }
		return buf.toString();
	}

	public static byte[] stringGuidtoBin(String guid)
	{
		// The capacity allows for four dashes; only '-' is removed, and the rest goes to
		// decodeAsciiHex as hex text.
		StringBuffer buf = new StringBuffer(guid.length() - 4);
		for (int c = 0; c < guid.length(); c++)
		{
			char chr = guid.charAt(c);
			if (chr != DELIMITER_SECTION)
			{
				buf.append(chr);
			}
		}
		byte[] bytes = decodeAsciiHex(buf.toString());
		// These are the same three reversals as in binGuidToString, applied after decoding.
		GUIDUtil.byteSwap(0, 3, bytes);
		GUIDUtil.byteSwap(4, 5, bytes);
		GUIDUtil.byteSwap(6, 7, bytes);
		return bytes;
	}


	// Lookup tables for converting between bytes and upper case ASCII hex
	private final static char[] binToAscii = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private final static int[] asciiToBinLo =
		{ 0 + 0x0, 1 + 0x0, 2 + 0x0, 3 + 0x0, 4 + 0x0, 5 + 0x0, 6 + 0x0, 7 + 0x0, 8 + 0x0, 9 + 0x0,
		  0 + 0x0, 0 + 0x0, 0 + 0x0, 0 + 0x0, 0 + 0x0, 0 + 0x0, 0 + 0x0, 10 + 0x0, 11 + 0x0, 12 + 0x0, 13 + 0x0, 14 + 0x0, 15 + 0x0 };
	private final static int[] asciiToBinHi =
		{ 0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x80, 0x90,
		  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xA0, 0xB0, 0xC0, 0xD0, 0xE0, 0xF0 };

	static byte[] decodeAsciiHex(String str)
	{
		int len = str.length();
		byte[] bytes = new byte[len / 2];
		int j = 0;
		for (int i = 0; i < len; i += 2)
		{
			// Each character pair becomes one byte: the first character is looked up in
			// asciiToBinHi and the second in asciiToBinLo, both indexed by the character's offset
			// from '0', and the two entries are added. An odd length makes the final charAt(i + 1)
			// throw.
			bytes[j++] = (byte) (asciiToBinHi[str.charAt(i) - 0x30] + asciiToBinLo[str.charAt(i + 1) - 0x30]);
		}
		return bytes;
	}

	private static String encodeAsciiHex(byte[] data)
	{
		StringBuffer sb = new StringBuffer(data.length * 2);
		byte temp;
		for (int i = 0; i < data.length; i++)
		{
			temp = data[i];
			// The mask after the shift drops the sign bits, so byte -1 gives (-1 >> 4) & 0x0F = 15
			// and is written as "FF".
			sb.append(binToAscii[(temp >> 4) & 0x0F]);
			sb.append(binToAscii[temp & 0x0F]);
		}
		return sb.toString();
	}

	private static void byteSwap(int begin, int end, byte[] data)
	{
		// Mirror pairs are swapped inward over begin..end inclusive; for (0, 3) the loop runs i =
		// 0 and 1, swapping 0 with 3 and then 1 with 2.
		int i;
		int j;
		byte b;
	   	/* assume begin < end */
		for (i = begin; i < (begin + ((end + 1 - begin) / 2)); i++)
		{
			b = data[i];
			j = (end - (i - begin));
			data[i] = data[j];
			data[j] = b;
		}
	}
}
