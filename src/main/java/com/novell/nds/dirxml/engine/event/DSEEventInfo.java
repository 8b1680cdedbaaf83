/*
 * Decodes one cached directory change event from a length-prefixed binary record and later renders
 * it as XML event elements appended to caller-supplied input elements. The static construct,
 * validate and isValidEventStart methods mark the stream, check the size prefix, marker bytes,
 * type and version, and then reset the stream. Only construct then advances past the record.
 * Factory methods build resync, modify and move events directly from an entry ID. toXML stores the
 * context, driver DN, end event and raw flag in fields for one call, dispatches on the event type
 * to a construct method, and clears those fields on exit; the helpers read them, so they only work
 * inside toXML.
 */
package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dhutil.NMASSimplePwd;
import com.novell.nds.dhutil.SPMAgent;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.Association;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.NdsConstants;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.cache.CorruptCacheException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;
import com.novell.nds.dirxml.util.XdsDN;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import novell.jclient.JCCIstringValue;
import novell.jclient.JCContext;
import novell.jclient.JCCounterValue;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds a cached event.
 */
public final class DSEEventInfo {

    /**
     * Version byte every non-ignore record must carry; the stream constructor rejects any other
     * value with CorruptCacheException.
     */
    public static final byte DXEVENT_VERSION = 1;

    // 4bytes "aZbY" + 1byte type + 1byte version + 4bytes timestamp and 2bytes subtime
    public static final int EVENT_MIN_SIZE =
        4 + 1 + 1 + 4 + 2;

    // anything bigger than 128kbytes is corrupt event
    public static final int EVENT_MAX_SIZE = 0x20000;

    /**
     * Bytes that follow the size prefix at the start of every record; the readers compare them
     * byte for byte to detect a misaligned or damaged stream.
     */
    public static final byte [] MAGIC_MARKER = new byte[]{ 'a', 'Z', 'b', 'Y'};

    /**
     * Identity of the entry an event refers to. The stream constructor reads the entry ID, class
     * ID and DN, prefers the locally resolved class name and DN over the stored ones, and then
     * reads the stored associations. The ID-only constructor leaves the class unknown until
     * freshen runs.
     */
    public static class ObjectID {
        long entryID;   // NDS entry ID
        String dn;      // entry DN
        long classID;   // schema ID of class at time of event
        String className;      // class name at time of event
        /**
         * Stays null when the stream holds no associations, and is never set by the ID-only
         * constructor; constructEventOp then looks the associations up in the directory.
         */
        AssociationValue associations[] = null;

        /**
         * Read order is fixed by the record layout: entry ID, class schema ID, DN string,
         * association count, then that many association records.
         */
        ObjectID( DxEventInputStream bb ) throws IOException {
            entryID = bb.readEntryID();
            classID = bb.readSchemaID();
            dn = bb.readString();

            // An unknown class ID does not fail the read; the name becomes BAD_SCHEMA_NAME and a
            // warning carrying the class ID is logged.
            try {
                className = DDSIndirect.getLocalSchemaName( classID );
            } catch ( DSErr de ) {
                className = BAD_SCHEMA_NAME;
                StatusLog.logWarning(8022,
                    new Integer( (int)classID ));
            }
            // The DN from the stream is only a fallback: a current local name for the entry ID
            // replaces it, so the entry is reported under its present DN.
            try {
                dn = DDSIndirect.getLocalEntryName( entryID, 16 );
            } catch ( DSErr de ) {
                // keep the dn read from the stream
            }

            // A count of zero leaves associations null rather than an empty array.
            int cnt = bb.readUTF8Length();
            if ( cnt > 0 ) {
                associations = new AssociationValue[ cnt ];
                for ( int iii = 0; iii < cnt; iii++ ) {
                    associations[ iii ] = new AssociationValue(bb);
                }
            }
        }

        /**
         * Used by the factory methods; a failed DN lookup leaves dn null, and className stays
         * null, so constructEventOp writes no class-name unless freshen fills it.
         */
        ObjectID( long id ) {
            entryID = id;
            classID = -1; // assume unknown
            dn = null;
            className = null;

            try {
                dn = DDSIndirect.getLocalEntryName( entryID, 16 );
            } catch ( DSErr de ) {
                // dn stays null
            }
        }

        /**
         * Reads the entry's current base class through a duplicated context, so the caller's
         * context keeps its own entry ID. On any failure the previous class information is kept,
         * and the duplicate is freed in the finally block whether or not the reads succeed.
         */
        void freshen(JCContext context) {
            JCContext localContext = null;
            try {
                localContext = context.duplicate();
                localContext.setEntryID(entryID);
                className = JClient.getEntryInfo(localContext, 2048).getBaseClass();
                // The class ID is derived from the freshly read name; if this lookup throws,
                // className is already updated while classID keeps its previous value.
                classID = DDSServ.getLocalClassID(className);
            } catch ( Throwable t ) {
                // keep the previous class information
            }	finally {
                if (localContext != null) {
                    localContext.free();
                }
            }
        }

        public long getEntryID() {
            return entryID;
        }

        public String getDN() {
            return dn;
        }

        public long getClassID() {
            return classID;
        }

        public String getClassName() {
            return className;
        }

        public AssociationValue[] getAssociations() {
            return associations;
        }

        /**
         * Produces the text used by the event's toString, e.g. "entry-id(42) dn(null) class-id(-1)
         * class-name(null)" for an entry built from an ID whose DN and class were never resolved.
         */
        public String toString() {
            StringBuffer esb = new StringBuffer( 256 );
            esb.append( "entry-id(" ); esb.append( Long.toString( entryID ) ); esb.append( ") " );
            esb.append( "dn(" ); esb.append( dn ); esb.append( ") " );
            esb.append( "class-id(" ); esb.append( Long.toString( classID ) ); esb.append( ") " );
            esb.append( "class-name(" ); esb.append( className ); esb.append( ')' );
            return esb.toString();
        }
    } /* class ObjectID */

    /**
     * One association of the entry: its value string and state number. A state of 0 makes
     * constructEventOp return null instead of emitting events.
     */
    public static class AssociationValue {
        String value;
        int    state;

        /**
         * The stream order is state first, then value.
         */
        AssociationValue(DxEventInputStream bb) throws IOException {
            state = bb.read_uint32();
            value = bb.readString();
        }

        AssociationValue(String val, int st) {
            value = val;
            state = st;
        }

        public String getValue() {
            return value;
        }

        public int getState() {
            return state;
        }
    } /* class AssociationValue */



    /**
     * Internal event type that carries no data.  See {@link #constructIgnoreHeader(long)}.
     */
    public static final int DXET_IGNORE = 0;
    /**
     * Indicates that an attribute value has been added to an object.
     */
    public static final int DXET_ADD_VALUE = 1;
    /**
     * Indicates that an attribute value has been removed from an object.
     */
    public static final int DXET_REMOVE_VALUE = 2;
    /**
     * Indicates that an object has been added.
     */
    public static final int DXET_ADD_ENTRY = 3;
    /**
     * Indicates that an object has been modified.
     */
    public static final int DXET_MODIFY_ENTRY = 4;
    /**
     * Indicates that an object has been removed.
     */
    public static final int DXET_REMOVE_ENTRY = 5;
    /**
     * Indicates that an object has been moved.
     */
    public static final int DXET_MOVE_SRC_ENTRY = 6;
    /**
     * Indicates that an object has been renamed.
     */
    public static final int DXET_RENAME_ENTRY = 7;
    /**
     * Indicates that an object has to be synchronized as a whole.
     */
    public static final int DXET_RESYNC_ENTRY = 8;
    /**
     * Carries the query document of a migrate-app event.
     */
    public static final int DXET_MIGRATE_APP = 9;
    /**
     * Records a request-resync together with its starting time in seconds.
     */
    public static final int DXET_REQUEST_RESYNC = 10;

    /**
     * Bounds the readers use to reject out-of-range type bytes; they must stay equal to the first
     * and last DXET_ constants.
     */
    public static final int DXET_MIN_VALUE = DXET_IGNORE;
    public static final int DXET_MAX_VALUE = DXET_REQUEST_RESYNC;

    /**
     * Indexed by event type in toString, so its order must match the DXET_ values 0 through 10.
     */
    public static final String [] TYPE_NAMES = {"ignore",
    									 "add-value",
    									 "remove-value",
    									 "add-entry",
    									 "modify-entry",
    									 "remove-entry",
    									 "move-entry",
    									 "rename-entry",
    									 "resync-entry",
    									 "migrate-app",
    									 "request-resync"};

    /**
     * Bit value defined for the flags byte that resync, entry, move and rename records may carry
     * at their end.
     */
    public static final byte DXFLAG_SPECIAL_MOVE_HANDLING = 1;

    protected int iType;
    /**
     * Packed as seconds shifted left 16 bits, ORed with a 16-bit sub-count; e.g. seconds 1000 and
     * sub-count 3 give 1000<<16|3 = 65536003.
     */
    protected long timestamp;
    protected ObjectID objectID;
    /**
     * May be null or empty; constructEventOp writes event-id only when it is non-empty.
     */
    protected String eventID;
    protected DSEAttributeValue attrVal;
    protected String oldDN;
    /**
     * Filled only by request-resync records.
     */
    protected int seconds;
    /**
     * Filled only by migrate-app records; constructMigrateQuery parses it as an XML document.
     */
    protected byte blob[];
    protected byte flags;


    /**
     * Per-call state of toXML, set at its start and reset in its finally block; the helpers that
     * read these fields rely on being called from within toXML.
     */
    protected JCContext context = null;
    protected String driverDN = null;
    /**
     * The event whose entry ID and DN getDeferredValue uses to read the current attribute value.
     */
    protected DSEEventInfo endTransaction = null;
    /**
     * When true, associations are not looked up in the directory and a move gets no preceding sync
     * or rename events.
     */
    protected boolean doRaw = false;

    public static final String BAD_SCHEMA_NAME = "Unknown";

    /**
     * Empty event for the factory methods; iType 0 is DXET_IGNORE until the factory sets the real
     * type.
     */
    protected DSEEventInfo() {
        iType = 0;
        timestamp = 0;
        objectID = null;
        eventID = null;
        attrVal = null;
        oldDN = null;
        seconds = 0;
        blob = null;
        flags = 0;
    }

    /**
     * Parses one record body after the size prefix: marker, type, then (except for ignore records)
     * size check, version, packed timestamp and the type-specific payload. Any mismatch throws
     * CorruptCacheException; stream positioning is left to the caller.
     */
    protected DSEEventInfo( DxEventInputStream bb, int size ) throws IOException {
        int vers;
        byte readBytes[] = new byte[ MAGIC_MARKER.length ];
        try {
            bb.readAll(readBytes);
        } catch(EOFException e) {
            throw new CorruptCacheException("Magic marker not present");
        }
        if(!Arrays.equals(readBytes, MAGIC_MARKER)) {
            throw new CorruptCacheException("Magic marker is incorrect");
        }

        iType = bb.read_uint8();
        if ( iType < DXET_MIN_VALUE || iType > DXET_MAX_VALUE ) {
            throw new CorruptCacheException("Event type is incorrect.");
        }

        // ignore events carry no further data
        if(iType == DXET_IGNORE) {
        	// Ignore records hold only marker and type; their size is never checked, so they may
        	// cover any length that the caller skips using the size prefix.
        	return;
        }

        // The size check comes after the type byte so that ignore records of any size are
        // accepted.
        if ( size < EVENT_MIN_SIZE || size > EVENT_MAX_SIZE ) {
            throw new CorruptCacheException("Event size is incorrect.");
        }
        vers = bb.read_uint8();
        if ( vers != DXEVENT_VERSION ) {
            throw new CorruptCacheException("Event version is incorrect.");
        }

        // Both parts are masked to unsigned before combining, so a uint32 read of -1 becomes
        // 0xFFFFFFFF in the high part instead of a negative long.
        timestamp = ( 0xFFFFFFFFL & bb.read_uint32() ) << 16 | ( 0xFFFF & bb.read_uint16() );

        switch ( iType ) {
            default:
            // Resync records hold the event ID before a bare entry ID, with no stored DN, class or
            // associations; those are resolved locally.
            case DXET_RESYNC_ENTRY: {
                eventID = bb.readString();

                objectID = new ObjectID(bb.readEntryID());
                // The trailing flags byte is optional; records without it leave flags at 0.
                if(bb.available() > 0) {
                	flags = bb.read_uint8();
                }
                break;
            }

            case DXET_ADD_ENTRY:
            case DXET_MODIFY_ENTRY:
            case DXET_REMOVE_ENTRY: {
                // Entry records carry a full ObjectID, associations included, before the event ID,
                // the reverse order of resync records.
                objectID = new ObjectID( bb );
                eventID = bb.readString();
                if(bb.available() > 0) {
                	flags = bb.read_uint8();
                }
                break;
            }

            case DXET_MOVE_SRC_ENTRY:
            case DXET_RENAME_ENTRY: {
                objectID = new ObjectID( bb );
                eventID = bb.readString();
                // Move and rename records add the entry's previous DN after the event ID.
                oldDN = bb.readString();
                if(bb.available() > 0) {
                	flags = bb.read_uint8();
                }
                break;
            }

            case DXET_ADD_VALUE:
            case DXET_REMOVE_VALUE: {
                // Value records carry only the attribute value; objectID stays null.
                attrVal = DSEAttributeValueFactory.createValue( bb );
                break;
            }

            case DXET_MIGRATE_APP: {
                blob = bb.readOctets();
                break;
            }

            case DXET_REQUEST_RESYNC: {
                // Written later as the starting-time attribute of a request-resync element.
                seconds = bb.read_uint32();
                break;
            }
        }
    }

    /**
     * Reads one full record and leaves the stream just past it: the 4-byte size prefix plus size
     * bytes, e.g. size 20 advances 24 bytes. Resetting to the mark before skipping makes the
     * advance independent of how much the parser consumed. On failure the stream returns to the
     * record start and a CorruptCacheException is thrown, other IOExceptions being converted to
     * one.
     */
    public static DSEEventInfo construct( DxEventInputStream bb ) throws IOException {
        // A read limit of Integer.MAX_VALUE keeps the mark valid however far the parser reads.
        bb.mark(Integer.MAX_VALUE);
        try {
            int size = bb.read_uint32();
            DSEEventInfo ei = new DSEEventInfo( bb, size );
            bb.reset();
            bb.skip(4 + size);
            return ei;
        } catch(CorruptCacheException cce) {
            bb.reset();
            throw cce;
        } catch(IOException ioe) {
            bb.reset();
            throw new CorruptCacheException(ioe.getMessage());
        }
    }

    /**
     * The timestamp is the current time in whole seconds shifted into the high part, leaving the
     * sub-count 0.
     */
    public static DSEEventInfo constructResyncEntry( long id, String eventID ) {
        DSEEventInfo ei = new DSEEventInfo();
        ei.iType = DXET_RESYNC_ENTRY;
        ei.objectID = new ObjectID( id );
        ei.eventID = eventID;
        ei.timestamp = ( new Date().getTime() ) / 1000;
        ei.timestamp <<= 16;

        return ei;
    }

    /**
     * A timestamp of 0 means now, packed as in constructResyncEntry; any other value is used as
     * given and must already be in packed form.
     */
    public static DSEEventInfo constructModifyEntry( long id, String eventID, long timestamp ) {
        DSEEventInfo ei = new DSEEventInfo();
        ei.iType = DXET_MODIFY_ENTRY;
        ei.eventID = eventID;
        ei.timestamp = timestamp;
        if(timestamp == 0) {
            ei.timestamp = ( new Date().getTime() ) / 1000;
            ei.timestamp <<= 16;
        }
        ei.objectID = new ObjectID( id );

        return ei;
    }

    /**
     * The move gets the current time and an ID-only ObjectID, so its associations are looked up
     * when it is rendered.
     */
    public static DSEEventInfo constructMoveEntry( long id, String oldDN, String eventID ) {
        DSEEventInfo ei = new DSEEventInfo();
        ei.iType = DXET_MOVE_SRC_ENTRY;
        ei.eventID = eventID;
        ei.timestamp = ( new Date().getTime() ) / 1000;
        ei.timestamp <<= 16;
        ei.objectID = new ObjectID( id );
        ei.oldDN = oldDN;

        return ei;
    }

    /**
     * Builds a 9-byte header that marks a span of size bytes as an ignore record: a big-endian
     * size prefix of size-4, since the prefix does not count itself, then the marker and the
     * ignore type byte. E.g. size 100 writes 0,0,0,96, and construct on such a header advances 4 +
     * 96 = 100 bytes.
     */
    public static byte [] constructIgnoreHeader(long size) {
        byte ignoreHdr[] = new byte[ MAGIC_MARKER.length + 5 ];
        ignoreHdr[0] = (byte)((size - 4 >> 24) & 0xFF);
        ignoreHdr[1] = (byte)((size - 4 >> 16) & 0xFF);
        ignoreHdr[2] = (byte)((size - 4 >> 8) & 0xFF);
        ignoreHdr[3] = (byte)((size - 4) & 0xFF);
        System.arraycopy(MAGIC_MARKER, 0, ignoreHdr, 4, MAGIC_MARKER.length);
        // Index 8, right after the 4 size bytes and 4 marker bytes.
        ignoreHdr[ 4 + MAGIC_MARKER.length ] = (byte)(DSEEventInfo.DXET_IGNORE);
        return ignoreHdr;
    }

    /**
     * Checks a record start without parsing the payload: size prefix, marker, type and, for
     * non-ignore types, the size range. Any failure or read error returns false, and the finally
     * block resets the stream on every path, so the position never changes.
     */
    public static boolean isValidEventStart(DxEventInputStream bb) throws IOException {
        bb.mark(Integer.MAX_VALUE);
        try {
            int size = bb.read_uint32();
            byte readBytes[] = new byte[ MAGIC_MARKER.length ];
            try {
                bb.readAll(readBytes);
            } catch(EOFException e) {
                throw new CorruptCacheException("Magic marker not present");
            }
            if(!Arrays.equals(readBytes, MAGIC_MARKER)) {
                throw new CorruptCacheException("Magic marker is incorrect");
            }
            int iType = bb.read_uint8();
            if ( iType < DXET_MIN_VALUE || iType > DXET_MAX_VALUE ) {
                throw new CorruptCacheException("Event type is incorrect.");
            }
	    // the size is only checked for events other than ignore events
	    if((iType != DXET_IGNORE) && (size < EVENT_MIN_SIZE || size > EVENT_MAX_SIZE )) {
                throw new CorruptCacheException("Event size is incorrect.");
            }
        } catch(CorruptCacheException cce) {
            return false;
        } catch(IOException ioe) {
            return false;
        } finally {
            bb.reset();
        }
        return true;
    }
    
    /**
     * Runs the full parse to prove a record is readable but always returns the stream to the
     * record start, unlike construct; failures surface as CorruptCacheException.
     */
    public static void validate(DxEventInputStream bb) throws IOException {
        bb.mark(Integer.MAX_VALUE);
        try {
            int size = bb.read_uint32();
            new DSEEventInfo( bb, size );
            bb.reset();
        } catch(CorruptCacheException cce) {
            bb.reset();
            throw cce;
        } catch(IOException ioe) {
            bb.reset();
            throw new CorruptCacheException(ioe.getMessage());
        }
    }

    public int getType() {
        return this.iType;
    }

    /**
     * Renders the packed timestamp as seconds#sub-count, e.g. 65536003 gives "1000#3".
     */
    public String getTimestampString() {
        StringBuffer esb = new StringBuffer();
        esb.append( Long.toString( timestamp >>> 16 ) );
        esb.append( '#' );
        // The cast to int before the mask keeps only the low 16 bits as the sub-count.
        esb.append( Integer.toString( (int)timestamp & 0x0FFFF ) );

        return esb.toString();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Replaces the timestamp of the event.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public DSEAttributeValue getAttrValue() {
        return attrVal;
    }

    public ObjectID getObjectID() {
        return objectID;
    }

    public String getEventID() {
        return eventID;
    }

    public String getOldDN() {
        return oldDN;
    }

    public byte[] getBlob() {
        return blob;
    }

    public int getSeconds() {
        return seconds;
    }

    public byte getFlags() {
        return flags;
    }

    /**
     * Same as the full overload with doRaw false.
     */
    public Element [] toXML(JCContext c, String driverDN,
		     EngineTrace trace,
		     Element [] list,
		     DSEEventInfo endEvent)
    throws VRDException
    {
	return toXML(c, driverDN, trace, list, endEvent, false);
}
    /**
     * Sets the per-call fields, traces the event and hands off to the construct method for its
     * type. Ignore events and any failure return null; failures are logged to the status log
     * instead of thrown, with one exception.
     */
    public Element [] toXML(JCContext c, String driverDN,
    						EngineTrace trace,
    						Element [] list,
    						DSEEventInfo endEvent,
    						boolean doRaw)
        throws VRDException
    {
        try {
            this.context = c;
            this.driverDN = driverDN;
            this.endTransaction = endEvent;
            this.doRaw = doRaw;

            dump(trace);

            switch ( getType() ) {
                case DXET_REQUEST_RESYNC:
                    return constructRequestResync(list);
                case DXET_RESYNC_ENTRY:
                    return constructSync(list);
                case DXET_ADD_ENTRY:
                    return constructAdd(list);
                case DXET_MODIFY_ENTRY:
                    return constructModify(list);
                case DXET_REMOVE_ENTRY:
                    return constructDelete(list);
                case DXET_ADD_VALUE:
                    return constructAddValue(list);
                case DXET_REMOVE_VALUE:
                    return constructRemoveValue(list);
                case DXET_MOVE_SRC_ENTRY:
                    return constructMove(list);
                case DXET_RENAME_ENTRY:
                    return constructRename(list);
                case DXET_MIGRATE_APP:
                    return constructMigrateQuery(list);
            }
        } catch ( VRDException ve ) {
            // Only code 9154, which constructEventOp raises when the association lookup fails with
            // JCException code -601, escapes to the caller.
            if (ve.getErrorCode() == 9154) {
                throw ve;
            }
            StatusLog.log( ve );
        } catch ( Throwable t ) {
            StatusLog.log( t );
        } finally {
            // Clearing these fields keeps the context and end event from carrying over into a
            // later call.
            this.context = null;
            this.driverDN = null;
            this.endTransaction = null;
            this.doRaw = false;
        }

        return null;
    }

    private Element [] constructAdd(Element [] list )
        throws VRDException
    {
        return constructEventOp( list, "add" );
    }

    private Element [] constructModify(Element [] list)
        throws VRDException
    {
        return constructEventOp(list, "modify");
    }

    private Element [] constructDelete(Element [] list)
        throws VRDException
    {
        return constructEventOp(list, "delete");
    }

    /**
     * Unless raw, one move event expands into sync elements, then rename elements if the RDN
     * changed, then move elements, all appended to the inputs and returned in that order.
     */
    private Element [] constructMove(Element [] list)
        throws VRDException
    {
        Element renameList[] = null;
        Element syncList[] = null;

        if(!doRaw) {
            // put a sync and, if the RDN changed, a rename ahead of the move
            long saveTime = this.timestamp;
            this.timestamp = 0;		// the sync events built here get a zero timestamp
            // constructSync freshens the class information before building the sync elements.
            syncList = constructSync(list);
            this.timestamp = saveTime;

            // a single sync event without association value replaces the move
            if ( syncList != null
            &&	 syncList.length == 1
            &&	 (XdsUtil.getAssociationValue( syncList[ 0 ] ).length() == 0) ) {
                // The sync elements already appended to the inputs are then the only output; no
                // rename or move is built.
                return syncList;
            }

            ObjectID oid = getObjectID();
            XdsDN dn = new XdsDN(oid.getDN(),
                                 NdsConstants.QSLASH_DELIMS_ARRAY);

            // Compares the RDN that getRDN returns at position 1 for the current and the old DN;
            // rename elements are built only when they differ.
            if ( !dn.getRDN(NdsConstants.QSLASH_DELIMS_ARRAY,1)
            .equals(new XdsDN(getOldDN(),
                              NdsConstants.QSLASH_DELIMS_ARRAY)
            .getRDN(NdsConstants.QSLASH_DELIMS_ARRAY,1)) ) {
                renameList = constructRename(list);
            }
        }

        // Move elements are built in raw mode too, and always get the old DN forms and a parent
        // child.
        Element [] events = constructEventOp(list, "move");

        if ( events != null ) {
            // Index 0 and 1 of the DN forms are written as the plain and qualified old DN,
            // matching src-dn and qualified-src-dn.
            String oldQualifiedSrcDN[] = XdsUtil.getDNForms(getOldDN());

            // set old dn for drivers
            for (int iii = 0; iii < events.length; iii++) {
                events[ iii ].setAttributeNS( null, "old-src-dn", oldQualifiedSrcDN[0] );
                events[ iii ].setAttributeNS( null, "qualified-old-src-dn", oldQualifiedSrcDN[1] );
            }

            // construct the source parent information for the move.
            constructMoveParent( events );
        }

        if(!doRaw) {
            // if need to merge move, rename and sync together, do so
            int syncCnt = syncList == null ? 0 : syncList.length;
            int renameCnt = renameList == null ? 0 : renameList.length;
            int moveCnt = events == null ? 0 : events.length;

            if((syncCnt > 0) || (renameCnt > 0)) {
                Element newEvents[] =
                    new Element[moveCnt + syncCnt + renameCnt];
                int cnt = 0;

                if(syncCnt > 0) {
                    System.arraycopy(syncList, 0, newEvents, cnt, syncCnt);
                    cnt += syncCnt;
                }
                if(renameCnt > 0) {
                    System.arraycopy(renameList, 0, newEvents, cnt, renameCnt);
                    cnt += renameCnt;
                }

                if(moveCnt > 0) {
                    System.arraycopy(events, 0, newEvents, cnt, moveCnt);
                }
                events = newEvents;
            }
        }
        return events;
    }

    /**
     * Adds a parent child to each move element with the DN forms of the first part of the split
     * DN, plus the parent's entry ID and association when the directory can be read. A failed
     * lookup only leaves out those extras.
     */
    protected void constructMoveParent(Element [] events)
        throws VRDException
    {
        XdsDN dn = new XdsDN(getObjectID().getDN(),
                             NdsConstants.QSLASH_DELIMS_ARRAY);
        String qdn[] = XdsUtil.getDNForms(dn.split(NdsConstants.QSLASH_DELIMS_ARRAY)[0]);
        JCValue [] volumeAssoc = null;
        long parentEntryID = -1;

        JCContext localContext = null;

        try {
            localContext = (JCContext)context.duplicate();
            localContext.setEntryID(getObjectID().getEntryID());
            parentEntryID = JClient.getEntryInfo(localContext, 256).getParentID();
            Entry parentEntry = new Entry(parentEntryID);
            volumeAssoc = Association.getAssociations(localContext, driverDN, parentEntry);
        } catch (Throwable t) {
            // the parent details are left out if they cannot be read
        } finally {
            if (localContext != null) {
                localContext.free();
            }
        }

        for (int iii = 0; iii < events.length; iii++) {
            Document docl = events[iii].getOwnerDocument();
            Element pnodel =  docl.createElementNS(null, "parent");
            events[iii].appendChild(pnodel);
            pnodel.setAttributeNS(null, "src-dn", qdn[0]);
            pnodel.setAttributeNS(null, "qualified-src-dn", qdn[1]);
            // -1 means the parent's entry ID could not be read.
            if (parentEntryID != -1) {
                pnodel.setAttributeNS(null, "src-entry-id", Long.toString(parentEntryID));
            }
            // The parent's association is copied with state -1 only when exactly one is found;
            // none or several add nothing.
            if (volumeAssoc != null && volumeAssoc.length == 1) {
                String parentVolume = ((JCPathValue) volumeAssoc[0]).getVolumePath();
                Element assodl = NdsDtd.createAssociationElement(docl, parentVolume, -1);
                pnodel.appendChild(assodl);
            }
        }
    }

    /**
     * Builds rename elements carrying the old DN forms, the remove-old-name flag and a new-name
     * child whose text is the current DN's RDN.
     */
    private Element [] constructRename(Element [] list)
        throws VRDException
    {
        Element [] events = constructEventOp(list, "rename");
        String oldQualifiedSrcDN[] = XdsUtil.getDNForms(getOldDN());
        XdsDN dn = new XdsDN(getObjectID().getDN(),NdsConstants.QSLASH_DELIMS_ARRAY);
        // The DN was parsed with QSLASH_DELIMS_ARRAY, but the new RDN is extracted with
        // SLASH_DELIMS_ARRAY.
        String newRdn =
            dn.getRDN(NdsConstants.SLASH_DELIMS_ARRAY,1);

        // Computed once and shared by every rename element.
        String removeOldName = getRemoveOldName();

        for (int iii = 0; iii < events.length; iii++) {
            events[iii].setAttributeNS(null, "old-src-dn", oldQualifiedSrcDN[0]);
            events[iii].setAttributeNS(null, "qualified-old-src-dn", oldQualifiedSrcDN[1]);
            events[iii].setAttributeNS(null, "remove-old-name", removeOldName);
            Document docl = events[iii].getOwnerDocument();
            Element vnodel =  docl.createElementNS(null, "new-name");
            events[iii].appendChild(vnodel);
            Node tnodel = docl.createTextNode(newRdn);
            vnodel.appendChild(tnodel);
        }

        return events;
    }

    /**
     * Starting at the component with index count-1 and following getNext, compares each
     * component's type and value with the entry's current attributes; the first failed compare
     * returns "true". If every compare succeeds, or anything throws, the result is "false".
     */
    private String getRemoveOldName() {
        JCContext localContext = null;
        try {
            localContext = (JCContext)context.duplicate();
            localContext.setEntryID(getObjectID().getEntryID());
            JCCIstringValue attr = null;
            int opCode = 7;
            XdsDN dn = new XdsDN(getOldDN(),
                NdsConstants.QSLASH_DELIMS_ARRAY);
            XdsDN.DNComponent dnComp = dn.getComponent(dn.getComponentCount() - 1);

            while(dnComp != null) {
                attr = new JCCIstringValue(dnComp.getType(), opCode, 0L,
                    new JCTimestamp(), dnComp.getValue());
                attr.operation = opCode;

                // any component of the old name that fails the compare
                // means the old name is reported as removed
                if(JClient.compareAttribute(localContext, attr) == false) {
                    return "true";
                }
                dnComp = dnComp.getNext();
            }
        } catch (Throwable t) {
            // treated as "false"
        } finally {
            if (localContext != null) {
                localContext.free();
            }
        }

        return "false";
    }

    /**
     * Freshening updates objectID, so the class name written by constructEventOp is the entry's
     * class now rather than at event time.
     */
    private Element [] constructSync(Element [] list)
        throws VRDException
    {
        objectID.freshen(context);	// freshen type information
        return constructEventOp( list, "sync");
    }

    /**
     * Handles each input element by tag: add-attr under an add element, add-value under a modify
     * element, null for any other tag, so the result length always equals list.length.
     */
    private Element [] constructAddValue(Element [] list)
        throws VRDException
    {
        Element [] events = new Element[ list.length ];
        for (int iii = 0; iii < events.length; iii++) {
            String tag = list[iii].getNodeName();
            if (tag.equals("add")) {
                events[iii] = constructAddAttr( list[iii] );
            } else if (tag.equals("modify")) {
                events[iii] = constructModifyValue( list[iii], "add-value" );
            } else {
                events[iii] = null;
            }
        }
        return events;
    }

    /**
     * Only modify inputs get a remove-value; every other slot stays null.
     */
    private Element [] constructRemoveValue(Element [] list)
        throws VRDException
    {
        Element [] events = new Element[ list.length ];
        for (int iii = 0; iii < events.length; iii++) {
            String tag = list[iii].getNodeName();
            if (tag.equals("modify")) {
                events[iii] = constructModifyValue( list[iii], "remove-value" );
            } else {
                events[iii] = null;
            }
        }
        return events;
    }

    /**
     * Parses the stored blob as XML and appends a copy of its query element to each input. The
     * root may be the query itself or an nds element whose first query descendant is used. A parse
     * failure throws 9054 with the parser message; a missing query throws 9042.
     */
    private Element [] constructMigrateQuery(Element [] list)
        throws VRDException
    {
        if(getBlob() == null) {
            return null;
        }

        // input document
        XmlDocument inputDoc = new XmlDocument( getBlob() );
        Document    dom = inputDoc.getDocumentNS();
        if ( dom == null )
            throw new VRDException( 9054,
                                    inputDoc.getParserErrorMsgString() );

        Element query = null;
        Element elem = dom.getDocumentElement();
        if ( elem != null ) {
            if ( elem.getNodeName().equals( "nds" ) ) {
                query = (Element)XdsUtil.getElementsByTagNameNS(elem,
                                                                null,
                                                                "query" ).item( 0 );
            } else if ( elem.getNodeName().equals( "query" ) ) {
                query = elem;
            }
        }
        if ( query == null ) {
            throw new VRDException( 9042, "input", "query" );
        }

        Element [] outputList = new Element[ list.length ];
        for (int iii = 0; iii < outputList.length; iii++) {
            Document docl = list[ iii ].getOwnerDocument();
            // One clone per input, made in that input's document so it can be appended there.
            outputList[ iii ] = (Element)XdsUtil.cloneSubtree( docl, query );
            list[iii].appendChild(outputList[ iii ]);
        }

        return outputList;
    }

    /**
     * Construct the request-resync element.  The element
     * will be added to each element of the list; the returned
     * array has the length of the list but holds no elements.
     *
     * @param list - elements that the request-resync element
     *               will be added to.
     * @return an array of nulls.
     */
    private Element [] constructRequestResync(Element [] list) {
        Element [] events = new Element[ list.length ];
        for (int iii = 0; iii < events.length; iii++) {
            Document docl = list[iii].getOwnerDocument();
            Element rnodel =  docl.createElementNS(null, "request-resync");
            list[iii].appendChild(rnodel);

            // E.g. seconds 300 writes starting-time="300".
            rnodel.setAttributeNS(null, "starting-time", Integer.toString(getSeconds()));
        }
        return events;
    }

    /**
     * Resolves the entry's associations, creates one op element per input and association under
     * each input, and sets the common attributes. Stored associations win; otherwise, unless raw
     * or a delete, they are read from the directory. Non-raw output holds list.length times the
     * association count, grouped per input; without associations it holds one per input.
     */
    private Element [] constructEventOp(Element [] list, String op)
        throws VRDException
    {
        AssociationValue [] assocCurrent = null;

        if ( getObjectID().getAssociations() != null
             &&	getObjectID().getAssociations().length > 0 ) {
            assocCurrent = getObjectID().getAssociations();
        } else if(!doRaw && op != "delete") {
            JCValue [] volumeAssoc = null;
            try {
                volumeAssoc = Association.getAssociations(context, driverDN, new Entry(getObjectID().getEntryID()));
            } catch (VRDException ve) {
                if (ve.getCause() != null && ve.getCause() instanceof JCException) {
                    JCException jce = (JCException) ve.getCause();
                    // A JCException with code -601 behind the VRDException becomes code 9154,
                    // which toXML rethrows instead of logging.
                    if (jce.getErrorCode() == -601) {
                        throw new VRDException(9154);
                    }
                }
                throw ve;
            }

            if(volumeAssoc != null) {
                ArrayList aal = new ArrayList(volumeAssoc.length);

                for(int iii = 0; iii < volumeAssoc.length; iii++) {
                    JCPathValue assoc = (JCPathValue)volumeAssoc[iii];
                    String value = assoc.getVolumePath();
                    int state = assoc.getNameSpace();
                    // An association with state 0 stops the build and returns null before any
                    // element is created.
                    if(state == 0) {
                        return null;
                    }
                    aal.add(new AssociationValue(value, state));
                }

                assocCurrent = new AssociationValue[ aal.size() ];
                for(int iii = 0; iii < assocCurrent.length; iii++) {
                    assocCurrent[iii] = (AssociationValue)aal.get(iii);
                }
            }
        }

        Element [] events;
        if(doRaw) {
            events = new Element[ list.length ];
        } else {
            int cnt = assocCurrent == null ? 1 : assocCurrent.length;
            events = new Element[ list.length * cnt ];
        }

        for (int iii = 0; iii < list.length; iii++) {
            Document docl = list[ iii ].getOwnerDocument();

            if (assocCurrent != null) {
                for (int jjj = 0; jjj < assocCurrent.length; jjj++) {
                    // Non-raw index: with 3 associations, input 1 fills slots 3, 4 and 5.
                    int i = doRaw ? iii : iii * assocCurrent.length + jjj;
                    events[ i ] = docl.createElementNS( null, op );

                    // A state of 0 stops the build here and returns null.
                    if ( assocCurrent[ jjj ].getState() == 0 ) {
                        return null;
                    }
                    Element vnodel = NdsDtd.createAssociationElement( docl,
                                                                      assocCurrent[ jjj ].getValue(),
                                                                      assocCurrent[ jjj ].getState() );
                    events[ i ].appendChild( vnodel );
                    list[ iii ].appendChild( events[ i ] );
                }
            } else {
                events[ iii ] = docl.createElementNS( null, op );
                list[ iii ].appendChild( events[ iii ] );
            }
        }

        // With more than one element each event-id gets a suffix "#0", "#1" and so on in array
        // order; a single element keeps the bare ID.
        int eventIndex = events.length > 1 ? 0 : -1;

        // Computed once but only written when the DN is non-null.
        String qualifiedSrcDN[]  = XdsUtil.getDNForms(getObjectID().getDN());

        for (int iii = 0; iii < events.length; iii++) {
            if(getObjectID().getClassName() != null) {
                events[iii].setAttributeNS( null, "class-name", getObjectID().getClassName() );
            }
            if(getObjectID().getDN() != null) {
                events[ iii ].setAttributeNS( null, "src-dn", qualifiedSrcDN[ 0 ] );
                events[ iii ].setAttributeNS( null, "qualified-src-dn", qualifiedSrcDN[ 1 ] );
            }
            events[ iii ].setAttributeNS( null, "src-entry-id", Long.toString( getObjectID().getEntryID() ) );

            if(eventID != null && eventID.length() > 0) {
                // event-id is only set when the event has a non-empty id;
                // several generated events get "#index" appended
                String eid;
                if ( eventIndex == -1 ) {
                    eid = this.eventID;
                } else {
                    StringBuffer esb =
                        new StringBuffer(this.eventID);
                    esb.append('#'); esb.append(Integer.toString(eventIndex));
                    eid = esb.toString();
                    eventIndex++;
                }

                events[ iii ].setAttributeNS( null, "event-id", eid );
            }

            // Every element gets the same timestamp string, e.g. "1000#3".
            events[ iii ].setAttributeNS( null, "timestamp", getTimestampString() );
        }

        return events;
    }

    /**
     * For a deferred attribute the current directory value replaces the stored one; a null value
     * creates nothing and returns null. Otherwise the value fills an add-attr under the input, and
     * its first value child gets the event timestamp.
     */
    private Element constructAddAttr(Element docInput)
        throws VRDException
    {
        Document docOutput = docInput.getOwnerDocument();
        DSEAttributeValue attrVal = getAttrValue();
        if(isDeferredAttr()) {
            attrVal = getDeferredValue();
        }

        if ( attrVal != null ) {
            Element addAttr =  docOutput.createElementNS( null, "add-attr" );
            docInput.appendChild( addAttr );
            addAttr.setAttributeNS( null, "attr-name", attrVal.getAttrName() );

            attrVal.toXML( addAttr );

            Element valueElem = XdsUtil.getFirstChildElementByTagNameNS( addAttr, null, "value" );
            if ( valueElem != null ) {
                valueElem.setAttributeNS( null, "timestamp", getTimestampString() );
            }

            return addAttr;
        }

        return null;
    }

    /**
     * Adds the value under a modify-attr for the attribute, reusing one already in the same input.
     * For a deferred attribute whose modify-attr already exists, null is returned, so its current
     * value is written at most once per input.
     */
    private Element constructModifyValue(Element docInput, String valueOpName)
        throws VRDException
    {
        DSEAttributeValue attrVal = null;
        Document docOutput = docInput.getOwnerDocument();

        // look to see if attribute already in document
        Element modifyAttr =
            XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
            docInput,
            null,
            "modify-attr",
            null,
            "attr-name",
            getAttrValue().getAttrName());

        if ( modifyAttr == null ) {
            modifyAttr = docOutput.createElementNS( null, "modify-attr" );
            docInput.appendChild( modifyAttr );
            modifyAttr.setAttributeNS( null, "attr-name", getAttrValue().getAttrName() );
        } else if(isDeferredAttr() == true) {
            return null;
        }

        // The current value is read first; on failure the modify-attr is removed before
        // rethrowing. Syntax other than 9 gets remove-all-values ahead of the new value, and
        // syntax 9 with no value drops the modify-attr. The add-value element is returned when a
        // value was read, otherwise the remove-all-values element.
        if(isDeferredAttr() == true) {
            try {
                attrVal = getDeferredValue();
            } catch (VRDException vre) {
                docInput.removeChild(modifyAttr);
                throw vre;
            }

            // attribute has changed - need to remove existing values and add new value
            Element removeValue = docOutput.createElementNS( null, "remove-all-values" );
            if(getAttrValue().getSyntax() != 9) {
                modifyAttr.appendChild( removeValue );
            } else if(attrVal == null) {
                // no value could be read: drop the modify-attr
                docInput.removeChild(modifyAttr);
            }

            if(attrVal != null) {
                removeValue = docOutput.createElementNS( null, "add-value" );
                modifyAttr.appendChild( removeValue );
                attrVal.toXML( removeValue );
            }

            return removeValue;
        }

        // Non-deferred path: the stored value goes under an element named by valueOpName, and its
        // first value child gets the event timestamp.
        Element modifyValue = docOutput.createElementNS( null, valueOpName );
        modifyAttr.appendChild( modifyValue );
        getAttrValue().toXML( modifyValue );

        Element valueElem = XdsUtil.getFirstChildElementByTagNameNS( modifyValue, null, "value" );
        if ( valueElem != null ) {
            valueElem.setAttributeNS( null, "timestamp", getTimestampString() );
        }

        return modifyValue;
    }

    // values of these syntaxes and attributes are read from the directory when the event is sent
    private boolean isDeferredAttr() {
        boolean isDeferred = false;
        DSEAttributeValue attrVal = getAttrValue();

        if(attrVal != null) {
            int syntax = attrVal.getSyntax();
            // Syntaxes 21 and 22 are always deferred; syntax 9 only for these two attribute names,
            // compared ignoring case.
            isDeferred =
                ((syntax == 21)
                  || (syntax == 22)
                  || ((syntax == 9)
                       && (attrVal.getAttrName().equalsIgnoreCase( "nspmDistributionPassword" ) == true))
                  || ((syntax == 9)
                       && (attrVal.getAttrName().equalsIgnoreCase( "SAS:Login Configuration" ) == true)));
        }

        return isDeferred;
    }

    /**
     * Reads the current value from the end event's entry through a duplicated context freed in
     * finally. Returns null for unhandled syntaxes, syntax 9 lookups that find nothing, and
     * JCException codes -602 or -603. Any other failure becomes VRDException 9065 naming the
     * attribute and the DN.
     */
    private DSEAttributeValue getDeferredValue()
        throws VRDException
    {
    	DSECaseExactString streamAttrVal;
        DSEAttributeValue attrVal = getAttrValue();
        JCContext localContext = null;

        try {
            localContext = (JCContext)context.duplicate();
            localContext.setEntryID(endTransaction.getObjectID().getEntryID());

            switch(attrVal.getSyntax()) {
                case 21: {
                    ((DSEStream)attrVal).readValue(localContext);
                    break;
                }
                case 22: {
                    // Reads only this attribute and wraps the first returned value as a counter.
                    JCReadFilter rf = new JCReadFilter( false, new JCTimestamp(),
                                            new String[] { attrVal.getAttrName() });
                    JCValue[]    values = JClient.readEntry(localContext, 1, rf );
                    attrVal = new DSECounter( (JCCounterValue)values[ 0 ] );
                    break;
                }
                case 9: {	  // special handling for distributionPassword
                    // A password found by SPMAgent replaces the value as a case-exact string under
                    // the same attribute name.
                    if(attrVal.getAttrName().equals( "nspmDistributionPassword" )) {
                        String entryDN =
                            localContext.standardizeDN(endTransaction.getObjectID().getDN(), null);
                        String treeName = MiscDS.getTreeName();
                        SPMAgent.PasswordInfo cinfo =
                            SPMAgent.getSPMDistPassword("Agent Dirxml", driverDN,
                                                        treeName, entryDN, 0);
                        if(cinfo != null) {
                            streamAttrVal = new DSECaseExactString(
                            "nspmDistributionPassword" );
                            streamAttrVal.setString( cinfo.getPassword() );
                            attrVal = streamAttrVal;
                            // Leaves the switch with the replacement; without a password the code
                            // goes on to the next name check.
                            break;
                        }
                    }
                    if(attrVal.getAttrName().equals( "SAS:Login Configuration" )) {
                        String entryDN =
                            localContext.standardizeDN(endTransaction.getObjectID().getDN(), null);
                        String treeName = MiscDS.getTreeName();

                        // A separate context for the simple password lookup, freed in finally even
                        // when the lookup throws.
                        JCContext lc =
                            new JCContext( 8388608,
                                           treeName, "00.\\+=*'" );

                        SPMAgent.PasswordInfo cinfo;
                        try {
                            cinfo =
                                SPMAgent.getSimplePassword(SPMAgent.extractDClientContext(lc), entryDN,
                                                           NMASSimplePwd.METHOD_ID, "Password Hash");
                        } finally {
                            lc.free();
                        }

                        if(cinfo != null) {
                            streamAttrVal = new DSECaseExactString(
                                                "SAS:Login Configuration" );
                            streamAttrVal.setString( cinfo.getPassword() );
                            attrVal = streamAttrVal;
                            break;
                        }
                    }
                    // Reached when neither name matched or neither lookup returned a password.
                    return null;
                }
                default: {
                    return null;
                }
            }

            return attrVal;
        } catch (JCException jce) {
            int dcce = jce.getErrorCode();

            switch ( dcce ) {
                case -603:	  // value no longer present
                case -602:
                    return null;
            }
            throw new VRDException( 9065, jce,
                                    new Object[] { attrVal.getAttrName(),
                                                   endTransaction.getObjectID().getDN() } );
        } catch (Throwable t) {
            throw new VRDException( 9065, t,
                                    new Object[] { attrVal.getAttrName(),
                                                   endTransaction.getObjectID().getDN() } );
        } finally {
            if (localContext != null) {
                localContext.free();
            }
        }
    }

    /**
     * The event text is built only at trace level 4 or above, so toString is not called otherwise.
     */
    private void dump( EngineTrace trace ) {
        // dump the event if we are verbose
        if ( trace != null && trace.getLevel() > 3 ) {
            trace.trace( 4, toString() );
        }
    }

    /**
     * The type name followed by the ObjectID text or the attribute value text; value records have
     * no ObjectID, so only type and value appear.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(128);
        sb.append("type(");
        sb.append(TYPE_NAMES[iType]);
        sb.append(')');
        if ( getObjectID() != null ) {
            sb.append(getObjectID().toString());
        }
        if ( getAttrValue() != null ) {
            sb.append(getAttrValue().toString());
        }
        return sb.toString();
    }
}
