package com.novell.nds.dirxml.engine.cache;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.event.DSEEventInfo;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * DriverCache
 * <p>
 * This is a bucket for caches associated with a driver. 
 */
public class DriverCache {

	// -------------------------------------------------------------------------
	// Constructor:
	// -------------------------------------------------------------------------
	public DriverCache(long id, EngineTrace tracer) {
		// One input stream is shared by every transaction created from this cache.
		this.entryID = id;
		this.is = new CacheInputStream(id);
		this.tracer = tracer;
	}

	// -------------------------------------------------------------------------
	// Set an object that can be queried to see if I/O operations have
	// been aborted.
	// -------------------------------------------------------------------------
	public void setCheckAbort(CheckAbort checkAbort) {
		this.checkAbort = checkAbort;
		// The callback is also passed to the shared stream so skips and locked-cache retries can
		// be aborted.
		this.is.setCheckAbort(checkAbort);
	}

	// -------------------------------------------------------------------------
	// Set the autoabort attribute.
	// If this isn't set, the default is true.
	// -------------------------------------------------------------------------
	public void setAutoAbort(boolean autoAbort) {
		this.autoAbort = autoAbort;
	}

	// -------------------------------------------------------------------------
	// Set the starting position.
	// This is used to allow restarting a cache at a given point.
	// Throws:
	// CorruptCacheException if the position in the cache is invalid.
	// -------------------------------------------------------------------------
	public void setStartPosition(long posOffset) throws IOException, CorruptCacheException {
		if (posOffset != 0) {
			// The skip may stop short at the end of the cache.
			is.skip(posOffset);

			// A position at or beyond the end of the cache is accepted as valid, since no event
			// follows to check.
			if (is.available() == 0)
				return;

			// Do we now have a valid stream position?
			try {
				if (!DSEEventInfo.isValidEventStart(new DxEventInputStream(is))) {
					// Any failure, including exceptions from the check itself, is reported as
					// CorruptCacheException.
					throw new Exception();
				}
			} catch (Exception e) {
				throw new CorruptCacheException("Position in cache is invalid");
			}
		}
	}

	// -------------------------------------------------------------------------
	// Get the latest transaction:
	// -------------------------------------------------------------------------
	public Transaction getTransaction() {

		// If the last transaction was neither committed nor aborted, abort it
		// before starting a new one.

		if (autoAbort && lastTransaction != null) {
			if (!lastTransaction.isCommitted()) {
				if (!lastTransaction.isAborted()) {
					try {
						// Failures while aborting the old transaction are ignored so that a new
						// transaction can still be created.
						lastTransaction.abort();
					} catch (Throwable t) {
					}
				}
			}
		}

		lastTransaction = new Transaction(entryID, is, tracer);
		lastTransaction.setCheckAbort(checkAbort);
		return lastTransaction;
	}

	// -------------------------------------------------------------------------
	// write bytes into the cache:
	// -------------------------------------------------------------------------
	public void writeBytes(byte[] b, long end) throws DSErr {
		writeCacheBlock(entryID, b, end);
	}

	// =========================================================================
	// Native methods:
	// =========================================================================
	private static native void writeCacheBlock(long cacheID, byte[] b, long end) throws DSErr;

	// -------------------------------------------------------------------------
	// Locking methods.
	// -------------------------------------------------------------------------
	public static boolean lock(long id) {
		// The lock is per cache ID and per thread, and is reentrant: the owning thread gets true
		// again, any other thread gets false without blocking.
		Long cacheID = new Long(id);
		synchronized (cacheLocks) {
			Thread tid = (Thread) cacheLocks.get(cacheID);
			if (tid != null)
				return tid == Thread.currentThread();
			cacheLocks.put(cacheID, Thread.currentThread());
			return true;
		}
	}

	/**
	 * Does not check the owner; any thread can release the lock.
	 */
	public static void unlock(long id) {
		Long cacheID = new Long(id);
		synchronized (cacheLocks) {
			cacheLocks.remove(cacheID);
		}
	}

	// -------------------------------------------------------------------------
	// data:
	// -------------------------------------------------------------------------
	private long entryID;

	// Key = entryID, Value = thread locking it.
	private static Map cacheLocks = new TreeMap();

	private CacheInputStream is;
	private Transaction lastTransaction = null;
	private CheckAbort checkAbort = null;
	private EngineTrace tracer;
	private boolean autoAbort = true;

}
