package com.novell.xml.xpath.functions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.Function;
import com.novell.xml.xpath.FunctionSignature;
import com.novell.xml.xpath.StringValue;
import com.novell.xml.xpath.XPathEvaluationException;

/**
 * This class represents the translate() method which converts a string
 * by replacing each character occurring in the second argument string
 * with the corresponding (the first occurence of it in the second argument
 * string) characters found in the third argument string.
 */
public class xpathTranslate extends Function
{
	/**
	 * Creates a new xpathTranslate function method
	 */
	public xpathTranslate ()
	{
		super(createSignature());
	}

	/**
	 * Invokes the xpathTranslate function
	 *
	 * @param args a list of ExpressionValue objects
	 * @exception com.novell.xml.xpath.XPathEvaluationException
	 *            the xpath processing engine
	 *            raises <CODE>XPathEvaluationException</CODE> if it
	 *            encounters any problems during the operation
	 */
	public ExpressionValue invoke(Object args[]) throws XPathEvaluationException {
		try
		{
			// Fewer than three arguments gives "pe9", and a non-ExpressionValue argument gives
			// "pe11".
			String argStr = ((ExpressionValue)args[0]).getStringValue();
			String fromStr = ((ExpressionValue)args[1]).getStringValue();
			String toStr = ((ExpressionValue)args[2]).getStringValue();

			// This is only the starting capacity. Two-char replacements can make the result
			// longer.
			StringBuffer result = new StringBuffer(argStr.length());
			int index;

			for (int i = 0; i < argStr.length(); i++)
			{
				// t is 1 when the current char is matched together with the next one as a two-char
				// unit, so both must be consumed.
				int t = 0;
				char c = argStr.charAt(i);
				// Chars in this range are looked up in fromStr as a two-char string rather than
				// singly.
				if (c >= 0xd800 && c <= 0xdc00) //surrogate check
				{
					index = fromStr.indexOf(argStr.substring(i,i+2));
					t = 1;
				}
				else index = fromStr.indexOf(c);
				// A char not in fromStr is copied unchanged, and its partner too when t is 1.
				if (index == -1)
				{
					result.append(c);
					if (t==1) {
						i++;
						result.append(argStr.charAt(i));
					}
					continue;
				}
				
				//Found it
				if (index >= toStr.length()) {
					// no replacement: drop the character, including its surrogate partner
					if (t == 1) i++;
					continue;
				}
				int offset = 0;
				int offsetcount = 0;
				//figure out which character/surrogate is in "B"
				while (offsetcount < index) {
					c = fromStr.charAt(offsetcount);
					if (c >= 0xd800 && c <= 0xdc00) {
						offset--;
						offsetcount++;
					}
					offsetcount++;
					offset++;
				}

				// B = "D".charAt(offset).  If offset puts us in the middle of
				// a surrogate then B doesn't exist
				int toIndex = 0; //move 0 characters
				// Walks toStr by offset units, stepping over two chars for a char in the pair
				// range. Example: toStr "xy" with offset 1 stops at toIndex 1, 'y'.
				int count = 0;
				while ((toIndex < toStr.length()) && (count < offset)) {
					c = toStr.charAt(toIndex);
					if (c >= 0xd800 && c <= 0xdc00) toIndex++;
					count++;
					toIndex++;
				}

				// If toStr ran out before reaching offset, nothing is appended and the char is
				// dropped.
				if (toIndex < toStr.length()) {
					c = toStr.charAt(toIndex);
					result.append(c);
					// The second half is appended only when it exists within toStr.
					if (c >= 0xd800 && c <= 0xdc00 && toIndex + 1 < toStr.length()) {//surrogate
						result.append(toStr.charAt(toIndex+1));
					}
				}
				if (t == 1) {
					// If t is 1 then we got a surrogate earlier.
					// The character at i is maybe another one of the pair
					// Skip to the next one manually.
					i++;
				}
			}
			return new StringValue(result.toString());
		}
		catch(java.lang.ClassCastException e) {
			throw new XPathEvaluationException("pe11");
		}
		catch(java.lang.ArrayIndexOutOfBoundsException e) {
			throw new XPathEvaluationException("pe9");
		}
	}

	/**
	 * Three string arguments and a string result.
	 */
	private static FunctionSignature createSignature()
	{
		Class args[] = new Class[3];
		args[0] = StringValue.getArgType();
		args[1] = StringValue.getArgType();
		args[2] = StringValue.getArgType();

		return new FunctionSignature(new ExpandedQName("","translate"),
									 StringValue.getArgType(),
									 args);
	}
}
