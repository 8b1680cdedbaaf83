package com.novell.nds.dirxml.engine.cache;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.util.LocalizedMessageSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An InputStream reading the contents of a cache.
 * <p>
 * commit() purges the data that has been read so far from the cache.
 * close() commits and then resets the stream.
 * <p>
 * mark/reset works by holding the blocks read since the last mark() without
 * purging them.
 */
public class CacheInputStream extends InputStream {

	// -------------------------------------------------------------------------
	// Constructor:
	// -------------------------------------------------------------------------
	public CacheInputStream(long entryID) {
		this.entryID = entryID;
	}

	// -------------------------------------------------------------------------
	// set CheckAbort callback:
	// -------------------------------------------------------------------------
	public void setCheckAbort(CheckAbort checkAbort) {
		checkAbortCallback = checkAbort;
	}

	// -------------------------------------------------------------------------
	// Set the tracer:
	// -------------------------------------------------------------------------
	public void setTracer(EngineTrace tracer) {
		this.tracer = tracer;
	}

	// -------------------------------------------------------------------------
	// Read the next byte:
	// -------------------------------------------------------------------------
	public int read() throws IOException {
		if (ensureBytes(1) <= 0)
			return -1;
		aggregateCount++;
		// The mask returns the byte as 0 to 255, so a 0xff byte is not confused with the -1
		// end-of-stream value.
		return currentBlock[currentOffset++] & 0xff;
	}

	// -------------------------------------------------------------------------
	// Read bytes into a byte array:
	// -------------------------------------------------------------------------
	public int read(byte bytes[]) throws IOException {
		return read(bytes, 0, bytes.length);
	}

	// -------------------------------------------------------------------------
	// Read bytes into a byte array:
	// -------------------------------------------------------------------------
	public int read(byte bytes[], int offset, int length) throws IOException {
		int onHand;

		if (length == 0)
			return 0;
		// At most the rest of the current block is copied, so one call can return fewer bytes than
		// requested even before the end of the cache.
		if ((onHand = ensureBytes(length)) <= 0)
			return -1;

		if (length < onHand)
			onHand = length;
		System.arraycopy(currentBlock, currentOffset, bytes, offset, onHand);
		currentOffset += onHand;
		aggregateCount += onHand;
		return onHand;
	}

	// -------------------------------------------------------------------------
	// Skip requested number of bytes:
	// -------------------------------------------------------------------------
	public long skip(long bytesToSkip) throws IOException {
		if (bytesToSkip < 0)
			return 0;
		long startCount = aggregateCount;
		// The count is split into Integer.MAX_VALUE chunks because ensureBytes takes an int, e.g.
		// 2^32 bytes gives 2 full chunks and a remainder of 2.
		int numberOfSkips = (int) (bytesToSkip / Integer.MAX_VALUE);
		int remainingSkip = (int) (bytesToSkip % Integer.MAX_VALUE);
		int maxSkipCount = Integer.MAX_VALUE;
		int onHand;

		for (int i = 0; i < numberOfSkips; i++) {
			for (int countLeft = maxSkipCount; countLeft > 0;) {
				// Reaching the end of the cache stops this chunk early, and the return value
				// reports the bytes actually skipped.
				if ((onHand = ensureBytes(countLeft)) <= 0)
					break;
				// The abort check runs once per block, so a long skip can be interrupted.
				if (checkAbort())
					throw new AbortedIOException("aborted skipping " + bytesToSkip + " bytes");
				int skipped = onHand < countLeft ? onHand : countLeft;
				aggregateCount += skipped;
				currentOffset += skipped;
				countLeft -= skipped;
			}
		}
		for (int countLeft = remainingSkip; countLeft > 0;) {
			if ((onHand = ensureBytes(countLeft)) <= 0)
				break;
			if (checkAbort())
				throw new AbortedIOException("aborted skipping " + bytesToSkip + " bytes");
			int skipped = onHand < countLeft ? onHand : countLeft;
			aggregateCount += skipped;
			currentOffset += skipped;
			countLeft -= skipped;
		}

		return aggregateCount - startCount;
	}

	// -------------------------------------------------------------------------
	// Return a stream position.
	// These are monotonically increasing but somewhat arbitrary.
	// They can be used, for instance, in error and warning messages.
	// -------------------------------------------------------------------------
	public long position() {
		return aggregateCount;
	}

	// -------------------------------------------------------------------------
	// Return the available bytes:
	// Note - This value is not guaranteed to be accurate. i.e. data may not
	// have actually been received even if this returns a non-zero value.
	// -------------------------------------------------------------------------
	public int available() throws IOException {
		if (currentBlock == null)
			return 0;
		// Counts only blocks already held in memory, not data still in the cache.
		int count = currentBlock.length - currentOffset;
		if (blockList == null || blockList.isEmpty())
			return count;
		for (Iterator iterator = blockList.iterator(); iterator.hasNext();) {
			byte[] block = (byte[]) iterator.next();
			count += block.length;
		}
		return count;
	}

	// -------------------------------------------------------------------
	// Determine if data is available, blocking until we know.
	// -------------------------------------------------------------------
	public boolean isDataAvailable() throws IOException {
		if (available() > 0)
			return true;
		if (ensureBytes(1) > 0)
			return true;
		return false;
	}

	// -------------------------------------------------------------------------
	// Commit the cache
	// -------------------------------------------------------------------------
	public void commit() throws IOException {
		// Purging while a mark is held would discard blocks that reset() still needs.
		if (mark != null)
			throw new IOException("CacheInputStream.commit(): must not be called with an active mark");
		if (currentBlock != null) {
			try {
				purgeWithRetry();
			} catch (DSErr d) {
				// Error -734 is ignored here, the same code ensureBytes treats as end of data.
				if (d.getCode() != -734)
					throw new DSErrIOException(d, "Purge of cache " + getCacheName() + " failed");
			}
		}
	}

	// -------------------------------------------------------------------------
	// Close the stream
	// -------------------------------------------------------------------------
	public void close() throws IOException {
		// Commit comes before abort so the purge can use aggregateCount before abort resets it to
		// 0.
		commit();
		abort();
	}

	// -------------------------------------------------------------------------
	// Abort the stream without cleaning the cache.
	// -------------------------------------------------------------------------
	public void abort() throws IOException {
		currentBlock = null;
		currentOffset = 0;
		aggregateCount = 0;
		if (blockList != null) {
			blockList.clear();
			blockList = null;
		}
		mark = null;
	}

	// -------------------------------------------------------------------------
	// Mark the current position. The reset() call will go back to here.
	// Note: only resetting to the most recent mark is allowed.
	// -------------------------------------------------------------------------
	public void mark(int readlimit) {
		// Only one mark is kept; blocks held for an earlier mark are dropped. readlimit is stored
		// but never enforced.
		if (blockList != null)
			blockList.clear();
		mark = new Mark(readlimit, currentOffset, aggregateCount);
	}

	// -------------------------------------------------------------------------
	// Reset to the most recent mark().
	// -------------------------------------------------------------------------
	public void reset() throws IOException {
		if (mark == null)
			throw new IOException("CacheInputStream: no mark has been set");
		currentOffset = mark.getStartingOffset();
		aggregateCount = mark.getStartingCount();
		// Only the first held block is restored; the blocks read after it are discarded when the
		// mark is cleared, so a reset that spans more than two blocks loses data.
		if (blockList != null && !blockList.isEmpty()) {
			// the current block is after the block that was marked: go back to it.
			currentBlock = (byte[]) blockList.remove(0);
		}
		mark = null;
	}

	// -------------------------------------------------------------------------
	// Determines if mark/reset is supported.
	// This is supported but only a single mark/reset is allowed.
	// -------------------------------------------------------------------------
	public boolean markSupported() {
		return true;
	}

	// =========================================================================
	// Non-public methods:
	// =========================================================================

	// -------------------------------------------------------------------------
	// private boolean checkAbort();
	// -------------------------------------------------------------------------
	private boolean checkAbort() {
		if (checkAbortCallback == null)
			return false;
		else
			return checkAbortCallback.abort();
	}

	// -------------------------------------------------------------------------
	// private int ensureBytes(int number);
	// Ensure that we have some bytes to work with from the current block or
	// from the next one.
	// Returns the number that are currently on hand: 0 -> EOF.
	// -------------------------------------------------------------------------
	private int ensureBytes(int number) throws IOException {
		int count = 0;

		if (currentBlock != null)
			count = currentBlock.length - currentOffset;

		if (count <= 0) {
			try {
				byte block[];
				// A new block is read from the cache when a mark is active, so held blocks are not
				// consumed while they may still be needed for reset().
				if (mark != null || blockList == null || blockList.isEmpty()) {
					block = readWithRetry();
				} else {
					block = (byte[]) blockList.remove(0);
				}
				if (block != null) {
					count = block.length;
					if (mark != null) {
						// Store this block.
						if (currentBlock != null) {
							if (blockList == null)
								blockList = new LinkedList();
							blockList.add(currentBlock);
						}
					}
					currentBlock = block;
					currentOffset = 0;
					count = currentBlock.length;
				}
			} catch (DSErr d) {
				// Error -734 is read as end of data, so 0 is returned and callers report EOF.
				if (d.getCode() != -734)
					throw new DSErrIOException(d, "Read of cache " + getCacheName() + " failed");
			}
		}
		return count;
	}

	// -------------------------------------------------------------------------
	// private byte[] readWithRetry()
	// Reads the next block, retrying while the cache is locked (-162).
	// -------------------------------------------------------------------------
	private byte[] readWithRetry() throws IOException, DSErr {
		long startTime = new Date().getTime();
		long lastLockMsgTime = startTime;
		long currentTime;

		while (true) {
			try {
				// The read position is the count of bytes consumed since the last purge, which is
				// why aggregateCount drops to 0 after each purge.
				return readCacheBlock(entryID, aggregateCount);
			} catch (DSErr d) {
				// Only the lock error -162 is retried; there is no time limit, so this loops until
				// the read succeeds or the abort callback says stop.
				if (d.getCode() != -162) // lock exception
					throw d;
			}
			currentTime = new Date().getTime();
			// The wait is traced at most once every 5 seconds, and only when tracing is enabled.
			if (currentTime - lastLockMsgTime >= RETRY_MESSAGE_INTERVAL) {
				lastLockMsgTime = currentTime;
				if (tracer != null && tracer.getLevel() > 0) {
					tracer.pushColor(14);
					try {
						tracer.trace(WAITING_FOR_LOCKED_CACHE, messageSource, new Integer(getElapsedTime(currentTime, startTime)));
					} finally {
						tracer.popColor();
					}
				}
			}
			if (checkAbort())
				throw new AbortedIOException("Aborted retrying read from locked cache" + " (elapsed time "
						+ getElapsedTime(currentTime, startTime) + " seconds.");
		}
	}

	// -------------------------------------------------------------------------
	// private void purgeWithRetry()
	// Purges the data read so far, retrying while the cache is locked (-162).
	// -------------------------------------------------------------------------
	private void purgeWithRetry() throws DSErr, IOException {
		long startTime = new Date().getTime();
		long lastLockMsgTime = startTime;
		long currentTime;

		while (true) {
			try {
				// The purge is done first so that local positions are reset only after it
				// succeeds.
				purgeCacheBlock(entryID, aggregateCount);
				aggregateCount = 0;
				// A fully consumed block is released; a partially read one stays with its offset
				// kept.
				if (currentOffset >= currentBlock.length) {
					// check for end of cache.
					currentBlock = null;
					currentOffset = 0;
					if (blockList != null && !blockList.isEmpty()) {
						// have another block to set up.
						currentBlock = (byte[]) blockList.remove(0);
					}
				}
				return;
			} catch (DSErr d) {
				if (d.getCode() != -162) // lock exception
					throw d;
			}
			currentTime = new Date().getTime();
			if (currentTime - lastLockMsgTime >= RETRY_MESSAGE_INTERVAL) {
				lastLockMsgTime = currentTime;
				if (tracer != null && tracer.getLevel() > 0) {
					tracer.pushColor(14);
					try {
						tracer.trace(WAITING_TO_PURGE_CACHE, messageSource, new Integer(getElapsedTime(currentTime, startTime)));
					} finally {
						tracer.popColor();
					}
				}
			}
			if (checkAbort())
				throw new AbortedIOException("Aborted retrying purge from locked cache." + " elapsed time "
						+ getElapsedTime(currentTime, startTime) + "seconds.");
		}
	}

	private int getElapsedTime(long currentTime, long startTime) {
		// Whole seconds, truncated, e.g. 5999 ms gives 5.
		return (int) ((currentTime - startTime) / 1000L);
	}

	private String getCacheName() {
		// For example, entry 42 gives the name "42.TAO".
		return Long.toString(entryID) + CACHE_FILE_EXTENSION;
	}

	// =========================================================================
	// Native methods:
	// =========================================================================
	private static native byte[] readCacheBlock(long entryID, long position) throws DSErr;

	private static native void purgeCacheBlock(long entryID, long count) throws DSErr;

	// =========================================================================
	// Internal class representing the contents of stream mark.
	// =========================================================================
	private static class Mark {
		// -------------------------------------------------------------------------
		// Constructor:
		// -------------------------------------------------------------------------
		Mark(int readLimit, int startOffset, long startCount) {
			this.readLimit = readLimit;
			startingOffset = startOffset;
			startingCount = startCount;
		}

		// -------------------------------------------------------------------------
		// Access:
		// -------------------------------------------------------------------------
		int getReadLimit() {
			return readLimit;
		}

		int getStartingOffset() {
			return startingOffset;
		}

		long getStartingCount() {
			return startingCount;
		}

		// =========================================================================
		// Data:
		// =========================================================================
		private int readLimit;
		private int startingOffset;
		private long startingCount;
	}

	// =========================================================================
	// Data:
	// =========================================================================

	private long entryID;
	// The log ID and, so, the cache name.

	private byte[] currentBlock = null;
	private int currentOffset = 0;
	private long aggregateCount = 0;

	private List blockList = null;
	private Mark mark = null;
	// mark position is aggregateCount and current offset within the
	// current block.

	private CheckAbort checkAbortCallback = null;

	// -------------------------------------------------------------------------
	// The private tracer - used to trace retry because of locking:
	// -------------------------------------------------------------------------
	private EngineTrace tracer = null;

	// -------------------------------------------------------------------------
	// Message Source:
	// -------------------------------------------------------------------------

	/** Message key - CacheInputStream: waiting for accessing locked cache. **/
	final protected static String WAITING_FOR_LOCKED_CACHE = "cst_cchlck";
	/** Message key - CacheInputStream: waiting for purging locked cache. **/
	final protected static String WAITING_TO_PURGE_CACHE = "cst_cchprg";

	private static final String CACHE_FILE_EXTENSION = ".TAO";
	private static final long RETRY_MESSAGE_INTERVAL = 5000; // 5 seconds

	protected static LocalizedMessageSource messageSource = new LocalizedMessageSource("com.novell.nds.dirxml.engine.cache.CacheInputStream");

}
