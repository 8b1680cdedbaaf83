package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestAttribute;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;

import java.util.List;

/**
 * The fixed top of the application tree. It has no name or path and uses a one-backslash DN, and
 * move parents use its association when a container is the root.
 */
class VRTestRootObject
    extends VRTestObject
    implements Constants
{
    static final String NAME = null;
    static final String PATH = null;
    /**
     * The Java literal "\\" is a single backslash character. childPath starts as the same string.
     */
    static final String DN = "\\";
    private String childPath = DN;

    VRTestRootObject()
    {
        super(NAME, PATH, DN, "0");
    }

    String extractAssociationText()
    {
        return(association);
    }

    /**
     * The root object has no attributes, so no attribute is ever found.
     *
     * @param   someName    The attribute name for which to look.
     *
     * @return  Always <code>null</code>.
     */
    VRTestAttribute getAttributeByName(String someName)
    {
        return(null);
    }

    /**
     * Get the attributes associated with this VRTEst object instance.
     *
     * @return  The attribute list from which each attribute for this object
     *          can be extracted.
     */
    List getAttributes()
    {
        return(attributes.attributes());
    }

    /**
     * Get the attributes associated with this VRTEst object instance.
     * The filter is ignored.
     *
     * @return  The attribute list from which each attribute for this
     *          object can be extracted.
     */
    List getAttributes(VRTestAttributeFilter filter)
    {
        return(attributes.attributes());
    }

    /**
     * Get the class name this instance of VRTEst object.
     *
     * @return  The class name.
     */
    String getClassName()
    {
        return(className);
    }

    /**
     * Get the class schema for this VRTEst object instance.
     *
     * @return  The class schema object.
     */
    VRTestClassSchema getClassSchema()
    {
        return(classSchema);
    }

    /**
     * Get the distinguished name associated with this VRTEst object instance.
     *
     * @return  The DN.
     */
    String getDN()
    {
        return(dn);
    }

    /**
     * Get the name associated with this VRTEst object instance.
     *
     * @return  The name.
     */
    String getName()
    {
        return(name);
    }

    /**
     * Get the path associated with this VRTEst object instance.
     *
     * @return  The path.
     */
    String getPath()
    {
        return(path);
    }

    boolean hasAssociation(String someAssociation)
    {
        // A null argument returns false instead of reaching compareTo.
        if (someAssociation == null)
        {
            return(false);
        }

        // compareTo equal to zero means an exact, case-sensitive match.
        return(this.association.compareTo(someAssociation) == SAME_STRING);
    }

    boolean hasDN(String someDN)
    {
        if (someDN == null)
        {
            return(false);
        }

        return(this.dn.compareTo(someDN) == SAME_STRING);
    }

    /**
     * childPath is private and only set at its declaration, so this always returns DN.
     */
    String getChildPath()
    {
        return(childPath);
    }

    boolean hasName(String someName)
    {
        // == compares references. A null argument matches only when name is null, and an equal
        // string in a different object does not match.
        return(someName == name);
    }
}
