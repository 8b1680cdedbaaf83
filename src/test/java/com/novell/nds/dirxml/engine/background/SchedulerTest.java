/*
 * Checks that Scheduler runs a task on a daemon thread, with its first run expected within 10 s of
 * schedule(task, 60), and that the thread ends within 10 s after cancel. The task saves its thread
 * in a one-element array, because the anonymous class can only capture final locals. The latch's
 * countDown and await order that write before the test reads it.
 */
package com.novell.nds.dirxml.engine.background;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SchedulerTest {

    @Test
    public void taskRunsOnADaemonTimerThatEndsWhenCancelled() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        final Thread[] runner = new Thread[1];
        Task task = new Task() {
            public void run() {
                runner[0] = Thread.currentThread();
                ran.countDown();
            }

            public String getTaskName() {
                return "test";
            }
        };

        Scheduler.schedule(task, 60);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        assertTrue(runner[0].isDaemon());

        Scheduler.cancel(task);
        runner[0].join(10000);
        assertFalse(runner[0].isAlive());
    }
}
