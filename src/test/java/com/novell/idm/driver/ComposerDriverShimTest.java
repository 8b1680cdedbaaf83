/*
 * Checks how the Composer driver shim behaves when its init fails, when its publisher cannot open
 * the cache, and how a publisher consumer thread works through a queue of stored events. The
 * Engine class records each event it is handed as "tag src-dn" and answers with status levels
 * taken in turn from its queue. Its await method holds the test until the expected number of
 * events has arrived. Before each test, gxs.home is pointed at a temporary folder, and trace is
 * registered once for the class. The consumer test stays in step with the consumer thread by
 * watching its thread state and by notifying the publication shim's semaphore.
 */
package com.novell.idm.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.engine.TraceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jdbm.helper.MRU;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ComposerDriverShimTest {

    /** Stands where the engine is: records the events, answers with the given levels. */
    static class Engine implements XmlCommandProcessor {
        /**
         * Each entry is "tagName src-dn". It is guarded by this Engine's monitor, which both
         * execute and await hold.
         */
        final List events = new ArrayList();
        /**
         * Levels are given out in order, one per execute call; once the queue is empty, every
         * further call answers success.
         */
        final LinkedList levels = new LinkedList();

        public XmlDocument execute(XmlDocument doc, XmlQueryProcessor qp) {
            Document d = doc.getDocument();
            // The first input element is found first, then its first descendant element in
            // document order, which is the event itself, such as add.
            Element event = first(d, "input");
            event = (Element) event.getElementsByTagName("*").item(0);
            String level;
            // The event is recorded and its level taken under the lock, and notifyAll wakes await
            // so it checks the count again.
            synchronized (this) {
                events.add(event.getTagName() + " " + event.getAttribute("src-dn"));
                level = levels.isEmpty() ? "success" : (String) levels.removeFirst();
                notifyAll();
            }
            return new XmlDocument("<nds><output><status level=\"" + level + "\"/></output></nds>");
        }

        /**
         * Waits in 100 ms slices for at most 20 seconds, then asserts the count exactly, so too
         * few events or one too many both fail; it returns the live list.
         */
        synchronized List await(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (events.size() < count && System.currentTimeMillis() < end) {
                wait(100);
            }
            assertEquals(count, events.size());
            return events;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void registerTrace() {
        Trace.registerImpl(TraceImpl.class, 10.0);
    }

    @Before
    public void standInHome() {
        // The temporary folder differs for each test, so the property is set again before each
        // one.
        System.setProperty("gxs.home", tmp.getRoot().getPath());
    }

    /**
     * Builds init-params whose driver-options hold the given context and a cache path in the
     * temporary folder; the publisher polling interval is 0.
     */
    private XmlDocument initDoc(String context) {
        return new XmlDocument("<nds dtdversion=\"2.0\"><input><init-params src-dn=\"\\T\\system\\composer\">"
            + "<driver-options>" + context + "<ComposerDriverCachePath>" + tmp.getRoot().getPath()
            + "</ComposerDriverCachePath></driver-options>"
            + "<publisher-options><pollingInterval>0</pollingInterval></publisher-options>"
            + "</init-params></input></nds>");
    }

    private ComposerDriverShim startDriver() {
        ComposerDriverShim driver = new ComposerDriverShim();
        assertEquals("success", level(driver.init(initDoc("<ComposerContext>crm</ComposerContext>"))));
        return driver;
    }

    /**
     * Polls every 50 ms, up to 200 times (about 10 seconds), then asserts the state the thread
     * reached.
     */
    private static void awaitState(Thread t, Thread.State state) throws InterruptedException {
        for (int i = 0; i < 200 && t.getState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, t.getState());
    }

    static Element first(Document d, String tag) {
        return (Element) d.getElementsByTagName(tag).item(0);
    }

    static String level(XmlDocument result) {
        return first(result.getDocument(), "status").getAttribute("level");
    }

    @Test
    public void failedInitLeavesNothingForShutdownToStop() {
        ComposerDriverShim driver = new ComposerDriverShim();
        // Without a ComposerContext, init answers fatal, and shutdown afterwards still answers
        // success.
        assertEquals("fatal", level(driver.init(initDoc(""))));
        assertEquals("success", level(driver.shutdown(new XmlDocument("<nds dtdversion=\"2.0\"><input/></nds>"))));
    }

    @Test(timeout = 20000)
    public void publisherWithUnusableCacheFailsItsStart() throws Exception {
        ComposerDriverShim driver = startDriver();
        // The cache path now names a regular file, not a folder, so start answers fatal.
        driver.driverCachePath = tmp.newFile("cache").getPath();
        assertEquals("fatal", level(driver.getPublicationShim().start(new Engine())));
    }

    @Test
    public void consumerTakesQueueInOrderAndRetriesUntilDone() throws Exception {
        ComposerDriverShim driver = startDriver();
        final ComposerPublicationShim pub = (ComposerPublicationShim) driver.getPublicationShim();
        final JDBMHelper store = new JDBMHelper(new File(tmp.getRoot(), "queue").getPath(), new MRU(10));
        String[] names = {"a", "b", "c"};
        for (int i = 0; i < names.length; i++) {
            store.put("<nds dtdversion=\"2.0\"><input><add class-name=\"User\" src-dn=\"" + names[i]
                + "\"/></input></nds>");
        }
        final Engine engine = new Engine();
        // Event a gets success and b gets retry; the retried b and then c fall back to success.
        engine.levels.add("success");
        engine.levels.add("retry");
        Thread consumer = new Thread() {
            public void run() {
                new PublisherConsumer(pub, store, engine).monitor();
            }
        };
        consumer.start();

        engine.await(2);
        // After the retry answer, the consumer pauses in a timed wait before trying b again.
        awaitState(consumer, Thread.State.TIMED_WAITING);
        // As a put of the producer would, wake the consumer from its pause before the retry.
        synchronized (pub.mSemaphore) {
            pub.mSemaphore.notifyAll();
        }
        // The third and fourth events are the retried b and then c.
        engine.await(4);
        // An untimed wait means the consumer found the queue empty and waits for the producer.
        awaitState(consumer, Thread.State.WAITING);
        pub.stop();
        consumer.join(20000);

        // b appears twice because its first answer was retry, and c comes only after b succeeded,
        // so order is kept.
        List expected = new ArrayList();
        expected.add("add a");
        expected.add("add b");
        expected.add("add b");
        expected.add("add c");
        assertEquals(expected, engine.events);
        // The store is empty, so every event was removed from it once it had been handled.
        assertNull(store.getFirst());
    }
}
