/*
 * Reads the top level of a serialized schema from a shared tokenizer and writes what it finds into
 * a VRTestSchema. Each keyword is followed by its value. SCHEMA takes a string name, and CLASS
 * takes a class body parsed by VRTestClassSchemaParser on the same tokenizer. Any other keyword
 * takes TRUE or FALSE.
 */
package com.novell.nds.dirxml.vrtest;

class VRTestSchemaParser
    implements Constants
{
    private VRTestSchema schema;
    private VRTestTokenizer tokenizer;

    VRTestSchemaParser(VRTestSchema aSchema, VRTestTokenizer aTokenizer)
        throws VRTestException
    {
        this.schema = aSchema;
        this.tokenizer = aTokenizer;
    }

    void parse()
        throws VRTestException
    {
        VRTestToken token;

        token = tokenizer.getNextToken();
        // The loop stops at NO_MORE_TOKEN, compared by identity; every other top-level token must
        // be a keyword.
        while (token != NO_MORE_TOKEN)
        {
            if (token instanceof VRTestKeywordToken == false)
            {
                throw new VRTestException("Parse Error!  Expecting keyword.");
            }
            handleKeyword(((VRTestKeywordToken) token).getKeyword());
            token = tokenizer.getNextToken();
        }
    }

    private void handleKeyword(VRTestKeyword keyword)
        throws VRTestException
    {
        if (keyword == VRTestKeyword.SCHEMA)
        {
            handleName();
        }
        else if (keyword == VRTestKeyword.CLASS)
        {
            handleClass();
        }
        else
        {
            handleBoolean(keyword);
        }
    }

    private void handleName()
        throws VRTestException
    {
        VRTestToken token = tokenizer.getNextToken();
        if (token instanceof VRTestStringToken)
        {
            schema.setName(((VRTestStringToken) token).getString());
        }
        else
        {
            throw new VRTestException("Parse Error!  Expecting string.");
        }
    }

    private void handleClass()
        throws VRTestException
    {
        VRTestClassSchema classSchema = new VRTestClassSchema();
        // The class copies the schema's case sensitivity as it stands at this moment, so
        // CASESENSITIVE must come before CLASS to affect that class.
        classSchema.setCaseSensitive(schema.isCaseSensitive());

        VRTestClassSchemaParser classParser =
                new VRTestClassSchemaParser(classSchema, tokenizer);
        classParser.parse();
        // The class is added only after its body parses; if parsing throws, it is left out.
        schema.addClassSchema(classSchema);
    }

    private void handleBoolean(VRTestKeyword keyword)
        throws VRTestException
    {
        // A value is read for every keyword that reaches here; keywords other than the four below
        // consume it but change no field.
        boolean parameter = tokenizer.getBooleanValue();

        if (keyword == VRTestKeyword.CASESENSITIVE)
        {
            schema.setCaseSensitive(parameter);
        }
        else if (keyword == VRTestKeyword.HIERARCHICAL)
        {
            schema.setHierarchical(parameter);
        }
        else if (keyword == VRTestKeyword.SUBTREEDELETE)
        {
            schema.setSubtreeDelete(parameter);
        }
        else if (keyword == VRTestKeyword.UNIQUEIDS)
        {
            schema.setUniqueIDs(parameter);
        }
    }
}
