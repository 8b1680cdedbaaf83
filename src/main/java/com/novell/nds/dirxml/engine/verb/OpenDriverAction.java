package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.DriverEntry;
import com.novell.nds.dirxml.engine.DriverList;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.wire.DSWire;
import com.novell.nds.wire.PositionInputStream;
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * This class handles the DSVR_OPEN_DRIVER_ACTION subverb of the DirXMLVerbs
 * DVE.
 */
class OpenDriverAction implements SubVerbHandler
{
    private static final int DEFAULT_TIMEOUT = 1;
    private static final int MAX_TIMEOUT = 10;

    /**
     * Submits an XML action to a running driver and stores the serialized reply. Returns 8 bytes:
     * the result ID and the total length, which the client then fetches with GET_CHUNKED_RESULT.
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
            int dn_flags = DSWire.WGetInt32 (input);
            long entryID = DirXMLVerbs.resolveDN (DSWire.WGetString (input), dn_flags);
            if (DirXMLVerbs.hasSupervisorRights (entryID, clientEntryID) == false) {
                // -672: Caller lacks necessary rights
                // on the entry that was being queried
                throw new DSErr (-672);
            }

            // The timeout field is 32-bit aligned after the variable-length DN string.
            DSWire.WGetAlign32 (input);
            int timeout = DSWire.WGetInt32 (input);

            if (timeout < 0 || timeout > MAX_TIMEOUT) {
                StatusLog.logError (9137,
                                    new Integer (timeout),
                                    getSubVerbName());
                // -641 If the requested verb / subverb is not supported,
                // or the message is corrupt, etc.
                throw new DSErr (-641);
            }
            // 0 means the default of 1 minute; the valid range is 0..10.
            if (timeout == 0) {
                timeout = DEFAULT_TIMEOUT;
            }
            byte[] actionData = DSWire.WGetData (input);
            XMLParser parser = XMLParserFactory.newParser();
            Document action =
                parser.parse (new ByteArrayInputStream (actionData));
            // The raw bytes are released once parsed, to free memory.
            actionData = null;
            if (parser.anyErrors()) {
                StatusLog.logError (9138,
                                    getSubVerbName(),
                                    parser.getErrorMsgString());
                // -641 If the requested verb / subverb is not supported,
                // or the message is corrupt, etc.
                throw new DSErr (-641);
            }
            // Fails when the driver for the entry is not loaded and running.
            DriverEntry entry = DriverList.findEntry (entryID);
            if (entry == null) {
                StatusLog.logError (9139,
                                    getSubVerbName(),
                                    DDSServ.getLocalEntryName(entryID,0));
                // -641 If the requested verb / subverb is not supported for the
                // specified driver object (because it is not loaded and running)
                // or the message is corrupt, etc.
                throw new DSErr (-641);
            }
            Document actionResult = entry.submitAction (action);
            action = null;
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DOMWriter writer =
                new DOMWriter (actionResult, bytesOut, "UTF-8");
            writer.write();
            writer.flush();
            bytesOut.close();
            actionData = bytesOut.toByteArray();
            // 16L is the Supervisor bit, so later fetches and closes require Supervisor rights on
            // the driver entry, matching the check above.
            int resultID =
                DirXMLVerbs.registerResult (actionData, timeout, entryID, 16L);
            // The internals of the registration and discard methods will ensure
            // that the result is timed out and discarded from the list.
            bytesOut = new ByteArrayOutputStream (8);
            DSWire.WPutInt32 (bytesOut, resultID);
            DSWire.WPutInt32 (bytesOut, actionData.length);
            bytesOut.close();
            return (bytesOut.toByteArray());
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
        return ("DSVR_OPEN_DRIVER_ACTION");
    }
}
