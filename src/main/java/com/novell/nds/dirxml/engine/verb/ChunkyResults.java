package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.background.Scheduler;
import com.novell.nds.dirxml.engine.background.Task;
import com.novell.nds.dirxml.util.LocalizedMessageSource;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds byte results of driver actions so that clients can fetch them in pieces by ID; entries
 * expire unless they are read or closed in time.
 */
class ChunkyResults
{
    private static LocalizedMessageSource messageSource =
        new LocalizedMessageSource("com.novell.nds.dirxml.engine.verb.ChunkyResults");

    // Message Identifiers
    private static final String TASK_RUN_MSG =
        "cr_taskmsg";
    private static final String DELETE_RESULT_MSG =
        "cr_remres";

    /**
     * Maps the result's identity hash code, boxed as an Integer, to its Result. Every access is
     * synchronized on this map.
     */
    private Map results = new HashMap ();
    /**
     * Non-null only while entries may exist. It is created by the first registration and cleared
     * when the map becomes empty.
     */
    private TimeoutTask task = null;

    /**
     * One stored result with a read cursor, an absolute expiry time in milliseconds, and the entry
     * and rights mask that govern access to it.
     */
    private static class Result
    {
        private byte[] data;
        private int offset;
        private long expiration;
        private long entryID;
        private long rightsBits;

        Result (byte[] data, int timeoutInMinutes, long entryID, long rightsBits)
        {
            this.data = data;
            this.entryID = entryID;
            this.rightsBits = rightsBits;
            offset = 0;
            // The timeout is in minutes and is computed in int arithmetic; for example, 10 minutes
            // gives 600000 ms.
            expiration = (new Date()).getTime() +
                (timeoutInMinutes * 60 * 1000);
        }

        byte[] getData () { return data; }

        int getOffset () { return offset; }

        /**
         * Advances the cursor by the number of bytes just handed out. The argument is a delta, not
         * an absolute position.
         */
        void updateOffset (int offset)
        {
            this.offset += offset;
            // if we've handed all of the data over to the caller,
            // set the data reference to null to ensure that the data is
            // eligible for garbage collection.
            if (data != null && this.offset >= data.length) {
                data = null;
            }
        }

        long getExpiration ()
        {
            return (expiration);
        }

        /**
         * Extends the current expiry rather than resetting it from now, so each fetch adds
         * newTimeout minutes on top of the previous expiry.
         */
        void adjustExpiration (int newTimeout)
        {
            expiration += (long) (newTimeout * 60 * 1000);
        }

        long getEntryID () { return entryID; }

        long getRightsBits () { return rightsBits; }

    } // Result

    ChunkyResults ()
    {
    }

    /**
     * Stores data and returns its ID, which is the Result's identity hash code. Two live results
     * that share a hash code would overwrite each other in the map.
     */
    int registerResult (byte[] data, int timeout, long entryID, long rightsBits)
    {
        Result result = new Result (data, timeout, entryID, rightsBits);
        synchronized (results) {
            results.put (new Integer (result.hashCode()), result);
            // The sweep task runs only while results are pending. Scheduling happens inside the
            // lock so that only one task is ever created.
            if (task == null) {
                // Schedule the timeout task.
                task = new TimeoutTask ();
                Scheduler.schedule (task, 30);
            }
        }
        return (result.hashCode());
    }

    long getResultEntryID (int resultID)
        throws DSErr
    {
        Result result;
        synchronized (results) {
            // Only the lookup is done under the lock. The Result itself is then read without it.
            result = (Result)results.get (new Integer (resultID));
        }
        if (result == null) {
            // -322: Requested result has timed out or has an invalid ID.
            throw new DSErr (-322);
        }
        return (result.getEntryID());
    }

    long getResultRightsBits (int resultID)
        throws DSErr
    {
        Result result;
        synchronized (results) {
            result = (Result)results.get (new Integer (resultID));
        }
        if (result == null) {
            // -322: Requested result has timed out or has an invalid ID.
            throw new DSErr (-322);
        }
        return (result.getRightsBits());
    }

    /**
     * Removing an unknown ID is a no-op. The sweep task is cancelled once no results remain.
     */
    void discardResult (int resultID)
    {
        synchronized (results) {
            results.remove (new Integer (resultID));
            if (results.size() == 0 && task != null) {
                Scheduler.cancel (task);
                task = null;
            }
        }
    }

    /**
     * Returns up to requestLength bytes from the current offset, and null once all data has been
     * consumed. Each call also extends the expiry by timeout minutes.
     */
    byte[] getResultChunk (int resultID, int requestLength, int timeout)
        throws DSErr
    {
        Result result;
        synchronized (results) {
            result = (Result)results.get (new Integer (resultID));
        }
        if (result == null) {
            // -322: Requested result has timed out or has an invalid ID.
            throw new DSErr (-322);
        }
        try {
            // Get an array through which to return the chunk and update
            // the timeout on the result object accordingly.
            result.adjustExpiration (timeout);
            // After the last chunk, updateOffset has set the data to null: nothing is left.
            if (result.getData() == null) {
                return (null);
            }
            int length = result.getData().length - result.getOffset();
            if (length >= requestLength) {
                length = requestLength;
            }
            // An empty result, or a request length of zero, yields null instead of an empty array.
            if (length == 0) {
                return (null);
            }
            byte[] chunk = new byte [length];
            System.arraycopy (result.getData(), result.getOffset(), chunk, 0, length);
            result.updateOffset (length);
            return (chunk);
        }
        catch (Throwable t) {
            throw new DSErr (-641);
        }
    }

    /**
     *  Class for timing out Verb Results when not retrieved in time.
     *  This class is not a static Class as it needs to have access to the 
     *  data members and methods of the enclosing Class, namely the 
     *  ChunkyResults Class.
     */
    private class TimeoutTask extends Task
    {
        TimeoutTask ()
        {
        }

        /**
         * Removes expired results. It cancels itself and clears task when the map empties, so the
         * next registration starts a fresh task.
         */
        public void run ()
        {
            EngineTrace.staticTracer.trace (4, 
                                            TASK_RUN_MSG, 
                                            messageSource);
            long now = (new Date()).getTime();
            synchronized (results) {
                Iterator itr = results.values().iterator();
                while (itr.hasNext()) {
                    Result result = (Result)itr.next();
                    if (result.getExpiration() < now) {
                        // Removal goes through the iterator so that the map can be changed during
                        // the loop.
                        itr.remove();
                        EngineTrace.staticTracer.trace (4, 
                                                        DELETE_RESULT_MSG, 
                                                        messageSource,
                                                        new Integer (result.hashCode()));
                        result = null;
                    }
                }
                if (results.size() == 0) {
                    Scheduler.cancel (this);
                    task = null;
                }
            }
        }

        /**
         * Return the task name
         */
        public String getTaskName()
        {
            return "Timeout for stored DirXML verb results";
        }
    }
}
