package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dhutil.VerbHandler;
import com.novell.nds.dhutil.VerbProcessor;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.NdsConstants;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.nds.wire.DSWire;
import com.novell.nds.wire.PositionInputStream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import novell.jclient.JCContext;
import novell.jclient.JCException;

/**
 * Handles the DirXML set and get extended verbs. This is a singleton.
 *
 */
public class DirXMLVerbs
{
    private static LocalizedMessageSource messageSource =
        new LocalizedMessageSource("com.novell.nds.dirxml.engine.verb.DirXMLVerbs");

    // Exception Messages
    private static final String NOT_INITIALIZED_MSG =
        "com.novell.dirxml.engine.verb.DirXMLVerbs has not been initialized";

    private static final int VERBOSE_TRACE = 10;
    // The string '{0}' is the name of the subverb about to be processed
    private static final String PROCESSING_SUBVERB =
        "dxv_proc";

    private static final String WIRE_DN =
        "dxv_todn";
    private static final String CONVERTED_DN =
        "dxv_tcdn";

    static int initCount = 0;
    static DirXMLVerbs instance = null;

    SetVerbHandler setHandler;
    GetVerbHandler getHandler;
    Map getMap;
    Map setMap;
    ChunkyResults verbResults;

    /**
     * Reference counted: only the first call builds the singleton and registers the verb handlers.
     * Each call must be paired with cleanup().
     */
    public static void initialize ()
        throws DSErr
    {
        if ((++initCount) == 1) {
            VerbProcessor.initialize();
            try {
                instance = new DirXMLVerbs ();
            }
            catch (Throwable t) {
                StatusLog.logError (9033,
                                    t);
                // Undoes the count increment and the VerbProcessor initialization when
                // construction fails.
                cleanup ();
                throw new DSErr (-255);
            }
        }
    }

    /**
     * Reverses initialize(). Handlers are unregistered only when the count returns to zero, and a
     * count driven negative by extra calls is clamped back to zero.
     */
    public static void cleanup ()
    {
        try {
            if ((--initCount) == 0) {
                if (instance != null) {
                    try {
                        VerbProcessor.unregisterHandler (121);
                        VerbProcessor.unregisterHandler (120);
                    }
                    finally {
                        // The instance is cleared even when unregistering throws, so a later
                        // initialize() builds a new one.
                        instance = null;
                    }
                }
                VerbProcessor.cleanup ();
            }
            else if (initCount < 0) {
                initCount = 0;
            }
        }
        catch (Throwable ignored) {
        }
    }

    private static void trace (String messageID, String param)
    {
        if (EngineTrace.staticTracer.getLevel() >= VERBOSE_TRACE) {
            EngineTrace.staticTracer.trace (messageID, 
                                            messageSource,
                                            param);
        }
    }

    /**
     * Converts a client DN into the slash form of this tree and returns its local entry ID. When
     * flag bit 2 is set, the string is passed through unchanged.
     */
    static long resolveDN (String flatDN, int flags)
        throws DSErr
    {
        // Bit 1 selects the first delimiter character; bit 2 skips conversion entirely.
        if ((flags & 2) == 0) {
            char[] delimiters;

            if ((flags & 1) != 0) {
                delimiters = "00..+=*\\".toCharArray();
            }
            else {
                delimiters = "10..+=*\\".toCharArray();
            }
            XdsDN dn = new XdsDN (flatDN, delimiters);
            String slashDN = dn.getDN (NdsConstants.SLASH_DELIMS_ARRAY);
            // Assumes a non-empty name; an empty slashDN throws here.
            if (slashDN.charAt (0) != '\\') {
                // If there is no leading backslash on the flat-name
                // representation of this name, determine whether the
                // name is a typeless one relative to the root, already
                // contains the tree name reference, or is relative to
                // some context in the tree.
                String treeName = MiscDS.getTreeName ();
                // Compares the leading "treeName\\" without ignoring case; a name shorter than
                // that is compared whole.
                String testName =
                    slashDN.substring (0, Math.min (treeName.length() + 1, slashDN.length()));
                if (testName.equalsIgnoreCase (treeName + '\\')) {
                    boolean hasValidContext = false;
                    try {
                        // Tests whether an object with the same name as the tree exists directly
                        // under the root. A lookup failure counts as absent.
                        long contextID =
                            DDSServ.getLocalEntryID ('\\' + treeName + '\\' + treeName);
                        if (contextID != -1) {
                            hasValidContext = true;
                        }
                    }
                    catch (DSErr err) {
                        // ignore
                    }
                    int firstBS = slashDN.indexOf ('\\');
                    // Without a context named after the tree, or without a separator,
                    // the name is taken relative to the root of the tree: insert a
                    // leading '\\' into the flat name.
                    if (hasValidContext == false || firstBS == -1) {
                        slashDN = '\\' + slashDN;
                    }
                    // If the tree name is repeated after the first separator, the
                    // name already holds the tree reference and only needs the
                    // leading backslash.
                    else {
                        testName =
                            slashDN.substring (firstBS + 1,
                                               Math.min (firstBS + treeName.length() + 1,
                                                         slashDN.length()));
                        if (testName.equalsIgnoreCase (treeName)) {
                            slashDN = '\\' + slashDN;
                        }
                        // Otherwise the name is relative to the tree's context of the
                        // same name; prefix the tree name.
                        else {
                            slashDN = '\\' + treeName + '\\' + slashDN;
                        }
                    }
                }
                // If we didn't find the tree name of this tree at the leading edge of
                // the caller-supplied flat name, insert it now. Substitute the sequence
                // '\\' + treeName + '\\' at the leading edge of the flat name.
                else {
                    slashDN = '\\' + treeName + '\\' + slashDN;
                }
            }
            trace (WIRE_DN, flatDN);
            flatDN = slashDN;
            trace (CONVERTED_DN, flatDN);
        }
        return (DDSServ.getLocalEntryID (flatDN));
    }

    /**
     * True only when the Entry Rights mask includes bit 0x10.
     */
    static boolean hasSupervisorRights (long entryID, long requestedBy)
        throws DSErr
    {
        long rights = getEntryRights (entryID, requestedBy);
        if ((rights & 0x10L) == 0) {
            return (false);
        }
        return (true);
    }

    /**
     * Effective Entry Rights of requestedBy on the entry entryID, read through a temporary local
     * context that is always freed.
     */
    static long getEntryRights (long entryID, long requestedBy)
        throws DSErr
    {
        JCContext ctx = null;
        long rights;
        try {
            ctx = MiscDS.createLocalContext();
            Entry entry = new Entry (entryID);
            entry.goTo (ctx);
            rights =
                ctx.getEffectivePrivileges (DDSServ.getLocalEntryName (requestedBy, 0),
                                            "[Entry Rights]");
        }
        catch (JCException jce) {
            // Directory client errors keep their own code; everything else becomes -255.
            throw new DSErr (jce.getErrorCode());
        }
        catch (Throwable t) {
            // -255 - DirXML Unexpected Condition
            throw new DSErr (-255);
        }
        finally {
            if (ctx != null) {
                ctx.free ();
                ctx = null;
            }
        }
        return (rights);
    }

    /**
     * Fails with a NullPointerException if called before initialize().
     */
    static int registerResult (byte[] result, int timeout, long entryID, long rightsBits)
        throws DSErr, IllegalStateException
    {
        return (instance.verbResults.registerResult (result,
                                                     timeout, entryID, rightsBits));
    }

    /**
     * True when the caller holds, on the result's entry, at least one of the rights bits stored
     * with the result. Throws -322 for unknown IDs.
     */
    static boolean checkResultRights (int resultID, long clientEntryID)
        throws DSErr
    {
        return ((getEntryRights (getResultEntryID (resultID), clientEntryID) &
                 instance.verbResults.getResultRightsBits (resultID)) != 0);
    }

    static long getResultEntryID (int resultID)
        throws DSErr
    {
        return (instance.verbResults.getResultEntryID (resultID));
    }

    static void discardResult (int resultID)
    {
        instance.verbResults.discardResult (resultID);
    }

    /**
     * Unlike the other delegates, this one reports a missing instance as IllegalStateException.
     */
    static byte[] getResultChunk (int resultID, int requestLength, int timeout)
        throws DSErr
    {
        if (instance == null) {
            throw new IllegalStateException (NOT_INITIALIZED_MSG);
        }
        return (instance.verbResults.getResultChunk (resultID, requestLength, timeout));
    }

    /**
     * Reads an int32 length followed by that many UTF-8 bytes; a length of 0 gives "". A single
     * read() returning fewer bytes is treated as EOF, even if more data would follow.
     */
    static String WGetUTF8String (InputStream in)
        throws IOException
    {
        int len = DSWire.WGetInt32 (in);
        // Boundary case of a null string that is represented
        // by a length of zero.
        if (len == 0) {
            return ("");
        }
        byte[] buf = new byte [len];
        int bytesRead = in.read (buf);
        if (bytesRead != len) {
            throw new EOFException ();
        }
        return (new String (buf, "UTF-8"));
    }

    // Private constructor - this class is a singleton.
    private DirXMLVerbs ()
        throws IllegalArgumentException, IllegalStateException
    {
        setHandler = new SetVerbHandler();
        getHandler = new GetVerbHandler();

        getMap = new HashMap ();
        setMap = new HashMap ();

        verbResults = new ChunkyResults ();

        // Subverb codes for verb 120 (set). Verb 121 (get) uses the map below; the codes must
        // match the client's numbering.
        setMap.put (new Integer (11),
                    new OpenDriverAction());
        setMap.put (new Integer (16),
                    new InitDriverObject());
        setMap.put (new Integer (18),
                    new CacheUtil());
        getMap.put (new Integer (12),
                    new GetChunkedResult());
        getMap.put (new Integer (13),
                    new CloseChunkedResult());
        getMap.put (new Integer (15),
                    new CheckObjectPassword());
        // Handlers are registered last, so no verb arrives before the maps are filled.
        VerbProcessor.registerHandler (setHandler, 120);
        VerbProcessor.registerHandler (getHandler, 121);
    }

    private class SetVerbHandler implements VerbHandler
    {
        /**
         * Reads the int32 subverb code and passes the rest of the stream to the mapped handler. An
         * unknown code gives -714.
         */
        public byte[] processVerb (long clientEntryID,
                                   byte[] query,
                                   int maxLength)
            throws DSErr
        {
            PositionInputStream in;
            int action;
            try {
                in = new PositionInputStream (new ByteArrayInputStream (query));
                action = DSWire.WGetInt32 (in);
            }
            catch (IOException ioe) {
                // -641 If the requested verb / subverb is not supported,
                // or the message is corrupt, etc.
                throw new DSErr (-641);
            }
            Object obj = setMap.get (new Integer (action));
            // The specified subverb is unknown or unsupported.
            if (obj == null) {
                throw new DSErr (-714);
            }
            SubVerbHandler handler = (SubVerbHandler)obj;
            EngineTrace.staticTracer.trace (PROCESSING_SUBVERB,
                                            messageSource, 
                                            handler.getSubVerbName());
            return (handler.processSubVerb (clientEntryID, action, in, maxLength));
        }

        public String getVerbName ()
        {
            return ("DSV_SET_REPLICATION_FILTER");
        }

    } // SetVerbHandler

    private class GetVerbHandler implements VerbHandler
    {
        /**
         * Same dispatch as the set handler, but uses getMap.
         */
        public byte[] processVerb
            (long clientEntryID, byte[] query, int maxLength)
            throws DSErr
        {
            PositionInputStream in;
            int action;
            try {
                in = new PositionInputStream (new ByteArrayInputStream (query));
                action = DSWire.WGetInt32 (in);
            }
            catch (IOException ioe) {
                // -641 If the requested verb / subverb is not supported,
                // or the message is corrupt, etc.
                throw new DSErr (-641);
            }
            Object obj = getMap.get (new Integer (action));
            // The specified subverb is unknown or unsupported.
            if (obj == null) {
                throw new DSErr (-714);
            }
            SubVerbHandler handler = (SubVerbHandler)obj;
            EngineTrace.staticTracer.trace (PROCESSING_SUBVERB,
                                            messageSource, 
                                            handler.getSubVerbName());
            return (handler.processSubVerb (clientEntryID, action, in, maxLength));
        }

        public String getVerbName ()
        {
            return ("DSV_GET_REPLICATION_FILTER");
        }

    } // GetVerbHandler
} // DirXMLVerbs
