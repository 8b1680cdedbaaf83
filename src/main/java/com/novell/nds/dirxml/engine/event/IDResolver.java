package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;

/**
 * The IDResolver interface is implemented by classes that need to
 * resolve distinguished names from NDS entry IDs
 */
public interface IDResolver {
    /**
     * Get the schema name associated with an NDS attribute or entry
     *
     * @param pID The NDS ID whose name is requested
     *
     * @return The NDS name of this entry ID
     *
     * @exception DSErr NDS returned an error looking up this NDS ID
     */
    String getLocalSchemaName(long pID) throws DSErr;
    /**
     * Get the schema name associated with an NDS attribute or entry
     *
     * @param pID The NDS ID whose name is requested
     * @param pShort Whether the short or long name is requested
     *
     * @return The NDS name of this entry ID
     *
     * @exception DSErr NDS returned an error looking up this NDS ID
     */
    String getLocalSchemaName(long pID, boolean pShort) throws DSErr;
    /**
     * Get the entry name associated with a NDS entry.
     *
     * @param pID The NDS ID whose name is requested
     * @param pForm The distinguished name format to return
     *
     * @return The NDS name of this entry ID as a string rep. of a dn
     *
     * @exception DSErr NDS returned an error looking up this NDS ID
     */
    String getLocalEntryName(long pID, int pForm) throws DSErr;
}
