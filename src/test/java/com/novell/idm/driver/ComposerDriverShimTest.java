package com.novell.idm.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.engine.TraceImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Base64;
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

    /** Stands where the engine is: answers the GUID queries, records the events, answers with the given levels. */
    static class Engine implements XmlCommandProcessor {
        static final String GUID = Base64.getEncoder().encodeToString(new byte[] {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        final List events = new ArrayList();
        final LinkedList levels = new LinkedList();

        public XmlDocument execute(XmlDocument doc, XmlQueryProcessor qp) {
            Document d = doc.getDocument();
            int queries = d.getElementsByTagName("query").getLength();
            if (queries > 0) {
                StringBuffer out = new StringBuffer("<nds><output>");
                for (int i = 0; i < queries; i++) {
                    out.append("<instance><attr attr-name=\"GUID\"><value type=\"octet\">" + GUID
                        + "</value></attr></instance>");
                }
                return new XmlDocument(out.append("<status level=\"success\"/></output></nds>").toString());
            }
            Element event = first(d, "input");
            event = (Element) event.getElementsByTagName("*").item(0);
            String level;
            synchronized (this) {
                events.add(event.getTagName() + " " + event.getAttribute("src-dn"));
                level = levels.isEmpty() ? "success" : (String) levels.removeFirst();
                notifyAll();
            }
            return new XmlDocument("<nds><output><status level=\"" + level + "\"/></output></nds>");
        }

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
        System.setProperty("gxs.home", tmp.getRoot().getPath());
    }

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

    private Thread startPublisher(final ComposerDriverShim driver, final Engine engine) {
        assertEquals("success", level(driver.getPublicationShim().init(initDoc(""))));
        Thread publisher = new Thread() {
            public void run() {
                driver.getPublicationShim().start(engine);
            }
        };
        publisher.start();
        return publisher;
    }

    private static void awaitState(Thread t, Thread.State state) throws InterruptedException {
        for (int i = 0; i < 200 && t.getState() != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, t.getState());
    }

    private void stop(ComposerDriverShim driver, Thread publisher) throws InterruptedException {
        assertEquals("success", level(driver.shutdown(new XmlDocument("<nds dtdversion=\"2.0\"><input/></nds>"))));
        publisher.join(20000);
        assertEquals(Thread.State.TERMINATED, publisher.getState());
    }

    private void drop(String line) throws Exception {
        File folder = new File(tmp.getRoot(), "crm/drop");
        folder.mkdirs();
        FileWriter out = new FileWriter(new File(folder, "1.txt"));
        out.write(line + "\n");
        out.close();
    }

    static Element first(Document d, String tag) {
        return (Element) d.getElementsByTagName(tag).item(0);
    }

    static String level(XmlDocument result) {
        return first(result.getDocument(), "status").getAttribute("level");
    }

    @Test
    public void subscriberAddReachesServiceAndAssociationComesBack() {
        ComposerDriverShim driver = startDriver();
        assertEquals("success", level(driver.getSubscriptionShim().init(initDoc(""))));

        Document result = driver.getSubscriptionShim().execute(new XmlDocument(
            "<nds dtdversion=\"2.0\"><input><add class-name=\"User\" src-dn=\"\\T\\users\\jdoe\" event-id=\"7\">"
            + "<add-attr attr-name=\"Surname\"><value>Doe</value></add-attr></add></input></nds>"), null).getDocument();

        Element association = first(result, "add-association");
        assertEquals("\\T\\users\\jdoe", association.getAttribute("dest-dn"));
        assertEquals("7", association.getAttribute("event-id"));
        assertEquals("success", first(result, "status").getAttribute("level"));

        // The service holds the object under that association.
        Document read = ((XmlQueryProcessor) driver.getPublicationShim()).query(new XmlDocument(
            "<nds dtdversion=\"2.0\"><input><query scope=\"entry\"><association>"
            + DOMUtil.getChildText(association) + "</association><read-attr attr-name=\"Surname\"/>"
            + "</query></input></nds>")).getDocument();
        assertEquals("Doe", DOMUtil.getChildText(first(read, "value")));
    }

    @Test
    public void failedInitLeavesNothingForShutdownToStop() {
        ComposerDriverShim driver = new ComposerDriverShim();
        assertEquals("fatal", level(driver.init(initDoc(""))));
        assertEquals("success", level(driver.shutdown(new XmlDocument("<nds dtdversion=\"2.0\"><input/></nds>"))));
    }

    @Test
    public void publisherQueuesAndSubmitsChangeMadeInService() throws Exception {
        drop("add User jsmith; Surname=Smith");
        ComposerDriverShim driver = startDriver();
        Engine engine = new Engine();
        Thread publisher = startPublisher(driver, engine);

        assertEquals("add jsmith", engine.await(1).get(0));
        assertTrue(new File(tmp.getRoot(), "cmpsrcache_04030201-0605-0807-090a-0b0c0d0e0f10.db").isFile());

        awaitState(publisher, Thread.State.WAITING);
        stop(driver, publisher);
    }

    @Test
    public void publisherResumesFromItsStoreAfterRestart() throws Exception {
        drop("add User jsmith; Surname=Smith");
        ComposerDriverShim driver = startDriver();
        Engine engine = new Engine();
        engine.levels.add("retry");
        Thread publisher = startPublisher(driver, engine);
        engine.await(1);
        awaitState(publisher, Thread.State.TIMED_WAITING);
        stop(driver, publisher);

        driver = startDriver();
        engine = new Engine();
        publisher = startPublisher(driver, engine);
        assertEquals("add jsmith", engine.await(1).get(0));
        awaitState(publisher, Thread.State.WAITING);
        stop(driver, publisher);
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
        engine.levels.add("success");
        engine.levels.add("retry");
        Thread consumer = new Thread() {
            public void run() {
                new PublisherConsumer(pub, store, engine).monitor();
            }
        };
        consumer.start();

        engine.await(2);
        awaitState(consumer, Thread.State.TIMED_WAITING);
        // As a put of the producer would, wake the consumer from its pause before the retry.
        synchronized (pub.mSemaphore) {
            pub.mSemaphore.notifyAll();
        }
        engine.await(4);
        awaitState(consumer, Thread.State.WAITING);
        pub.stop();
        consumer.join(20000);

        List expected = new ArrayList();
        expected.add("add a");
        expected.add("add b");
        expected.add("add b");
        expected.add("add c");
        assertEquals(expected, engine.events);
        assertNull(store.getFirst());
    }
}
