package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.wire.PositionInputStream;

/**
 * Classes that act as subverb handlers must implement this interface.
 *
 */
public interface SubVerbHandler
{
    /**
     * Implementations process subverbs from their superclass verb
     * and return results to it.
     *
     * @param clientEntryID    Is the entry ID of the object or JClient requesting
     *                         the verb to be handled.
     * @param command          The extended verb command that was invoked.
     * @param input            The data wire containing the verb command and
     *                         any optional data parameters.
     * @param maxLength        The maximum length of the wire containing the
     *                         results of the verb.
     * @return                 The result of the subverb as an array of bytes.
     * @exception DSErr        Thrown if the subverb cannot be processed.
     */

    public byte[] processSubVerb (long clientEntryID,
                                  int command,
                                  PositionInputStream input,
                                  int maxLength)
        throws DSErr;

    /**
     * Return a String representation of the subverb invoked that will
     * be passed in and used by the implementing class.
     *
     */
    public String getSubVerbName();
}
