/*
 * Handles the subverb that passes a directory entry to ControlValues.writeToDriver. It reads a
 * reserved word that must be zero, a DN flags word and a DN string. It resolves the DN to a local
 * entry ID and requires the caller to hold the Supervisor entry right (bit 0x10) on that entry. An
 * empty array is returned on success. Failures are logged as status error 9140 and rethrown as
 * DSErr codes: -641 for bad wire data, -672 for missing rights, -255 for anything unexpected.
 */
package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.controls.ControlValues;
import com.novell.nds.wire.DSWire;
import com.novell.nds.wire.PositionInputStream;

import java.io.IOException;

class InitDriverObject implements SubVerbHandler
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
            int dn_flags = DSWire.WGetInt32 (input);
            // With flag bit 2 set, the string is looked up as given. Otherwise it is parsed as a
            // dotted name, with bit 1 choosing the delimiter set, and converted to a backslash
            // name rooted at the tree name.
            long entryID = DirXMLVerbs.resolveDN (DSWire.WGetString (input), dn_flags);
            if (DirXMLVerbs.hasSupervisorRights (entryID, clientEntryID) == false) {
                // -672: Caller lacks necessary rights
                // on the entry that was being queried
                throw new DSErr (-672);
            }

            ControlValues value = new ControlValues (EngineTrace.staticTracer);
            value.writeToDriver (entryID);

            // A zero-length array, not null, is returned as the success reply.
            byte[] result = new byte [0];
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
            StatusLog.logError (9140,
                                getSubVerbName(),
                                dserr.getLocalizedMessage());
            throw dserr;
        }
        catch (Throwable t) {
            StatusLog.logError (9140,
                                getSubVerbName(),
                                t.getLocalizedMessage());
            // Any other failure, such as a runtime exception from ControlValues, is reported as
            // -255.
            throw new DSErr (-255);
        }
    }

    public String getSubVerbName ()
    {
        return ("DSVR_INIT_DRIVER_OBJECT");
    }
}
