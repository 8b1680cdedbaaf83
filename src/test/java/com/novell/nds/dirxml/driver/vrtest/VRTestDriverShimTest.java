/*
 * Runs the VRTest driver shim against a VRTestServer on the loopback address, loaded with the
 * schema text from stubs/vrtest-schema.txt under the basedir property. Each test gets a new server
 * and a driver whose init and subscriber init must both succeed; afterwards the driver is shut
 * down and the server stopped. Subscriber tests send XDS commands wrapped by doc, check the status
 * for each event id, and check the server's objects through the text of its console "list"
 * command. The publisher test runs start on its own thread and collects the documents it submits
 * in a queue.
 */
package com.novell.nds.dirxml.driver.vrtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.TraceInterface;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.XDSCommandResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.vrtest.VRTestAPI;
import com.novell.nds.dirxml.vrtest.VRTestAction;
import com.novell.nds.dirxml.vrtest.VRTestAttributeList;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vrtestserver.VRTestServer;

/**
 * The VRTest driver against the VRTest server stand-in on a loopback port.
 */
public class VRTestDriverShimTest {

    /** Trace output is not wanted here. */
    public static class NoTrace implements TraceInterface {
        /**
         * Both trace methods drop their input, and getLevel reports NO_TRACE.
         */
        public void trace(int level, String str) {
        }

        public void trace(int level, XmlDocument xdoc) {
        }

        public int getLevel() {
            return Trace.NO_TRACE;
        }
    }

    private VRTestServer server;
    private VRTestDriverShim driver;

    @Before
    public void startServerAndDriver() throws Exception {
        // NoTrace is registered before the driver is created, so the driver's trace calls go to
        // it.
        Trace.registerImpl(NoTrace.class, 0);
        // The server is created with port 0, and the port it reports through getPort is the one
        // given to the driver.
        server = new VRTestServer(0, new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."), "stubs/vrtest-schema.txt")), "UTF-8"));
        server.start();

        driver = new VRTestDriverShim();
        assertEquals(StatusLevel.SUCCESS, level(driver.init(doc("<init-params src-dn=\"\\T\\O\\VRTest\"><driver-options><port>"
            + server.getPort() + "</port><host>127.0.0.1</host></driver-options></init-params>"))));
        // The subscriber must be initialised before execute is called on it.
        assertEquals(StatusLevel.SUCCESS, level(driver.getSubscriptionShim().init(doc("<init-params src-dn=\"\\T\\O\\VRTest\"/>"))));
    }

    @After
    public void stop() {
        driver.shutdown(doc(""));
        server.stop();
    }

    @Test
    public void subscriberAddsModifiesAndDeletesAnObject() throws Exception {
        SubscriptionShim subscriber = driver.getSubscriptionShim();

        XmlDocument result = subscriber.execute(doc("<add class-name=\"User\" src-dn=\"\\T\\O\\jdoe\" dest-dn=\"\\jdoe\" event-id=\"1\">"
            + "<add-attr attr-name=\"Surname\"><value>Doe</value></add-attr></add>"), null);
        XDSCommandResultDocument read = new XDSCommandResultDocument(result);
        assertEquals(StatusLevel.SUCCESS, read.mostSevereStatusLevel("1"));
        // The add-association's dest-dn is the add's src-dn. Its text is the application's id for
        // the object, used as the association in later commands.
        org.w3c.dom.Element association = (org.w3c.dom.Element) result.getDocument().getElementsByTagName("add-association").item(0);
        assertEquals("\\T\\O\\jdoe", association.getAttribute("dest-dn"));
        String id = association.getFirstChild().getNodeValue();
        // A listing line holds the class, the name, a Unique Id equal to the association text, and
        // the attributes.
        assertTrue(list().indexOf("User \\jdoe; Unique Id=" + id + "; CN=jdoe; Surname=Doe; Object Path=\\") >= 0);

        // Surname is replaced outright. Telephone Number gets 1 and 2 and then loses 1, so only 2
        // should remain.
        result = subscriber.execute(doc("<modify class-name=\"User\" event-id=\"2\"><association>" + id + "</association>"
            + "<modify-attr attr-name=\"Surname\"><remove-all-values/><add-value><value>Smith</value></add-value></modify-attr>"
            + "<modify-attr attr-name=\"Telephone Number\"><add-value><value>1</value><value>2</value></add-value>"
            + "<remove-value><value>1</value></remove-value></modify-attr></modify>"), null);
        assertEquals(StatusLevel.SUCCESS, new XDSCommandResultDocument(result).mostSevereStatusLevel("2"));
        assertTrue(list().indexOf("CN=jdoe; Object Path=\\; Surname=Smith; Telephone Number=2\n") >= 0);

        result = subscriber.execute(doc("<delete class-name=\"User\" event-id=\"3\"><association>" + id + "</association></delete>"), null);
        assertEquals(StatusLevel.SUCCESS, new XDSCommandResultDocument(result).mostSevereStatusLevel("3"));
        // After the delete, the listing is empty.
        assertEquals("", list());
    }

    @Test
    public void subscriberRenamesAndMovesUnderAnExistingParentOnly() throws Exception {
        SubscriptionShim subscriber = driver.getSubscriptionShim();
        // Three adds go in one document; the second names a parent, \Missing, that does not exist.
        XmlDocument result = subscriber.execute(doc(
            "<add class-name=\"Organizational Unit\" src-dn=\"\\T\\O\\Sales\" dest-dn=\"\\Sales\" event-id=\"1\"/>"
            + "<add class-name=\"User\" src-dn=\"\\T\\O\\Sales\\jdoe\" dest-dn=\"\\Missing\\jdoe\" event-id=\"2\"/>"
            + "<add class-name=\"User\" src-dn=\"\\T\\O\\jdoe\" dest-dn=\"\\jdoe\" event-id=\"3\"/>"), null);
        XDSCommandResultDocument read = new XDSCommandResultDocument(result);
        assertEquals(StatusLevel.ERROR, read.mostSevereStatusLevel("2"));
        assertTrue(result.getDocumentString().indexOf(Errors.NO_PARENT) >= 0);
        // Only events 1 and 3 get associations, so the failed add does not stop the later one in
        // the same document.
        assertEquals(2, result.getDocument().getElementsByTagName("add-association").getLength());

        result = subscriber.execute(doc("<rename class-name=\"User\" remove-old-name=\"true\" event-id=\"4\"><association>2</association>"
            + "<new-name>jsmith</new-name></rename>"
            + "<move class-name=\"User\" event-id=\"5\"><association>2</association><parent><association>1</association></parent></move>"), null);
        read = new XDSCommandResultDocument(result);
        // With a null event id, the most severe status across the whole result is taken.
        assertEquals(StatusLevel.SUCCESS, read.mostSevereStatusLevel(null));
        assertTrue(list().indexOf("2 User \\Sales\\jsmith; Unique Id=2; CN=jsmith; Object Path=\\Sales\\\n") >= 0);
    }

    @Test
    public void queriesFindTheObjectsBelowTheRootAndBelowAContainer() throws Exception {
        SubscriptionShim subscriber = driver.getSubscriptionShim();
        subscriber.execute(doc("<add class-name=\"Organizational Unit\" src-dn=\"\\T\\O\\Sales\" dest-dn=\"\\Sales\" event-id=\"1\"/>"
            + "<add class-name=\"User\" src-dn=\"\\T\\O\\Sales\\jdoe\" dest-dn=\"\\Sales\\jdoe\" event-id=\"2\"/>"
            + "<add class-name=\"User\" src-dn=\"\\T\\O\\ann\" dest-dn=\"\\ann\" event-id=\"3\"/>"), null);

        // Without dest-dn, subordinates covers only the root's direct children, so \Sales\jdoe one
        // level down is not found.
        assertEquals("[\\ann]", found(subscriber.execute(doc("<query scope=\"subordinates\" event-id=\"q\">"
            + "<search-class class-name=\"User\"/><read-attr/></query>"), null)));
        assertEquals("[\\Sales\\jdoe]", found(subscriber.execute(doc("<query scope=\"subordinates\" dest-dn=\"\\Sales\" event-id=\"q\">"
            + "<search-class class-name=\"User\"/><read-attr/></query>"), null)));
        // Subtree under \Sales finds the same single user, because \Sales has no deeper levels.
        assertEquals("[\\Sales\\jdoe]", found(subscriber.execute(doc("<query scope=\"subtree\" dest-dn=\"\\Sales\" event-id=\"q\">"
            + "<search-class class-name=\"User\"/><read-attr/></query>"), null)));
    }

    @Test
    public void valuesWithBracesAreReadBackAsWritten() throws Exception {
        SubscriptionShim subscriber = driver.getSubscriptionShim();
        // Braces in a value must survive the round trip to the server and back unchanged.
        subscriber.execute(doc("<add class-name=\"User\" src-dn=\"\\T\\O\\jdoe\" dest-dn=\"\\jdoe\" event-id=\"1\">"
            + "<add-attr attr-name=\"Surname\"><value>Doe {x}</value></add-attr>"
            + "<add-attr attr-name=\"Given Name\"><value>John</value></add-attr></add>"), null);

        String result = subscriber.execute(doc("<query scope=\"entry\" class-name=\"User\" event-id=\"q\"><association>1</association>"
            + "<read-attr attr-name=\"Surname\"/><read-attr attr-name=\"Given Name\"/></query>"), null).getDocumentString();
        assertTrue(result, result.indexOf("<attr attr-name=\"Surname\"><value>Doe {x}</value></attr>") > 0
            && result.indexOf("<attr attr-name=\"Given Name\"><value>John</value></attr>") > 0);
    }

    @Test
    public void lostApplicationGivesRetry() throws Exception {
        // The server is stopped before the command, so the subscriber cannot reach it and must
        // answer retry.
        server.stop();

        XmlDocument result = driver.getSubscriptionShim().execute(doc("<delete class-name=\"User\" event-id=\"1\"><association>1</association></delete>"), null);
        assertEquals(StatusLevel.RETRY, new XDSCommandResultDocument(result).mostSevereStatusLevel("1"));
    }

    @Test
    public void missingEventPortGivesRetryEachTime() throws Exception {
        // the command port answers, the event port one above it does not
        ServerSocket commands = new ServerSocket(0);
        // The next port is bound and then closed at once, so nothing listens on it while the test
        // runs.
        new ServerSocket(commands.getLocalPort() + 1).close();
        VRTestDriverShim other = new VRTestDriverShim();
        try {
            // Init still succeeds; the missing event port only shows when a command is executed.
            assertEquals(StatusLevel.SUCCESS, level(other.init(doc("<init-params src-dn=\"\\T\\O\\Other\"><driver-options><port>"
                + commands.getLocalPort() + "</port><host>127.0.0.1</host></driver-options></init-params>"))));
            other.getSubscriptionShim().init(doc("<init-params src-dn=\"\\T\\O\\Other\"/>"));
            // Two commands in a row both answer retry, so the first failure does not change how
            // the second is handled.
            for (int i = 1; i <= 2; i++) {
                XmlDocument result = other.getSubscriptionShim().execute(doc("<delete class-name=\"User\" event-id=\"" + i + "\">"
                    + "<association>1</association></delete>"), null);
                assertEquals(StatusLevel.RETRY, new XDSCommandResultDocument(result).mostSevereStatusLevel(String.valueOf(i)));
            }
        } finally {
            other.shutdown(doc(""));
            commands.close();
        }
    }

    @Test
    public void publisherSendsAnObjectMadeByAnotherClient() throws Exception {
        // the subscriber's query opens the connection the publisher shares
        XmlDocument result = driver.getSubscriptionShim().execute(doc("<query scope=\"subtree\" event-id=\"q\">"
            + "<search-class class-name=\"User\"/><read-attr/></query>"), null);
        assertEquals(StatusLevel.SUCCESS, new XDSCommandResultDocument(result).mostSevereStatusLevel("q"));

        // The filter lets through only the Surname of User objects, which is why Given Name must
        // be missing from the published add.
        assertEquals(StatusLevel.SUCCESS, level(driver.getPublicationShim().init(doc("<init-params src-dn=\"\\T\\O\\VRTest\">"
            + "<driver-filter><allow-class class-name=\"User\"><allow-attr attr-name=\"Surname\"/></allow-class></driver-filter>"
            + "</init-params>"))));
        final BlockingQueue published = new LinkedBlockingQueue();
        // Each submitted document is queued as text, and the answer is always an empty success
        // result.
        final XmlCommandProcessor processor = new XmlCommandProcessor() {
            public XmlDocument execute(XmlDocument criteria, XmlQueryProcessor qryProcessor) {
                published.add(criteria.getDocumentString());
                return new XDSResultDocument().toXML();
            }
        };
        Thread publisher = new Thread() {
            public void run() {
                // start blocks until the driver is shut down, which is why it runs on its own
                // thread.
                driver.getPublicationShim().start(processor);
            }
        };
        publisher.start();

        // A separate client session creates the user, so the change reaches the publisher as an
        // event from outside the driver.
        VRTestAPI other = new VRTestAPI();
        other.startSession("127.0.0.1", server.getPort());
        VRTestAttributeList attributes = new VRTestAttributeList();
        attributes.addAttribute("CN", "jsmith", VRTestAction.ADD);
        attributes.addAttribute("Surname", "Smith", VRTestAction.ADD);
        attributes.addAttribute("Given Name", "John", VRTestAction.ADD);
        other.create("User", attributes);
        other.endSession();

        // Waits up to 10 seconds for the first published document.
        String add = (String) published.poll(10, TimeUnit.SECONDS);
        assertNotNull(add);
        assertTrue(add, add.indexOf("src-dn=\"\\jsmith\"") > 0 && add.indexOf("<association>1</association>") > 0
            && add.indexOf("<add-attr attr-name=\"Surname\"><value>Smith</value></add-attr>") > 0 && add.indexOf("Given Name") < 0);

        // Shutting down ends start, so the thread should finish within the 10 s join. The @After
        // method then shuts the driver down a second time.
        driver.shutdown(doc(""));
        publisher.join(10000);
        assertTrue(!publisher.isAlive());
    }

    /**
     * Collects the src-dn of each instance element, in document order, as the text of a list.
     */
    private static String found(XmlDocument result) {
        List dns = new ArrayList();
        NodeList instances = result.getDocument().getElementsByTagName("instance");
        for (int i = 0; i < instances.getLength(); i++) {
            dns.add(((Element) instances.item(i)).getAttribute("src-dn"));
        }
        return dns.toString();
    }

    /**
     * Runs "list" on the server console and turns platform line separators into \n, so the
     * expected strings match on any platform.
     */
    private String list() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.console(new StringReader("list\n"), new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    /**
     * Wraps the given commands in an nds input document of dtdversion 2.0.
     */
    private static XmlDocument doc(String input) {
        return new XmlDocument("<nds dtdversion=\"2.0\"><input>" + input + "</input></nds>");
    }

    /**
     * Returns the most severe status level in the result, whatever its event ids.
     */
    private static StatusLevel level(XmlDocument result) throws Exception {
        return new XDSCommandResultDocument(result).mostSevereStatusLevel(null);
    }
}
