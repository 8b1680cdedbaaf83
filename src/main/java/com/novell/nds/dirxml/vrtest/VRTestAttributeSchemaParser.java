/*
 * Fills a VRTestAttributeSchema from a shared tokenizer by reading keyword and value pairs until
 * it meets a keyword that is not an attribute keyword, or until the tokens run out. parse peeks at
 * each token and consumes only attribute keywords. It then sends each keyword to a handler that
 * reads the value token after it: a string for the name, an integer for the maximum length, and a
 * boolean for the remaining flags. The stopping keyword is peeked but never consumed, so the
 * enclosing parser reads it next. A name must appear, or parsing fails.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestAttributeSchemaParser implements Constants {

	/**
	 * Set once NAME is seen; parse checks it after the loop so that a schema without a name is
	 * rejected.
	 */
	private boolean gotName;
	private VRTestAttributeSchema attributeSchema;
	private VRTestTokenizer tokenizer;

	VRTestAttributeSchemaParser(VRTestAttributeSchema anAttributeSchema,
	                            VRTestTokenizer aTokenizer) {

		this.attributeSchema = anAttributeSchema;
		this.tokenizer = aTokenizer;
		gotName = false;
	}

	void parse() throws VRTestException {

		boolean done = false;

		do {
			// Peeking rather than reading leaves a non-attribute keyword in the stream for the
			// caller; for example, the next class-level keyword ends this attribute.
			VRTestToken token = tokenizer.peekNextToken();

			if (token instanceof VRTestKeywordToken) {
				VRTestKeyword keyword = ((VRTestKeywordToken)token).getKeyword();

				if (keyword instanceof VRTestAttributeKeyword) {
					tokenizer.consumeToken();
					handleKeyword(keyword);
				} else {
					done = true;
				}
			} else if (token != null) {
				throw new VRTestException("Parse Error!  Expecting keyword.");
			} else {
				done = true;
			}
		} while (!done);

		if (!gotName) {
			throw new VRTestException("Parse Error!  No attribute schema name.");
		}
	}
	
	private void handleKeyword(VRTestKeyword keyword) throws VRTestException {

		if (keyword == VRTestKeyword.NAME) {
			gotName = true;
			handleName();
		} else if (keyword == VRTestKeyword.MAXLENGTH) {
			handleMaxLength();
		} else {
			// Any attribute keyword other than NAME and MAXLENGTH is treated as taking a boolean
			// value; a keyword that matches none of the flags still consumes its value but sets
			// nothing.
			handleBoolean(keyword);
		}
	}

	private void handleName() throws VRTestException {

		VRTestToken token = tokenizer.getNextToken();

		if (token instanceof VRTestStringToken) {
			attributeSchema.setName(((VRTestStringToken)token).getString());
		} else {
			throw new VRTestException("Parse Error!  Expecting string.");
		}

		return;
	}

	private void handleMaxLength() throws VRTestException {

		VRTestToken token = tokenizer.getNextToken();

		if (token instanceof VRTestIntegerToken) {
			attributeSchema.setMaxLength(
				((VRTestIntegerToken)token).getInt());
		} else {
			throw new VRTestException("Parse Error!  Expecting integer.");
		}

		return;
	}

	private void handleBoolean(VRTestKeyword keyword) throws VRTestException {

		boolean parameter = tokenizer.getBooleanValue();

		if (keyword == VRTestKeyword.REQUIRED) {
			attributeSchema.setRequired(parameter);
		} else if (keyword == VRTestKeyword.MULTIVALUED) {
			attributeSchema.setMultiValued(parameter);
		} else if (keyword == VRTestKeyword.INDEXED) {
			attributeSchema.setIndexed(parameter);
		} else if (keyword == VRTestKeyword.CASESENSITIVE) {
			attributeSchema.setCaseSensitive(parameter);
		} else if (keyword == VRTestKeyword.UNIQUE) {
			attributeSchema.setUnique(parameter);
		} else if (keyword == VRTestKeyword.READONLY) {
			attributeSchema.setReadOnly(parameter);
		}

		return;
	}
}
