/*
 * Fills a VRTestClassSchema from a tokenizer by looping over peeked keyword tokens and consuming
 * only class keywords. NAME reads a string, ATTRIBUTE passes the same tokenizer to a nested
 * attribute parser, and every other class keyword reads a boolean. The loop stops at a non-class
 * keyword or at the end of input. After that, the schema must have both a name and at least one
 * attribute, because the schema treats its first attribute as the naming attribute.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestClassSchemaParser implements Constants {

	private boolean gotName;
	private VRTestClassSchema classSchema;
	private VRTestTokenizer tokenizer;

	VRTestClassSchemaParser(VRTestClassSchema aClassSchema,
	                        VRTestTokenizer aTokenizer)
						throws VRTestException {

		this.classSchema = aClassSchema;
		this.tokenizer = aTokenizer;
		gotName = false;
	}

	void parse() throws VRTestException {

		boolean done = false;

		do {
			VRTestToken token = tokenizer.peekNextToken();

			if (token instanceof VRTestKeywordToken) {

				VRTestKeyword keyword = ((VRTestKeywordToken)token).getKeyword();

				if (keyword instanceof VRTestClassKeyword) {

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
			throw new VRTestException("Parse Error!  No class schema name.");
		}

		// A class without any attribute has no naming attribute schema.

		if (!classSchema.enumAttributeSchemas().hasMoreElements()
			|| classSchema.getNamingAttributeSchema() == null) {
			throw new VRTestException(
				Errors.NoNamingAttributeSchema(classSchema.toString()));
		}
	}

	private void handleKeyword(VRTestKeyword keyword) throws VRTestException {

		if (keyword == VRTestKeyword.NAME) {
			gotName = true;
			handleName();
		} else if (keyword == VRTestKeyword.ATTRIBUTE) {
			handleAttribute();
		} else {
			handleBoolean(keyword);
		}
	}

	private void handleName() throws VRTestException {

		VRTestToken token = tokenizer.getNextToken();

		if (token instanceof VRTestStringToken) {

			classSchema.setName(((VRTestStringToken)token).getString());

		} else {

			throw new VRTestException("Parse Error!  Expecting string.");
		}

		return;
	}

	private void handleAttribute() throws VRTestException {

		VRTestAttributeSchema attributeSchema = new VRTestAttributeSchema();
		// The class's current case sensitivity is copied in as the attribute's default before the
		// attribute is parsed, so a CASESENSITIVE setting must come before ATTRIBUTE to affect it;
		// a later class-level change does not reach attributes already added.
		attributeSchema.setCaseSensitive(classSchema.isCaseSensitive());
		VRTestAttributeSchemaParser attributeParser =
			new VRTestAttributeSchemaParser(attributeSchema, tokenizer);
		attributeParser.parse();
		// The attribute is added only after its parser returns without error; the order of
		// addition decides which attribute becomes the naming one (the first).
		classSchema.addAttributeSchema(attributeSchema);
	}

	private void handleBoolean(VRTestKeyword keyword) throws VRTestException {

		boolean parameter = tokenizer.getBooleanValue();

		// A boolean read for any other keyword is discarded.
		if (keyword == VRTestKeyword.CONTAINER) {
			classSchema.setContainer(parameter);
		} else if (keyword == VRTestKeyword.CASESENSITIVE) {
			classSchema.setCaseSensitive(parameter);
		}

		return;
	}
}
