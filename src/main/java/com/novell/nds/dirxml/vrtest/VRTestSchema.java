/*
 * Builds an in-memory schema from its serialized text. The constructor sets defaults, then hands
 * itself and a VRTestTokenizer to VRTestSchemaParser, which fills it through the package-private
 * setters and addClassSchema. After parsing, the constructor adds built-in attributes to the
 * classes. The object is filled only during construction, and the public methods read the result.
 * Class schemas are kept in parse order, and getClassSchema returns the first one whose equals
 * accepts the name.
 */
package com.novell.nds.dirxml.vrtest;

import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class VRTestSchema
    implements Constants, VRTestConstants, VRTestMetaData
{
    private String name;
    private boolean hierarchical;
    private boolean uniqueIDs;
    private boolean subtreeDelete;
    private boolean caseSensitive;
    private List classSchemas;

    private VRTestSchema()
    {
    }

    public VRTestSchema(String serializedSchema)
        throws VRTestException
    {
        if (serializedSchema == null)
        {
            throw new IllegalArgumentException(Errors.NullParam("streamedSchema"));
        }

        // These defaults apply when the text omits the matching flag: not hierarchical, unique IDs
        // on, no subtree delete, case sensitive.
        hierarchical = false;
        uniqueIDs = true;
        subtreeDelete = false;
        caseSensitive = true;
        classSchemas = new Vector();

        // Parse the serialized schema.
        VRTestTokenizer tokenizer = new VRTestTokenizer(serializedSchema);
        VRTestSchemaParser schemaParser = new VRTestSchemaParser(this, tokenizer);
        schemaParser.parse();

        // These run after parsing because they depend on the HIERARCHICAL, UNIQUEIDS and
        // CASESENSITIVE values the text set, and on all classes having been added.
        addObjectPaths();
        addUniqueIDs();
    }

    void setHierarchical(boolean isHierarchical)
    {
        hierarchical = isHierarchical;
    }

    void setName(String nameValue)
    {
        name = nameValue;
    }

    public String getName()
    {
        return name;
    }

    public boolean isHierarchical()
    {
        return hierarchical;
    }

    void setSubtreeDelete(boolean canSubtreeDelete)
    {
        subtreeDelete = canSubtreeDelete;
    }

    public boolean canSubtreeDelete()
    {
        return subtreeDelete;
    }

    void setUniqueIDs(boolean hasUniqueIDs)
    {
        uniqueIDs = hasUniqueIDs;
    }

    public boolean hasUniqueIDs()
    {
        return uniqueIDs;
    }

    void setCaseSensitive(boolean isCaseSensitive)
    {
        caseSensitive = isCaseSensitive;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    void addClassSchema(VRTestClassSchema classSchema)
    {
        classSchemas.add(classSchema);
    }

    /**
     * When hierarchical, gives each class that lacks "Object Path" a required, single-valued,
     * indexed, non-unique attribute that follows the schema's case sensitivity. The same
     * VRTestAttributeSchema instance is passed to every such class.
     */
    private void addObjectPaths()
        throws VRTestException
    {
        VRTestClassSchema classSchema;
        ListIterator c;
        VRTestAttributeSchema objectPath;

        if (hierarchical)
        {
            objectPath = new VRTestAttributeSchema();
            objectPath.setName("Object Path");
            objectPath.setMaxLength(OBJECT_PATH_MAXLENGTH);
            objectPath.setRequired(true);
            objectPath.setMultiValued(false);
            objectPath.setIndexed(true);
            objectPath.setUnique(false);
            objectPath.setCaseSensitive(caseSensitive);

            c = classSchemas.listIterator();
            while (c.hasNext())
            {
                classSchema = (VRTestClassSchema) c.next();
                if (classSchema.getAttributeSchema("Object Path") == null)
                {
                    classSchema.addAttributeSchema(objectPath);
                }
            }
        }
    }

    /**
     * When unique IDs are on, gives each class that lacks "Unique Id" a required, single-valued,
     * indexed, unique, read-only and case-insensitive attribute. A class that already declares one
     * keeps its own definition.
     */
    private void addUniqueIDs()
        throws VRTestException
    {
        VRTestClassSchema classSchema;
        ListIterator c;
        VRTestAttributeSchema uniqueID;

        if (uniqueIDs)
        {
            uniqueID = new VRTestAttributeSchema();
            uniqueID.setName("Unique Id");
            uniqueID.setMaxLength(UNIQUE_ID_MAXLENGTH);
            uniqueID.setRequired(true);
            uniqueID.setMultiValued(false);
            uniqueID.setIndexed(true);
            uniqueID.setUnique(true);
            uniqueID.setCaseSensitive(false);
            uniqueID.setReadOnly(true);

            c = classSchemas.listIterator();
            while (c.hasNext())
            {
                classSchema = (VRTestClassSchema) c.next();
                if (classSchema.getAttributeSchema("Unique Id") == null)
                {
                    classSchema.addAttributeSchema(uniqueID);
                }
            }
        }
    }

    public VRTestClassSchema getClassSchema(String someName)
    {
        VRTestClassSchema classSchema;
        ListIterator c;

        // A null name matches nothing and never reaches the class schemas' equals.
        if (someName == null)
        {
            return null;
        }

        c = classSchemas.listIterator();
        while (c.hasNext())
        {
            classSchema = (VRTestClassSchema) c.next();
            if (classSchema.equals(someName))
            {
                return classSchema;
            }
        }

        return null;
    }

    /**
     * Returns the internal list itself, not a copy, so changes made through it alter this schema.
     */
    public List getClassSchemas()
    {
        return classSchemas;
    }
}
