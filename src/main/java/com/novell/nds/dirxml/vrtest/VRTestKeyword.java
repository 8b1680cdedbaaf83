/*
 * Defines the fixed set of words the schema tokenizer recognises, each as one shared instance
 * whose subclass marks the level where the word belongs. VRTestTokenizer turns a scanned word into
 * one of these through getKeyword, and the parsers then test it with ==. That works because
 * getKeyword hands back the very constants declared here rather than new objects. Words outside
 * the set make getKeyword return null.
 */
package com.novell.nds.dirxml.vrtest;

abstract class VRTestKeyword
    implements Constants
{
        /**
         * Each constant's text is what must appear in the serialized schema, so changing it
         * changes the accepted input.
         */
        static final VRTestKeyword SCHEMA = new VRTestSchemaKey("SCHEMA");

        static final VRTestKeyword CLASS = new VRTestSchemaKey("CLASS");

        static final VRTestKeyword HIERARCHICAL =
                new VRTestSchemaKey("HIERARCHICAL");

        static final VRTestKeyword SUBTREEDELETE =
                new VRTestSchemaKey("SUBTREEDELETE");

        static final VRTestKeyword UNIQUEIDS = new VRTestSchemaKey("UNIQUEIDS");

        static final VRTestKeyword ATTRIBUTE = new VRTestClassKey("ATTRIBUTE");

        static final VRTestKeyword CONTAINER = new VRTestClassKey("CONTAINER");

        static final VRTestKeyword REQUIRED = new VRTestAttributeKey("REQUIRED");

        static final VRTestKeyword MULTIVALUED =
                new VRTestAttributeKey("MULTIVALUED");

        static final VRTestKeyword INDEXED = new VRTestAttributeKey("INDEXED");

        static final VRTestKeyword UNIQUE = new VRTestAttributeKey("UNIQUE");

        static final VRTestKeyword READONLY = new VRTestAttributeKey("READONLY");

        static final VRTestKeyword MAXLENGTH = new VRTestAttributeKey("MAXLENGTH");

        static final VRTestKeyword NAME = new VRTestSharedKey("NAME");

        static final VRTestKeyword CASESENSITIVE =
                new VRTestSharedKey("CASESENSITIVE");

        /**
         * TRUE and FALSE are the only values VRTestTokenizer.getBooleanValue accepts after a flag
         * keyword.
         */
        static final VRTestKeyword TRUE = new VRTestBooleanKey("TRUE");

        static final VRTestKeyword FALSE = new VRTestBooleanKey("FALSE");

        protected String value;

    protected VRTestKeyword(String aValue)
    {
        value = aValue;
    }

    public final String toString()
    {
        return value;
    }

    /**
     * This is an overload, not Object.equals: it compares the stored text with String.compareTo
     * against SAME_STRING, so the argument must not be null.
     */
    final boolean equals(String string)
    {
        return value.compareTo(string) == SAME_STRING;
    }

    /**
     * Tests the candidate against each constant in turn and returns the matching shared instance.
     * When none match it returns null, which VRTestTokenizer reports as an unsupported identifier.
     */
    static VRTestKeyword getKeyword(String string)
    {
        if (SCHEMA.equals(string))
        {
            return SCHEMA;
        }

        if (CLASS.equals(string))
        {
            return CLASS;
        }

        if (HIERARCHICAL.equals(string))
        {
            return HIERARCHICAL;
        }

        if (SUBTREEDELETE.equals(string))
        {
            return SUBTREEDELETE;
        }

        if (UNIQUEIDS.equals(string))
        {
            return UNIQUEIDS;
        }

        if (ATTRIBUTE.equals(string))
        {
            return ATTRIBUTE;
        }

        if (CONTAINER.equals(string))
        {
            return CONTAINER;
        }

        if (REQUIRED.equals(string))
        {
            return REQUIRED;
        }

        if (MULTIVALUED.equals(string))
        {
            return MULTIVALUED;
        }

        if (INDEXED.equals(string))
        {
            return INDEXED;
        }

        if (UNIQUE.equals(string))
        {
            return UNIQUE;
        }

        if (READONLY.equals(string))
        {
            return READONLY;
        }

        if (MAXLENGTH.equals(string))
        {
            return MAXLENGTH;
        }

        if (NAME.equals(string))
        {
            return NAME;
        }

        if (CASESENSITIVE.equals(string))
        {
            return CASESENSITIVE;
        }

        if (TRUE.equals(string))
        {
            return TRUE;
        }

        if (FALSE.equals(string))
        {
            return FALSE;
        }

        return null;
    }
}
