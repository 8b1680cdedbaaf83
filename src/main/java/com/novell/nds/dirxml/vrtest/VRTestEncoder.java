/*
 * Builds the brace-delimited encoding in one internal buffer, appending each value as a
 * brace-framed field with reserved characters escaped by a backslash. Successive encode calls
 * concatenate, and getEncoding returns everything appended so far. An attribute list is wrapped in
 * an outer pair of braces, with each attribute written as a braced triple of name, value and
 * action in the layout the decoder reads.
 */
package com.novell.nds.dirxml.vrtest;

import java.util.ListIterator;

class VRTestEncoder extends VRTestCoder implements Constants {

	static final protected int DEFAULT_BUFFER_SIZE_CHARS = 48;

	static boolean isReservedChar(char c) {
		
		return (c == OPEN_DELIMITER) || (c == CLOSE_DELIMITER) || (c == '\\');
	}
	
	private StringBuffer buffer = new StringBuffer(DEFAULT_BUFFER_SIZE_CHARS);
	
	VRTestEncoder() {
		
	}
	
	void encodeCommand(String command) {

		encodeString(command.toString());
	}
	
	void encodeLong(long lng) {
		
		encodeString(String.valueOf(lng));
	}

	void encodeString(String string) {

		char c;

		buffer.append(OPEN_DELIMITER);

		// A null string becomes the empty field {}, so it decodes as an empty string rather than
		// null.
		if (string != null) {
			
			int stringLen = string.length();
			
			for (int i = 0; i < stringLen; i++) {
				
				c = string.charAt(i);

				// Each brace or backslash gets a preceding backslash; for example, a}b is written
				// as {a\}b}.
				if (isReservedChar(c)) {
					
					buffer.append('\\');					
				}
				
				buffer.append(c);
			}
		}

		buffer.append(CLOSE_DELIMITER);
	}
	
	void encodeHandle(long handle) {

		encodeLong(handle);
	}
	
	void encodeAttributes(VRTestAttributeList attributes) {

		buffer.append(OPEN_DELIMITER);

		if (attributes != null) {
			
			ListIterator iterator = attributes.attributes().listIterator();

			while (iterator.hasNext()) {
				
				VRTestAttribute attribute = (VRTestAttribute)iterator.next();
								
				String name = attribute.getName();
				String value = attribute.getValue();
				VRTestAction action = attribute.getAction();

				buffer.append(OPEN_DELIMITER);

				encodeString(name);
				encodeString(value);
				encodeString(action.toString());
				
				buffer.append(CLOSE_DELIMITER);
			}
		}
		
		buffer.append(CLOSE_DELIMITER);			
	}

	String getEncoding() {
		return buffer.toString();
	}
}
