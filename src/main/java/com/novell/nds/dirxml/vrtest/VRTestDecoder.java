/*
 * Parses a string made of brace-delimited fields, such as the encoder produces, by moving a shared
 * index from left to right. getString finds the next unescaped open brace and collects characters
 * up to an unescaped close brace, dropping single escaping backslashes, then leaves index just
 * after that brace. The typed readers for integers, longs, handles, IDs, event types, return types
 * and actions all build on getString. getAttributes reads a braced list of braced name, value and
 * action triples. Reads must follow the order in which the fields were written, because each one
 * resumes where the last stopped.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestDecoder extends VRTestCoder implements Constants {

	static final protected int AVG_STRING_LEN_CHARS = 15;

	protected String encoding;
	/**
	 * Position of the next unread character; every reader advances it, so one decoder is read
	 * strictly in sequence.
	 */
	protected int index;
	protected int length;

	private VRTestDecoder() {
	}

	VRTestDecoder(String aEncoding) {

		this.encoding = aEncoding;
		length = encoding.length();
		index = 0;
	}

	int getInt() throws VRTestException {

		int intVal;
		String intString = getString();

		try {
			// For example, the field {42} yields 42, while {4x} or an empty field raises a parse
			// error.
			intVal = Integer.parseInt(intString);
		} catch (NumberFormatException e) {
			throw new VRTestException("Parse Error!  Expecting integer.");
		}

		return intVal;

	}

	long getLong() throws VRTestException {

		long longVal;
		String longString = getString();

		try {
			longVal = Long.parseLong(longString);
		} catch (NumberFormatException e) {
			throw new VRTestException("Parse Error!  Expecting long.");
		}

		return longVal;
	}

	String getReturnType() throws VRTestException {

		String returnType = getString();
		
		returnType = VRTestReturnType.lookupType(returnType);
		
		return returnType;
	}

	// Check if index is beyond the length of the string that we are
	// decoding.
	
	private boolean isInvalidIndex(int index) {
		return (index < 0) || (index > length);
	}

	private boolean isEscaped(int index) {
		
		// A character counts as escaped when the character before it is a backslash that is not
		// itself preceded by a backslash; in a\{ the brace is escaped, but in a\\{ it is not. Only
		// the two preceding characters are examined.
		if (index >= 2) { 
			
			return
				(encoding.charAt(index - 1) == '\\') &&
				(encoding.charAt(index - 2) != '\\');
			
		} else if (index == 1) {
				
			return (encoding.charAt(index - 1) == '\\');
			
		} else {
			
			return false;			
		}
	}

	private int findCharIndex(char character) throws VRTestException {

		for (int charIndex = index; charIndex < length; charIndex++) {

			// indexOf jumps to each occurrence at or after index, and escaped occurrences are
			// skipped; the loop increment then moves one past a skipped occurrence before the next
			// search.
			charIndex = encoding.indexOf(character, charIndex);

			if (charIndex == CHAR_NOT_FOUND) {

				throw new VRTestException(Errors.ExpectingChar(character));

			} else if (!isEscaped(charIndex)) {

				return charIndex;
			}
		}

		throw new VRTestException(Errors.ExpectingChar(character));
	}

	String getString() throws VRTestException {

		StringBuffer buffer = new StringBuffer(AVG_STRING_LEN_CHARS);
		
		// Start at the next character after the opening delimiter.

		int currentIndex = findCharIndex(OPEN_DELIMITER) + 1;
		// The escape flag lasts for one character: a backslash sets it, and the next character is
		// appended literally and clears it; for example, {a\}b} yields a}b.
		boolean escaped = false;
		char currentChar = 'c';

		while (currentIndex < length) {

			currentChar = encoding.charAt(currentIndex++);

			if (currentChar == CLOSE_DELIMITER) {

				// A close delimiter is only significant if not escaped.

				if (!escaped) {
					break;
				}

				escaped = false;
				buffer.append(currentChar);

			} else if (currentChar == '\\') {

				// A escape charater is dropped; an escaped one is kept.

				if (!escaped) {
					escaped = true;
				} else {
					escaped = false;
					buffer.append(currentChar);
				}
			} else {

				escaped = false;
				buffer.append(currentChar);
			}
		}

		// Make sure we ended on a closing delimiter.

		if (currentChar != CLOSE_DELIMITER) {

			throw new VRTestException(Errors.ExpectingChar(CLOSE_DELIMITER));

		} else {

			// index changes only here, on success, so a failed read leaves the position where it
			// was.
			index = currentIndex;
			return buffer.toString();
		}
	}

	private boolean areRemainingChars() {
		
		return index < length;
	}

	private boolean outOfChars() {
		
		return index >= length;
	}
	
	private char getNextChar() {
		
		return encoding.charAt(index++);
	}

	private char getCurrentChar() {
		
		return encoding.charAt(index);
	}

	private void stripWhiteSpaces() {
	
		while (areRemainingChars() && Character.isWhitespace(getCurrentChar())) {
			getNextChar();
		}
		
		return;
	}
	
	VRTestAttributeList getAttributes() throws VRTestException {

		VRTestAttributeList attributes = new VRTestAttributeList();

		// Move to the first character after the opening delimiter.
		
		index = findCharIndex(OPEN_DELIMITER) + 1;

		char character = 'a';

		// Continue until EOF or attribute list delimiter is found.

		while (areRemainingChars() &&
			((character = getCurrentChar()) != CLOSE_DELIMITER)) {

			VRTestAttribute attribute = getAttribute();
			attributes.addAttribute(attribute);
			stripWhiteSpaces();
		}

		if (character != CLOSE_DELIMITER) {
			throw new VRTestException(
				Errors.ExpectingChar(CLOSE_DELIMITER));
		}

		// Consume the attribute list terminator.
		
		getNextChar();
		
		return attributes;
	}

	private VRTestAttribute getAttribute() throws VRTestException {

		// Move to the first character after an open delimiter.
		
		index = findCharIndex(OPEN_DELIMITER) + 1;
		String name = getString();
		
		String value = getString();
		VRTestAction action = getAction();
		
		// Move to the first character after a close delimiter.
		
		index = findCharIndex(CLOSE_DELIMITER) + 1;
		
		VRTestAttribute attribute = new VRTestAttribute(name, value, action);
		return attribute;
	}

	private VRTestAction getAction() throws VRTestException {

		return VRTestAction.lookupAction(getString());
	}

	long getHandle() throws VRTestException {

		return getLong();
	}

	VRTestEventType getEventType() throws VRTestException {

		return VRTestEventType.lookupType(getString());
	}

	int getID() throws VRTestException {

		return getInt();
	}

}
