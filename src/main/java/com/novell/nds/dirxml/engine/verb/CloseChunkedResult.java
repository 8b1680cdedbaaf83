/*
 * Handles the subverb that ends a stored chunked result early. It reads a reserved 32-bit word
 * that must be zero and the result ID from the wire. It then checks the caller's rights on the
 * entry stored with that result and discards the result. Failures are logged as status error 9140
 * and thrown as DSErr codes.
 */
package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.wire.DSWire;
import com.novell.nds.wire.PositionInputStream;

import java.io.IOException;

/**
 * This class handles the DSVR_CLOSE_CHUNKED_RESULT subverb of the DirXMLVerbs
 * DVE.
 */

class CloseChunkedResult implements SubVerbHandler
{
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

            // An unknown or expired ID already throws -322 here through getResultEntryID, so
            // nothing is discarded. The check passes when the caller's entry rights share at least
            // one bit with the rights stored at registration.
            if (DirXMLVerbs.checkResultRights (resultID, clientEntryID) == false) {
                // -672: Caller lacks necessary rights
                // on the entry that was being queried
                throw new DSErr (-672);
            }

            // If this was the last stored result, the discard also cancels the shared timeout
            // task.
            DirXMLVerbs.discardResult (resultID);
            // Null tells the verb layer there is no reply data.
            return (null);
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
            StatusLog.logError (9140,
                                getSubVerbName(),
                                dserr.getLocalizedMessage());
            // DSErr is rethrown unchanged, so -641 for a nonzero reserved word, -322 and -672
            // reach the caller as they are.
            throw dserr;
        }
        catch (Throwable t) {
            StatusLog.logError (9140,
                                getSubVerbName(),
                                t.getLocalizedMessage());
            throw new DSErr (-255);
        }
    }

    public String getSubVerbName ()
    {
        return ("DSVR_CLOSE_CHUNKED_RESULT");
    }
}
