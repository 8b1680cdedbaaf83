package com.novell.nds.dirxml.engine;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCException;
import novell.jclient.JClient;

/**
 * This class provides information about an Entry.
 */
public class Entry
{
    /**
     * This is the value when the entry ID is invalid.
     */
    public static final long INVALID_ID = -1;

    /**
     * This holds the DN of the entry.
     */
    private String dn = null;

    /**
     * This holds the entry ID of the entry.
     */
    private long entryID = INVALID_ID;
    
    /**
     * This holds the associations value of the entry.
     */
    private String associationValue = null;
    
    /**
     * This holds the associations state of the entry.
     */
    private int associationState = 
         -16777210;
    
    /**
     * This creates an Entry object using the given DN
     */
    public Entry(String dn)
    {
        this.dn = dn;
    }

    /**
     * This creates an Entry object using the given entry ID
     */
    public Entry(long entryID)
    {
        this.entryID = entryID;
    }

    /**
     * This creates an Entry object using the given DN and entry ID
     */
    public Entry(String dn, long entryID)
    {
        this.dn = dn;
        this.entryID = entryID;
    }

    /**
     * This returns the DN
     */
    public String getDN()
    {
        return dn;
    }

    /**
     * This returns the entryID
     */
    public long getEntryID()
    {
        return entryID;
    }
    
    /**
     * This sets the association value
     */
    public void setAssociationValue(String value)
    {
        associationValue = value;
    }

    /**
     * This sets the association state
     */
    public void setAssociationState(int state)
    {
        associationState = state;
    }
    
    /**
     * This gets the association value
     */
    public String getAssociationValue()
    {
        return associationValue;
    }

    /**
     * This gets the association state
     */
    public int getAssociationState()
    {
        return associationState;
    }
    
    /**
     * This sets the entry ID in the JCContext to use the Entry for 
     * JClient calls.
     * @param jcContext: the JCContext of a connection to the directory
     * @exception JCException: if the entry is in an invalid state (having no 
     * defined DN nor entry ID).
     */
    public void goTo(JCContext jcContext) throws JCException
    {
        // An existing entry ID takes priority over the DN, and the DN is only resolved when there
        // is no ID.
        if (entryID != INVALID_ID)
        { // we have an entry ID
            jcContext.setEntryID(entryID);
        }
        else 
        {
            if (dn != null)
            {
                // we don't have an entry ID but we have have a DN
                jcContext.nameToID(1, dn);
                entryID = jcContext.getEntryID();
            }
            else // this is not a valid object
            { 
                // we should never be in this case
                throw new JCException(-252);
            }
        }
    }

    /**
     * This initializes the DN of the Entry from the jcContext
     * the jcContext may have its scope changed.
     */
    public void initDN(JCContext jcContext) throws JCException
    {
        // goTo runs first, so the entry info describes this entry and, if there was no ID, the
        // resolved ID is stored.
        goTo(jcContext);
        JCEntryInfo jcEntryInfo = JClient.getEntryInfo(jcContext,
                                                       8192);
        try
        {
          dn = jcEntryInfo.getEntryDN().toString();
        }
        catch (JCEntryInfoEmptyFieldException e)
        {
          // A missing DN field is reported as a JCException, so callers only have one exception
          // type to handle.
          throw new JCException(-601);
        }
    }
}
