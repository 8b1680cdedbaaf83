package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.wire.DSWire;
import com.novell.nds.wire.PositionInputStream;

import java.io.IOException;

/**
 * This class handles the DSVR_GET_CHUNKED_RESULT subverb of the DirXMLVerbs
 * DVE.
 */

class GetChunkedResult implements SubVerbHandler
{
    private static final int MAX_TIMEOUT = 10;

    /**
     * Returns the next chunk of a stored result. Wire layout: reserved int32 (0), result ID,
     * timeout in minutes 0..10. At most maxLength bytes are returned; null means the data is
     * exhausted.
     */
    public byte[] processSubVerb
        (long clientEntryID, int command, PositionInputStream input, int maxLength)
        throws DSErr
    {
        try {
            int reserved1 = DSWire.WGetInt32 (input);
            if (reserved1 != 0) {
                throw new DSErr (-641);
            }
            int resultID = DSWire.WGetInt32 (input);
            int timeout = DSWire.WGetInt32 (input);
            // A timeout of 0 is accepted here and adds no time to the expiry.
            if (timeout < 0 || timeout > MAX_TIMEOUT) {
                StatusLog.logError (9137,
                                    new Integer (timeout),
                                    getSubVerbName());
                // -641 If the requested verb / subverb is not supported,
                // or the message is corrupt, etc.
                throw new DSErr (-641);
            }

            // The rights check also confirms that the ID exists, so a bad ID fails with -322
            // before any read.
            if (DirXMLVerbs.checkResultRights (resultID, clientEntryID) == false) {
                // -672: Caller lacks necessary rights
                // on the entry that was being queried
                throw new DSErr (-672);
            }

            byte[] result =
                DirXMLVerbs.getResultChunk (resultID, maxLength, timeout);
            return (result);
        }
        catch (IOException ioe) {
            // -641 If the requested verb / subverb is not supported,
            // or the message is corrupt, etc.
            StatusLog.logError (9140,
                                getSubVerbName(),
                                ioe.getLocalizedMessage());
            throw new DSErr (-641);
        }
        catch (DSErr dserr) {
            // DSErr codes pass through unchanged after logging; other failures become -641 or
            // -255.
            StatusLog.logError (9140,
                                getSubVerbName(),
                                dserr.getLocalizedMessage());
            throw dserr;
        }
        catch (Throwable t) {
            StatusLog.logError (9140,
                                getSubVerbName(),
                                t.getLocalizedMessage());
            throw new DSErr (-255);
        }
    }

    /**
     * Name used in trace and status log messages.
     */
    public String getSubVerbName ()
    {
        return ("DSVR_GET_CHUNKED_RESULT");
    }
}
