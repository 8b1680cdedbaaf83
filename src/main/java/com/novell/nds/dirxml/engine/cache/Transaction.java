/*
 * Collects the cache events of one transaction for one entry, either read one at a time from a
 * CacheInputStream or taken from a given list. getEvent decodes each event through a fresh
 * record-bounded DxEventInputStream, skips ignore events and stops once an event other than an add
 * or remove value arrives. commit or abort then releases the stream and remembers whether data
 * remains. On a corrupt record it logs the error, drops the collected events, scans forward for
 * the next valid event and may queue a resync event for an entry it finds there. optimize
 * collapses value events per attribute before the events are walked with iterator.
 */
package com.novell.nds.dirxml.engine.cache;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dirxml.engine.DriverEntry;
import com.novell.nds.dirxml.engine.DriverList;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSECaseIgnoreString;
import com.novell.nds.dirxml.engine.event.DSEEventInfo;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.XdsDN;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Transaction
{
    protected static LocalizedMessageSource messageSource =
        new LocalizedMessageSource("com.novell.nds.dirxml.engine.cache.Transaction");

    protected static final String STARTING_CACHE_RECOVERY =
        "tt_scchr";

    protected static final String CACHE_RECOVERY_PROCEEDING =
        "tt_cchrp";

    protected static final String VALID_EVENT_FOUND =
        "tt_cchrv";

    protected static final String END_OF_CACHE_DATA =
        "tt_cchrd";

    protected static final String CACHE_RECOVERY_COMPLETED =
        "tt_cchrc";

    protected static final String INITIATING_RESYNC =
        "tt_cchir";

	private static final String PUBLIC_KEY_NAME = "Public Key";

	private static final String RESYNC_EVENT_ID_PREAMBLE = "CacheCorruptionRecovery_";

	/**
	 * Delimiter set handed to XdsDN when optimize parses the DNs of a rename.
	 */
	protected static final char[] QSLASH_DELIMS = "10.\\+=*'".toCharArray();

    private long entryID;
    private CacheInputStream is;
    /**
     * Once true, getEvent returns false without reading; it is set by an ending event or after
     * corruption recovery.
     */
    private boolean endTransactionReached = false;
    /**
     * Answer given by isDataAvailable after commit or abort has released the stream.
     */
    private boolean moreData = false;
    private boolean committed = false;
	private CheckAbort checkAbort;
	private EngineTrace tracer;
    private List events = new LinkedList();
    /**
     * Stream positions around the transaction; they stay -1 for a transaction built from a list.
     */
    private long startPos = -1;
    private long endPos = -1;

    Transaction(long entryID, CacheInputStream is, EngineTrace tracer)
    {
        this.entryID = entryID;
        this.is = is;
		this.tracer = tracer;
		is.setTracer(tracer);
        // Start and end coincide until an ending event moves endPos.
        startPos = endPos = is.position();
    }

    public Transaction(long entryID, List events)
    {
        this.entryID = entryID;

        // Each element is cast, so an element that is not an event throws ClassCastException. The
        // transaction counts as ended when its last event is not an add or remove value, and it
        // holds no stream.
        Iterator evtsIter = events.iterator();
        while (evtsIter.hasNext()) {
            this.events.add((DSEEventInfo)evtsIter.next());
        }

        if (!this.events.isEmpty())
            this.endTransactionReached =
                isEndTransaction((DSEEventInfo)this.events.get(
                    this.events.size() - 1));
    }

    public Iterator iterator()
    {
        return events.iterator();
    }

    public DSEEventInfo getEndTransaction()
    {
        // Null until an ending event has been seen; once one has, it is the last event in the
        // list.
        if (!endTransactionReached)
            return null;

        return events.isEmpty() ?
            null : (DSEEventInfo) events.get(events.size() - 1);
    }

    public boolean isEmpty()
    {
        return events.isEmpty();
    }

	public void setCheckAbort(CheckAbort checkAbort)
	{
		this.checkAbort = checkAbort;
		is.setCheckAbort(checkAbort);
	}

    /**
     * Returns true when an event was added or a corruption was recovered from, and false when the
     * transaction had already ended or the data ran out.
     */
    public boolean getEvent()
        throws IOException
    {
        if (endTransactionReached) {
            return false;
        }

		try {

			DSEEventInfo event = null;

			try {
                // events of type 0 are skipped; the first one moves the start position
                do {
                	// Each event gets its own bounded stream, so decoding cannot read past that
                	// event's size prefix.
                	event = DSEEventInfo.construct(new DxEventInputStream(is));
					if (event != null &&
						event.getType() == DSEEventInfo.DXET_IGNORE &&
						events.size() == 0) {
						// Ignore events before the first real one move both positions past them,
						// so the transaction begins at its first real event.
						startPos = endPos = is.position();
					}
                } while (event != null &&
                         event.getType() == DSEEventInfo.DXET_IGNORE);

            } catch (CorruptCacheException e) {

				// invalid transaction, recover

				StatusLog.logError(9113, e);

				// truncate any data that might have been written

				events.clear();

				// try to recover

				recoverCacheCorruption(is);

				// commit - recoverCacheCorruption skips the data

				is.commit();

				// The transaction ends empty, so later calls return false.
				endTransactionReached = true;

				return true;
			}

			endTransactionReached = isEndTransaction(event);
            // endPos is the position just past the ending event.
            if (endTransactionReached)
                endPos = is.position();

		    events.add(event);

		    return true;

		} catch(EOFException e) {

		    // The transaction stays open at end of data, so a later call tries to read again.
		    return false;
		}
    }

    public boolean isDataAvailable()
    {
        if (is == null)
            return moreData;

        try
        {
            // An I/O error is reported as no data.
            return is.isDataAvailable();
        } catch (IOException e) {
            return false;
        }
    }


    public long getStartPosition()
    {
        return startPos;
    }

    public long getEndPosition()
    {
        return endPos;
    }

    public void commit()
        throws IOException
    {
        if (is == null)
            return;

        try {
            // Captured before the commit, while the stream is still held.
            this.moreData = is.isDataAvailable();
            is.commit();
            // Set only if the stream's commit returned. If it threw, the finally block still drops
            // the stream and isAborted then reports true.
            committed = true;

        } finally {
            is = null;
        }
    }

    public void abort()
        throws IOException
    {
        if (is == null)
            return;

        // After an abort, isDataAvailable reports true.
        moreData = true;

        try
        {
            is.abort();

        } finally {
            is = null;
        }
    }

	/**
	 * Keeps only the net effect of the value changes per attribute for an ended add, modify or
	 * rename. Events are grouped by attribute name; a later event with an equal value replaces an
	 * earlier one of the same type and cancels one of the other type, so adding then removing "x"
	 * leaves nothing for "x". The rebuilt list holds the surviving value events in hash-map order,
	 * followed by the end event, whose timestamp is raised to the newest add-value timestamp when
	 * that one is later.
	 */
	public void optimize()
    {
		/* See if the transaction is an end event */

		if (!isEndTransaction()) {
			return;
		}

		DSEEventInfo endTransaction = getEndTransaction();
		int transaction_mode = endTransaction == null? -1 : endTransaction.getType();
		/* Only end events of type 3, 4 and 7 are optimized; 7 is a rename */
		switch (transaction_mode) {
			case DSEEventInfo.DXET_ADD_ENTRY:
			case DSEEventInfo.DXET_MODIFY_ENTRY:
			case DSEEventInfo.DXET_RENAME_ENTRY:
				break;
            default:
                return;
		}

		Map attrValueMap = new HashMap();
        long newestTimestamp = 0;

		for (Iterator i = events.iterator(); i.hasNext(); ) {

			DSEEventInfo entry = ((DSEEventInfo)i.next());

            long timestamp = entry.getTimestamp();
            if (entry.getType() == DSEEventInfo.DXET_ADD_VALUE &&
                newestTimestamp < timestamp) {
                newestTimestamp = timestamp;
            }

			DSEAttributeValue val = entry.getAttrValue();
			// Events without an attribute value stay out of the map, so they drop out of the
			// rebuilt list.
			if (val == null)
				continue;

			if (attrValueMap.containsKey(val.getAttrName())) {

				boolean found = false;
				List attrLst = (List)attrValueMap.get(val.getAttrName());

				/* Values of syntaxes 21, 22 and 26 and of the public key are
				   never matched against earlier ones, only added */

				if (val.getSyntax() == 21 ||
					val.getSyntax() == 22 ||
					val.getSyntax() == 26 ||
					val.getAttrName().equals(PUBLIC_KEY_NAME)) {

					found = false;
				}
				else {

					ListIterator i2 = attrLst.listIterator();
					while (!found && i2.hasNext()) {
						DSEEventInfo entry2 = ((DSEEventInfo)i2.next());
						if (entry2.getAttrValue().equals(entry.getAttrValue())) {
							if (entry2.getType() == entry.getType()) {
								// Same type: the older event is dropped and the newer one
								// appended. Setting found ends the loop before the iterator is
								// used again after the list changed.
								i2.remove();
								attrLst.add(entry);
							}
							else {
								// Opposite type: the earlier event is dropped and the current one
								// is never added, so the two cancel.
								i2.remove();
							}
							found = true;
							if (attrLst.isEmpty()) {
								// Removing the empty key lets a later event for that attribute
								// start a fresh list, and leaves the map empty when every value
								// cancelled.
								attrValueMap.remove(val.getAttrName());
							}
						}
					}
				}

				if (!found) {
                	attrLst.add(entry);
				}
			}
			else {
				// Add to the list
				List attrLst = new LinkedList();
				attrLst.add(entry);
				attrValueMap.put(val.getAttrName(), attrLst);
			}
		}

		Iterator iter = attrValueMap.values().iterator();

		if (iter.hasNext()) {
			events.clear();

			XdsDN currDN = null;
			XdsDN oldDN = null;
			// For a rename, value events that match the RDN of the old or the new DN are dropped.
			if (transaction_mode == 7) {
				String currDNStr = endTransaction.getObjectID().getDN();
				if (currDNStr != null) {
					currDN = new XdsDN(currDNStr, QSLASH_DELIMS);
				}
				oldDN = new XdsDN(endTransaction.getOldDN(), QSLASH_DELIMS);
			}

			while (iter.hasNext()) {
				ListIterator lstIter = ((List)iter.next()).listIterator();
				while (lstIter.hasNext()) {
					DSEEventInfo event = (DSEEventInfo)lstIter.next();
					if (transaction_mode == 7) {
						if (checkRenameAttr(event.getAttrValue(), oldDN)  ||
							checkRenameAttr(event.getAttrValue(), currDN)) {
							continue;
						}
					}
					events.add(event);
				}
			}
			// The ending event always goes last.
			events.add(endTransaction);

            if (endTransaction.getTimestamp() < newestTimestamp) {
                endTransaction.setTimestamp(newestTimestamp);
            }
		}
		else {
			events.clear();
			// Nothing survived: for end type 4 the transaction becomes empty, and other types keep
			// only the end event.
			if (transaction_mode != 4) {
				events.add(endTransaction);
                if (endTransaction.getTimestamp() < newestTimestamp)
                {
                    endTransaction.setTimestamp(newestTimestamp);
                }
			}
		}
	}

	/**
	 * Walks the component at the last index and those linked after it with getNext, matching type
	 * to attribute name and value to the string, both case-insensitively. Only case-ignore string
	 * values can match; a null or empty DN gives false.
	 */
	private static boolean checkRenameAttr(DSEAttributeValue attrVal, XdsDN dn) {
		if (dn != null) {
			if (attrVal != null && attrVal instanceof DSECaseIgnoreString) {
				int index = dn.getComponentCount()-1;
				if (index < 0) {
					return false;
				}
				for (XdsDN.DNComponent component = dn.getComponent(index); component != null ; component = component.getNext()) {
					if (component.getType().equalsIgnoreCase(attrVal.getAttrName()) && component.getValue().equalsIgnoreCase(((DSECaseIgnoreString)attrVal).getString())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean isCommitted()
    {
        return committed;
    }

    public boolean isAborted()
    {
        // Also true for a transaction built from a list, which never holds a stream.
        return (!committed && is == null);
    }

    public boolean isEndTransaction()
    {
        return endTransactionReached;
    }

    private boolean isEndTransaction(DSEEventInfo event)
    {
        // Any type other than add value or remove value ends a transaction, unknown types
        // included.
        switch (event.getType()) {

        case DSEEventInfo.DXET_ADD_VALUE:
        case DSEEventInfo.DXET_REMOVE_VALUE:
            return false;
        }

        return true;
    }

	private boolean checkAbort()
	{
		return checkAbort == null ? false : checkAbort.abort();
	}

	private String buildMsg(String msgClass)
	{
		String rdn = MiscDS.getEntryRDN(entryID);
        // Builds "<rdn> msgClass"; the capacity leaves room for the brackets and the space.
        StringBuffer msg = new StringBuffer(msgClass.length() + rdn.length() + 16);
		msg.append('<');
		msg.append(rdn);
		msg.append("> ");
		msg.append(msgClass);
		return msg.toString();
	}

	/**
	 * Milliseconds between progress traces during recovery.
	 */
	private static final long RECOVERY_MESSAGE_INTERVAL = 5000;

	/**
	 * Scans forward one byte at a time for a record whose magic marker follows its 4-byte size and
	 * which passes validation. Each candidate position is marked, the size is skipped and
	 * marker-length bytes are compared; a mismatch resets and steps one byte on. On a match the
	 * stream is reset to the candidate and the event validated. Success returns, while failure
	 * calls resyncEntry and the scan goes on. Running out of data ends the scan, and an abort
	 * check throws AbortedIOException.
	 */
	private void recoverCacheCorruption(InputStream is)
        throws IOException
	{
		long startTime = new Date().getTime();
		long reportTime = startTime;

		byte buf[] = new byte[DSEEventInfo.MAGIC_MARKER.length];

		if (tracer != null && tracer.getLevel() > 0) {
			tracer.pushColor(14);
			tracer.trace(STARTING_CACHE_RECOVERY, messageSource);
			tracer.pushIndent(1);
		}

		try {

			// bookmark current location

			is.mark(Integer.MAX_VALUE);

			// skip first 4 bytes – event size

			is.skip(4);

			// search for magic marker

			while (true) {

				long currentTime = new Date().getTime();
				if (checkAbort()) {
					throw new AbortedIOException(buildMsg("aborted cache recovery." +
																" Elapsed time " +
			                                           getElapsedTime(currentTime, startTime) +
													   " seconds."));
				}

				if (currentTime - reportTime >= RECOVERY_MESSAGE_INTERVAL) {
					if (tracer != null && tracer.getLevel() > 0) {
						tracer.trace(CACHE_RECOVERY_PROCEEDING, messageSource, new Integer(getElapsedTime(currentTime, startTime)));
					}
					reportTime = currentTime;
				}

				// read as many bytes as the magic marker has

				int off = 0, len = buf.length, count;

				do {
					count = is.read(buf, off, len);
					off += count;
					len -= count;
				} while (len > 0 && count > 0);
				// Fewer bytes than the marker length means the data has ended.
				if (len > 0) {
					throw new EOFException();
				}

				if (Arrays.equals(DSEEventInfo.MAGIC_MARKER, buf)) {

					// reset to the bookmark before the magic marker

					is.reset();
					
					// read and validate the next event

					try {
						DSEEventInfo.validate(new DxEventInputStream(is));

						if (tracer != null && tracer.getLevel() > 0) {
							tracer.trace(VALID_EVENT_FOUND, messageSource);
						}
						return;

					} catch (CorruptCacheException e1) {

						// try to resync with DS

						resyncEntry(is);
					}
				}
				else {
					// go back to the bookmark

					is.reset();
				}

				// skip one byte and continue

				is.skip(1);

				// bookmark current location

				is.mark(Integer.MAX_VALUE);

				// skip the event size

				is.skip(4);
			}

		} catch (EOFException e) {

			if (tracer != null && tracer.getLevel() > 0) {
				tracer.trace(END_OF_CACHE_DATA, messageSource);
			}

			// Marking and resetting at the same point keeps the stream where the data ran out
			// instead of sending it back to the last candidate.
			is.mark(Integer.MAX_VALUE);
			is.reset();

		} finally {

			if (tracer != null && tracer.getLevel() > 0) {
				long currentTime = new Date().getTime();
				tracer.trace(CACHE_RECOVERY_COMPLETED, messageSource, new Integer(getElapsedTime(currentTime, startTime)));
				tracer.popIndent();
				tracer.popColor();
			}
		}
	}

	private int getElapsedTime(long currentTime, long startTime)
	{
		// Whole seconds, truncated: 12,345 ms gives 12.
		return (int)((currentTime - startTime) / 1000);
	}

	/**
	 * After skipping the size and the marker, reads the opcode; only add, modify, move-source and
	 * rename go on. It then skips seven bytes and reads a big-endian 4-byte entry ID. Unless that
	 * ID is 0 or 0xffffffff, a resync event for it is queued on the driver found by this
	 * transaction's own entryID. Any failure is swallowed, and both paths reset to the mark.
	 */
	private void resyncEntry(InputStream is)
	{
		try {

			// bookmark current location

			is.mark(Integer.MAX_VALUE);

			// skip past size and magic marker

			is.skip(4 + DSEEventInfo.MAGIC_MARKER.length);

			// find the next command opcode

			int nextByte = is.read();
			if (nextByte < DSEEventInfo.DXET_MIN_VALUE || nextByte > DSEEventInfo.DXET_MAX_VALUE) {
				// Throwing here only reaches the catch below, which resets the stream.
				throw new Exception();
			}

			switch(nextByte) {
			case DSEEventInfo.DXET_ADD_ENTRY:
			case DSEEventInfo.DXET_MODIFY_ENTRY:
			case DSEEventInfo.DXET_MOVE_SRC_ENTRY:
			case DSEEventInfo.DXET_RENAME_ENTRY:
				break;

			default:
				throw new Exception();
			}

			// skip past the timestamp and the following byte

			is.skip(4 + 2 + 1);

			// Get the entry id

			long entryID = 0;

			for (int j = 0; j < 4; j++) {

				int nByte = this.is.read();
				if(nByte == -1) {
					throw new EOFException();
				}
				entryID |= (long)(nByte << ((3-j) * 8));
			}

			if (entryID != 0x0 && entryID != 0xffffffff) {

				String rdn = DDSServ.getLocalEntryName(entryID, 0);

				if (tracer != null && tracer.getLevel() > 0) {
					tracer.trace(INITIATING_RESYNC, messageSource, rdn);
				}

				Date date = new Date();

				// The event ID is the preamble followed by seconds and leftover milliseconds, so
				// 12,345 ms gives "CacheCorruptionRecovery_12#345".
				DSEEventInfo event = DSEEventInfo.constructResyncEntry(entryID, RESYNC_EVENT_ID_PREAMBLE+(date.getTime()/1000l)+'#'+(date.getTime()%1000l));

				DriverEntry drvEntry = DriverList.findEntry(this.entryID);

				if (drvEntry != null) {
					drvEntry.queueEvent(event);
				}
			}

			// reset back to the bookmark

			is.reset();

		} catch (Throwable t) {

			// reset back to the bookmark

			try {
				// A failing reset is ignored as well.
				is.reset();
			} catch (IOException e) {
			}
		}
	}
}
