package com.novell.idm.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdbm.helper.MRU;

import novell.jclient.JCException;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;
import novell.jclient.stub.DirectoryFile;
import novell.jclient.stub.Host;
import novell.jclient.stub.Values;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The engine started by the host stand-in, running the Composer driver of the shipped directory
 * file against the service runtime stand-in in a temporary folder; the directory is worked on
 * through the host's console.
 */
public class ComposerEngineTest {

    private static final String SLASH = "00.\\+=*'";
    private static final String DRIVER = "\\TREE\\system\\DriverSet\\Composer";
    /** The publisher's store, named by the driver's GUID in the shipped file. */
    private static final String STORE = "cmpsrcache_706d6f43-736f-7265-2064-726976657220";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static PipedWriter console;
    private static Thread host;

    @BeforeClass
    public static void startHost() throws Exception {
        System.setProperty("gxs.home", tmp.getRoot().getPath());
        System.setProperty("nds.stub.cacheDir", tmp.newFolder("cache").getPath());
        // a change a person left in the application: the publisher's first poll takes it
        File drop = tmp.newFolder("app", "drop");
        Files.write(new File(drop, "1.txt").toPath(), "add User lou; Surname=Lou\n".getBytes("UTF-8"));

        // the Composer driver of the shipped directory file, its store in the temporary folder
        String base = System.getProperty("basedir", ".");
        String shipped = new String(Files.readAllBytes(Paths.get(base, "stubs/directory.xml")), "UTF-8");
        StringBuffer entries = new StringBuffer("<nds tree=\"TREE\">\n");
        Matcher m = Pattern.compile("<entry [^>]*dn=\"\\\\T=TREE\\\\O=system\\\\CN=DriverSet\\\\CN=Composer[\\\\\"].*?</entry>", Pattern.DOTALL).matcher(shipped);
        while (m.find()) {
            entries.append(m.group().replaceFirst(" id=\"\\d+\"", "")).append('\n');
        }
        String text = entries.append("</nds>\n").toString().replace("<ComposerDriverCachePath>.<",
            "<ComposerDriverCachePath>" + tmp.getRoot().getPath() + "<");
        File file = tmp.newFile("directory.xml");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        DirectoryFile.load(Directory.get(), file);

        console = new PipedWriter();
        final BufferedReader in = new BufferedReader(new PipedReader(console));
        host = new Thread("host") {
            public void run() {
                try {
                    Host.run(in);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        host.start();
        waitForState(2);
    }

    @AfterClass
    public static void quit() throws Exception {
        type("quit");
        host.join(60000);
        assertFalse("host still running", host.isAlive());
        assertEquals(0, state());
        // the driver and the users leave this JVM's directory to the engine tests that follow
        String[] dns = { DRIVER + "\\Publisher\\Placement", DRIVER + "\\Publisher", DRIVER + "\\Subscriber", DRIVER,
            "\\TREE\\system\\ada", "\\TREE\\system\\lou", "\\TREE\\system\\rex" };
        for (int i = 0; i < dns.length; i++) {
            Directory.get().remove(Directory.get().lookup(dns[i], SLASH, null));
        }
        System.clearProperty("gxs.home");
    }

    @Test
    public void userAddedInTheDirectoryReachesTheServiceAndIsAssociated() throws Exception {
        type("add system\\ada User Surname=Ada \"Given Name=Adele\"");
        String association = waitForAssociation("\\TREE\\system\\ada");
        String id = association.substring(DRIVER.length() + 1, association.lastIndexOf('#'));

        XmlDocument read = new ComposerServiceHelper("app").callComposerService(new XmlDocument(
            "<nds dtdversion=\"2.0\"><input><query scope=\"entry\"><association>" + id + "</association>"
            + "<read-attr/></query></input></nds>"), "Execute");
        String instance = read.getDocumentString();
        assertTrue(instance, instance.contains("<value>Ada</value>") && instance.contains("<value>Adele</value>"));
    }

    @Test
    public void changeMadeInTheServiceIsPolledQueuedAndApplied() throws Exception {
        // placed by the publisher's placement policy
        waitForDir("\\TREE\\system\\lou", "Surname", "Lou");
        waitForAssociation("\\TREE\\system\\lou");
        assertTrue(new File(tmp.getRoot(), STORE + ".db").isFile());
    }

    @Test
    public void publisherResumesFromItsStoreAfterRestart() throws Exception {
        // the first poll is over
        waitForDir("\\TREE\\system\\lou", "Surname", "Lou");
        type("command \"<dirxml-command><driver-stop driver-rdn='Composer' rdn-format='slash'/></dirxml-command>\"");
        waitForState(0);
        // a change polled and queued, as the producer does, but not yet submitted when the driver stopped
        Files.write(new File(tmp.getRoot(), "app/drop/2.txt").toPath(), "add User rex; Surname=Rex\n".getBytes("UTF-8"));
        ComposerServiceHelper service = new ComposerServiceHelper("app");
        Document events = service.callComposerService(service.CreateDocFromString("<root/>"), "GetEvents");
        String event = new XmlDocument(new InputDocumentAtomizer(events).constructSingleInputElementDocument()).getDocumentString();
        JDBMHelper store = new JDBMHelper(new File(tmp.getRoot(), STORE).getPath(), new MRU(10));
        store.put(event);
        store.commit();
        store.close();

        type("command \"<dirxml-command><driver-start driver-rdn='Composer' rdn-format='slash'/></dirxml-command>\"");
        waitForState(2);
        waitForDir("\\TREE\\system\\rex", "Surname", "Rex");
        String association = waitForAssociation("\\TREE\\system\\rex");
        assertTrue(event, event.contains(association.substring(DRIVER.length() + 1, association.lastIndexOf('#'))));
    }

    /** A line to the host's console. */
    private static void type(String line) throws Exception {
        console.write(line + "\n");
        console.flush();
    }

    private static String waitForAssociation(String dn) throws Exception {
        for (int i = 0; dir(dn, "DirXML-Associations") == null; i++) {
            assertTrue("no association: " + dn, i < 200);
            Thread.sleep(100);
        }
        String association = dir(dn, "DirXML-Associations");
        assertTrue(association, association.startsWith(DRIVER + "#") && association.endsWith("#1"));
        return association;
    }

    /** Waits until the attribute has the value. */
    private static void waitForDir(String dn, String attr, String value) throws Exception {
        for (int i = 0; !value.equals(dir(dn, attr)); i++) {
            assertTrue("not in the directory: " + dn + " " + attr + "=" + value, i < 200);
            Thread.sleep(100);
        }
    }

    /** The values of an attribute of an entry, '|' between, or null if there are none. */
    private static String dir(String dn, String attr) throws Exception {
        try {
            Directory d = Directory.get();
            JCValue[] values = d.read(d.lookup(dn, SLASH, null), new String[] { attr }, SLASH);
            String text = null;
            for (int i = 0; i < values.length; i++) {
                text = (text == null ? "" : text + "|") + Values.toText(values[i]);
            }
            return text;
        } catch (JCException e) {
            return null;
        }
    }

    private static int state() throws Exception {
        String s = dir(DRIVER, "DirXML-State");
        return s == null ? 0 : Integer.parseInt(s);
    }

    private static void waitForState(int state) throws Exception {
        for (int i = 0; state() != state; i++) {
            assertTrue("driver state " + state() + ", not " + state, i < 300);
            Thread.sleep(100);
        }
    }
}
