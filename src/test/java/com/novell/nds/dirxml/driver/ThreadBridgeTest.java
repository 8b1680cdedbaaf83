/*
 * Checks that calls handed to ThreadBridge from other threads run only while some thread is inside
 * open(), and that each caller gets back its own result. A call still pending when the bridge is
 * closed waits there and runs at the next open. Callers write what they got into a shared array,
 * indexed by their argument.
 */
package com.novell.nds.dirxml.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class ThreadBridgeTest {

    private final ThreadBridge bridge = new ThreadBridge();
    /**
     * Slot n holds what caller n got: either String.valueOf(n) or the text of its exception. The
     * tests use only n = 0 and 1.
     */
    private final String[] results = new String[2];

    /** Starts a thread that calls String.valueOf(n) through the bridge, and waits until it waits. */
    private Thread call(final int n) throws Exception {
        final Method valueOf = String.class.getMethod("valueOf", new Class[] { int.class });
        Thread caller = new Thread() {
            public void run() {
                try {
                    results[n] = (String) bridge.call(null, valueOf, new Object[] { new Integer(n) });
                } catch (Exception e) {
                    results[n] = e.toString();
                }
            }
        };
        caller.setDaemon(true);
        caller.start();
        // Waiting for WAITING makes sure the caller is already blocked in the bridge before the
        // test opens or closes it. 500 tries of 10 ms bound the wait at about five seconds.
        for (int i = 0; caller.getState() != Thread.State.WAITING; i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        return caller;
    }

    private void open() {
        Thread opener = new Thread() {
            public void run() {
                bridge.open();
            }
        };
        opener.setDaemon(true);
        opener.start();
    }

    @Test
    public void callsHandedOverTogetherEachGetTheirOwnResult() throws Exception {
        Thread first = call(0);
        Thread second = call(1);
        open();
        first.join(5000);
        second.join(5000);
        bridge.close();
        assertEquals("0", results[0]);
        assertEquals("1", results[1]);
    }

    @Test
    public void callPendingAtCloseRunsAtTheNextOpen() throws Exception {
        Thread caller = call(1);
        bridge.close();
        // A caller still alive after 200 ms shows that close neither ran nor dropped the pending
        // call.
        caller.join(200);
        assertTrue(caller.isAlive());
        open();
        caller.join(5000);
        bridge.close();
        assertEquals("1", results[1]);
    }
}
