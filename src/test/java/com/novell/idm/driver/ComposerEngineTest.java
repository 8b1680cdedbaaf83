package com.novell.idm.driver;

import static com.novell.nds.dirxml.engine.HostTestSupport.SLASH;
import static com.novell.nds.dirxml.engine.HostTestSupport.answer;
import static com.novell.nds.dirxml.engine.HostTestSupport.file;
import static com.novell.nds.dirxml.engine.HostTestSupport.type;
import static com.novell.nds.dirxml.engine.HostTestSupport.waitForDir;
import static com.novell.nds.dirxml.engine.HostTestSupport.waitForState;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.HostTestSupport;

import java.io.File;
import java.nio.file.Files;

import jdbm.helper.MRU;

import novell.jclient.stub.Directory;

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

    private static final String DRIVER = "\\TREE\\system\\DriverSet\\Composer";
    /** The publisher's store, named by the driver's GUID in the shipped file. */
    private static final String STORE = "cmpsrcache_706d6f43-736f-7265-2064-726976657220";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startHost() throws Exception {
        System.setProperty("gxs.home", tmp.getRoot().getPath());
        System.setProperty("nds.stub.cacheDir", tmp.newFolder("cache").getPath());
        // a change a person left in the application: the publisher's first poll takes it
        File drop = tmp.newFolder("app", "drop");
        Files.write(new File(drop, "1.txt").toPath(), "add User lou; Surname=Lou\n".getBytes("UTF-8"));

        // the Composer driver of the shipped directory file, its store in the temporary folder
        String text = HostTestSupport.driverEntries("Composer").replace("<ComposerDriverCachePath>.<",
            "<ComposerDriverCachePath>" + tmp.getRoot().getPath() + "<");
        HostTestSupport.load(tmp.newFile("directory.xml"), text);
        HostTestSupport.startHost(DRIVER);
    }

    @AfterClass
    public static void quit() throws Exception {
        HostTestSupport.quitHost(DRIVER);
        // the driver and the users leave this JVM's directory to the engine tests that follow
        HostTestSupport.removeTree(Directory.get(), Directory.get().lookup(DRIVER, SLASH, null));
        String[] dns = { "\\TREE\\system\\ada", "\\TREE\\system\\lou", "\\TREE\\system\\rex" };
        for (int i = 0; i < dns.length; i++) {
            Directory.get().remove(Directory.get().lookup(dns[i], SLASH, null));
        }
        System.clearProperty("gxs.home");
    }

    @Test
    public void userAddedInTheDirectoryReachesTheServiceAndIsAssociated() throws Exception {
        type("add system\\ada User Surname=Ada \"Given Name=Adele\"");
        String instance = appObject("\\TREE\\system\\ada");
        assertTrue(instance, instance.contains("<value>Ada</value>") && instance.contains("<value>Adele</value>"));
    }

    @Test
    public void changeMadeInTheServiceIsPolledQueuedAndApplied() throws Exception {
        // placed by the publisher's placement policy
        waitForDir("\\TREE\\system\\lou", "Surname", "Lou");
        waitForAssociation("\\TREE\\system\\lou");
        assertTrue(new File(tmp.getRoot(), STORE + ".db").isFile());

        // the publisher's own write does not come back to the driver's subscriber: once a later
        // directory change has reached the application, the application holds the value once
        Files.write(new File(tmp.getRoot(), "app/drop/3.txt").toPath(), "modify lou; Description=from app\n".getBytes("UTF-8"));
        waitForDir("\\TREE\\system\\lou", "Description", "from app");
        type("modify system\\lou \"Given Name=Louis\"");
        String instance = appObject("\\TREE\\system\\lou");
        for (int i = 0; !instance.contains("<value>Louis</value>"); i++) {
            assertTrue(instance, i < 200);
            Thread.sleep(100);
            instance = appObject("\\TREE\\system\\lou");
        }
        assertTrue(instance, instance.indexOf("from app") == instance.lastIndexOf("from app"));
    }

    @Test
    public void publisherResumesFromItsStoreAfterRestart() throws Exception {
        // the first poll is over
        waitForDir("\\TREE\\system\\lou", "Surname", "Lou");
        type("command \"<dirxml-command><driver-stop driver-rdn='Composer' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 0);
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
        waitForState(DRIVER, 2);
        waitForDir("\\TREE\\system\\rex", "Surname", "Rex");
        String association = waitForAssociation("\\TREE\\system\\rex");
        assertTrue(event, event.contains(association.substring(DRIVER.length() + 1, association.lastIndexOf('#'))));
    }

    @Test
    public void serviceCallThatFailsIsAnsweredWithAnErrorStatus() throws Exception {
        // an Execute method the service runtime does not have: the shim answers every document with an error
        restartWithShimConfig(">Execute<", ">Missing<");
        try {
            String out = answer("submit system\\DriverSet\\Composer " + file("<nds dtdversion=\"2.0\"><input>"
                + "<query scope=\"entry\" class-name=\"User\"/></input></nds>"), "result ");
            assertTrue(out, out.contains("<status level=\"error\"") && out.contains("app.Missing"));
        } finally {
            restartWithShimConfig(">Missing<", ">Execute<");
        }
    }

    /** Restarts the driver with a text of its shim configuration replaced. */
    private static void restartWithShimConfig(String text, String replacement) throws Exception {
        type("command \"<dirxml-command><driver-stop driver-rdn='Composer' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 0);
        long id = Directory.get().lookup(DRIVER, SLASH, null);
        String config = new String(Directory.get().getStream(id, "DirXML-ShimConfigInfo"), "UTF-8");
        Directory.get().putStream(id, "DirXML-ShimConfigInfo", config.replace(text, replacement).getBytes("UTF-8"));
        type("command \"<dirxml-command><driver-start driver-rdn='Composer' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 2);
    }

    /** The application's object associated with an entry, as the service answers a query for it. */
    private static String appObject(String dn) throws Exception {
        String association = waitForAssociation(dn);
        String id = association.substring(DRIVER.length() + 1, association.lastIndexOf('#'));
        return new ComposerServiceHelper("app").callComposerService(new XmlDocument(
            "<nds dtdversion=\"2.0\"><input><query scope=\"entry\"><association>" + id + "</association>"
            + "<read-attr/></query></input></nds>"), "Execute").getDocumentString();
    }

    /** The driver's association of an entry, in state 1. */
    private static String waitForAssociation(String dn) throws Exception {
        String association = HostTestSupport.waitForAssociation(DRIVER, dn);
        assertTrue("no association: " + dn, association != null);
        assertTrue(association, association.startsWith(DRIVER + "#") && association.endsWith("#1"));
        return association;
    }
}
