/*
 * Runs the whole synchronization path: a VRTest server listens on a free port, and the engine
 * loads the shipped VRTest driver entries into a directory file in a temporary folder. Tests type
 * commands into the host console to change the directory, drive the application through the
 * server's own console, and poll both sides until the expected change shows up. The server and its
 * schema are shared in static fields, and one test replaces the server with a new one on the same
 * port. Several tests stop the driver and start it again, and leave it running at the end for the
 * tests that follow.
 */
package com.novell.nds.dirxml.engine;

import static com.novell.nds.dirxml.engine.HostTestSupport.SLASH;
import static com.novell.nds.dirxml.engine.HostTestSupport.answer;
import static com.novell.nds.dirxml.engine.HostTestSupport.dir;
import static com.novell.nds.dirxml.engine.HostTestSupport.file;
import static com.novell.nds.dirxml.engine.HostTestSupport.type;
import static com.novell.nds.dirxml.engine.HostTestSupport.waitForAssociation;
import static com.novell.nds.dirxml.engine.HostTestSupport.waitForDir;
import static com.novell.nds.dirxml.engine.HostTestSupport.waitForState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import novell.jclient.stub.Directory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vrtestserver.VRTestServer;

/**
 * The engine started by the host stand-in, running the VRTest driver of the shipped directory file
 * against the VRTest server stand-in on a loopback port; the directory is worked on through the
 * host's console.
 */
public class HostEndToEndTest {

    /**
     * The driver's distinguished name in backslash form, used for lookups, for state checks and as
     * the prefix of every association value.
     */
    private static final String DRIVER = "\\TREE\\system\\DriverSet\\VRTest";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so that a new server can be built with the same schema after the old one has been
     * stopped.
     */
    private static String schema;
    /**
     * Not final, because retryStatusIsRetried replaces it with a new server on the same port.
     */
    private static VRTestServer server;

    @BeforeClass
    public static void startServerAndHost() throws Exception {
        // the drivers' event caches, whatever test classes ran before in this JVM
        System.setProperty("nds.stub.cacheDir", tmp.newFolder("cache").getPath());
        // basedir falls back to the working directory, so the schema file is found when the
        // property is not set.
        String base = System.getProperty("basedir", ".");
        schema = new String(Files.readAllBytes(Paths.get(base, "stubs/vrtest-schema.txt")), "UTF-8");
        // Port 0 lets the server pick a free port, and getPort then gives the real one that is
        // written into the driver's configuration.
        server = new VRTestServer(0, schema);
        server.start();

        // the VRTest driver of the shipped directory file, with the server's port and a short retry
        // interval, goes into the one directory of this JVM
        String text = HostTestSupport.driverEntries("VRTest")
            .replace("<port>8090</port>", "<port>" + server.getPort() + "</port>")
            .replace("<stream name=\"DirXML-ShimConfigInfo\">", "<stream name=\"DirXML-EngineControlValues\">"
                + "&lt;configuration-values>&lt;definitions>&lt;definition name=\"dirxml.engine.retry-interval\" "
                + "display-name=\"retry\" type=\"integer\" range-lo=\"1\" range-hi=\"2147483647\">&lt;value>1&lt;/value>"
                + "&lt;/definition>&lt;/definitions>&lt;/configuration-values></stream>\n"
                + "    <stream name=\"DirXML-ShimConfigInfo\">");
        // The directory has to be loaded before the host starts the driver, because the driver
        // reads its configuration from these entries.
        HostTestSupport.load(tmp.newFile("directory.xml"), text);
        HostTestSupport.startHost(DRIVER);
    }

    @AfterClass
    public static void quit() throws Exception {
        // The server is stopped in the finally block even if quitting the host throws.
        try {
            HostTestSupport.quitHost(DRIVER);
        } finally {
            server.stop();
        }
        // the driver leaves this JVM's directory to the engine tests that follow
        HostTestSupport.removeTree(Directory.get(), Directory.get().lookup(DRIVER, SLASH, null));
    }

    @Test
    public void userAddedInTheDirectoryFollowsInTheApplication() throws Exception {
        type("add system\\ann User Surname=Ann \"Given Name=Anne\" \"Telephone Number=555 12-34\" "
            + "\"Internet EMail Address=ann@example.com\" Title=Boss");
        // The returned line of the application's list is then searched for mapped attribute
        // values.
        String ann = waitForApp(" User \\ann;");
        // schema map, output transform, chained create policies; Title is filtered out
        assertTrue(ann, ann.contains("Email Address=ann@example.com") && ann.contains("Telephone Number=5551234")
            && ann.contains("Description=from the directory") && !ann.contains("Title"));
        // Takes the text between "Unique Id=" (10 characters long) and the next ';'; for "Unique
        // Id=7;" the id is "7".
        String id = ann.substring(ann.indexOf("Unique Id=") + 10, ann.indexOf(';', ann.indexOf("Unique Id=")));
        // An association is the driver DN, the application's id and a trailing state, here "#1".
        assertEquals(DRIVER + "#" + id + "#1", waitForAssociation(DRIVER, "\\TREE\\system\\ann"));

        type("modify system\\ann Surname=Berg");
        // The second search text makes the wait last until the modified surname shows up, not just
        // until the user exists.
        assertTrue(waitForApp(" User \\ann;", "Surname=Berg").contains("Surname=Berg"));
        type("add system\\Dept \"Organizational Unit\"");
        waitForApp(" Organizational Unit \\Dept;");
        type("rename system\\ann anna");
        waitForApp(" User \\anna;");
        type("move system\\anna system\\Dept");
        waitForApp(" User \\Dept\\anna;");
        // the move's merge writes back the digits-only number: the same number, held once
        assertEquals("555 12-34", dir("\\TREE\\system\\Dept\\anna", "Telephone Number"));
        type("delete system\\Dept\\anna");
        // Waits until no line of the list names the moved user, which means the delete has reached
        // the application.
        waitForNoApp("\\Dept\\anna;");
    }

    @Test
    public void objectMadeInTheApplicationIsPlacedInTheDirectory() throws Exception {
        app("create Organizational Unit; \\Pub");
        app("create User; \\Pub\\lee; Surname=Lee; Email Address=lee@example.com");
        String lee = "\\TREE\\system\\Pub\\lee";
        waitForDir(lee, "Internet EMail Address", "lee@example.com");
        // The id comes from the application, so only its digits are checked.
        assertTrue(waitForAssociation(DRIVER, lee).matches(Pattern.quote(DRIVER) + "#\\d+#1"));

        app("modify \\Pub\\lee; Surname=Li");
        waitForDir(lee, "Surname", "Li");
        app("delete \\Pub\\lee");
        waitForDir(lee, null, null);
    }

    @Test
    public void matchingJoinsAnObjectTheCreatePolicyVetoed() throws Exception {
        // no Surname: the subscriber's create policy vetoes the add
        type("add system\\noah User \"Given Name=Noah\"");
        // Mark1 is added after noah and serves as a marker: once it shows up in the application,
        // the earlier add of noah has had its turn.
        type("add system\\mark1 User Surname=Mark");
        waitForApp(" User \\mark1;");
        assertFalse(app("list").contains("\\noah;"));
        assertNull(dir("\\TREE\\system\\noah", "DirXML-Associations"));

        // the publisher's matching policy finds the user of the same name instead of adding one
        String noah = app("create User; \\noah; Surname=Noah");
        waitForDir("\\TREE\\system\\noah", "Surname", "Noah");
        // The create command's output begins with the new object's id, followed by a space.
        String id = noah.substring(0, noah.indexOf(' '));
        assertEquals(DRIVER + "#" + id + "#1", waitForAssociation(DRIVER, "\\TREE\\system\\noah"));
        // The given name that existed only in the directory is still there, so the application's
        // object was joined to the existing user, not added as a new one.
        assertEquals("Noah", dir("\\TREE\\system\\noah", "Given Name"));
    }

    @Test
    public void driverErrorComesBackAsALoggedStatus() throws Exception {
        // Organization is not synchronized: the application has no \Org2 to put the user in
        type("add system\\Org2 Organization");
        type("add system\\Org2\\erin User Surname=Erin");
        String entry = "";
        // Polls the subscriber's status log up to 200 times, 100 ms apart, until an entry names
        // erin's DN. String.valueOf turns a missing attribute into "null", so split still works.
        // When several entries match, the last one is kept.
        for (int i = 0; entry.length() == 0; i++) {
            assertTrue("no status logged", i < 200);
            Thread.sleep(100);
            String[] log = String.valueOf(dir(DRIVER + "\\Subscriber", "DirXML-StatusLog")).split("\\|");
            for (int k = 0; k < log.length; k++) {
                entry = log[k].contains("<object-dn>\\TREE\\system\\Org2\\erin") ? log[k] : entry;
            }
        }
        assertTrue(entry, entry.contains("level=\"error\"") && entry.contains("Parent object not found."));
    }

    @Test
    public void disabledAssociationStopsTheObjectsEvents() throws Exception {
        type("add system\\dora User Surname=Dora");
        waitForApp(" User \\dora;");
        String association = waitForAssociation(DRIVER, "\\TREE\\system\\dora");

        // state 0: disabled
        type("modify system\\dora DirXML-Associations=" + association.substring(0, association.lastIndexOf('#')) + "#0 Surname=Changed");
        // Mark2 serves as a marker: once it shows up, the change to dora has had its chance to
        // pass.
        type("add system\\mark2 User Surname=Mark");
        waitForApp(" User \\mark2;");
        assertTrue(waitForApp(" User \\dora;").contains("Surname=Dora"));
    }

    @Test
    public void retryStatusIsRetried() throws Exception {
        int port = server.getPort();
        // Becomes the largest id in the application's list; every non-empty line starts with its
        // id followed by a space.
        int used = 0;
        String[] lines = app("list").split("\n");
        for (int i = 0; i < lines.length; i++) {
            used = Math.max(used, lines[i].length() == 0 ? 0 : Integer.parseInt(lines[i].substring(0, lines[i].indexOf(' '))));
        }
        server.stop();
        type("add system\\rita User Surname=Rita");
        // Waits longer than the 1-second retry interval set at startup while the server is down.
        Thread.sleep(1500);
        server = new VRTestServer(port, schema);
        // the ids of the new server go on from the old one's, as the directory keeps the associations
        for (int i = 0; i < used; i++) {
            // Each create and delete uses up one id, so the new server's next ids go past the old
            // ones.
            String made = app("create Organizational Unit; \\x");
            app("delete " + made.substring(0, made.indexOf(' ')));
        }
        server.start();
        waitForApp(" User \\rita;");
        assertTrue(waitForAssociation(DRIVER, "\\TREE\\system\\rita").matches(Pattern.quote(DRIVER) + "#\\d+#1"));

        // the publisher connects again too
        for (int i = 0; dir("\\TREE\\system\\probe" + (i - 1), "CN") == null; i++) {
            assertTrue("publisher not connected again", i < 30);
            app("create User; \\probe" + i + "; Surname=Probe");
            Thread.sleep(1000);
        }
    }

    @Test
    public void driverStopsStartsAndGivesItsSchemaOnCommand() throws Exception {
        type("command \"<dirxml-command><driver-stop driver-rdn='VRTest' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 0);
        // Removing the stored schema lets the wait below detect the one that the get-schema
        // command writes.
        type("modify system\\DriverSet\\VRTest -DirXML-ApplicationSchema");
        type("command \"<dirxml-command><driver-get-schema driver-rdn='VRTest' rdn-format='slash'/></dirxml-command>\"");
        long id = Directory.get().lookup(DRIVER, SLASH, null);
        // Stream names are looked up in the entry's map in lowercase; this polls up to 100 times,
        // 100 ms apart.
        for (int i = 0; !Directory.get().entry(id).streams.containsKey("dirxml-applicationschema"); i++) {
            assertTrue("no application schema", i < 100);
            Thread.sleep(100);
        }
        assertTrue(new String(Directory.get().getStream(id, "DirXML-ApplicationSchema"), "UTF-8").contains("class-name=\"User\""));
        // Fetching the schema leaves the driver in the same state the stop command put it in.
        waitForState(DRIVER, 0);

        // Writing 1 brings the driver to state 2, the state driver-start also reaches; writing 3
        // returns it to 0, as driver-stop does.
        type("modify system\\DriverSet\\VRTest DirXML-State=1");
        waitForState(DRIVER, 2);
        type("modify system\\DriverSet\\VRTest DirXML-State=3");
        waitForState(DRIVER, 0);
        type("command \"<dirxml-command><driver-start driver-rdn='VRTest' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 2);
    }

    @Test
    public void submittedDocumentsResultIsFetchedInChunks() throws Exception {
        type("add system\\cara User Surname=Cara");
        waitForApp(" User \\cara;");
        // answer waits for output containing " chunks", which the console prints after the last
        // fetch.
        String out = answer("submit system\\DriverSet\\VRTest " + file("<nds dtdversion=\"2.0\"><input><query "
            + "scope=\"subtree\" class-name=\"User\"><search-class class-name=\"User\"/><read-attr attr-name=\"Surname\"/>"
            + "</query></input></nds>"), " chunks");
        assertTrue(out, out.contains("src-dn=\"\\cara\"><association>") && out.contains("<value>Cara</value>")
            && out.contains("level=\"success\""));
        // the console fetches at most 256 bytes at a time
        Matcher m = Pattern.compile("(\\d+) of \\1 bytes in (\\d+) chunks").matcher(out);
        // The backreference requires the fetched byte count to equal the total, and the chunk
        // count must be the total divided by 256 and rounded up: 600 bytes gives (600 + 255) / 256
        // = 3.
        assertTrue(out, m.find() && Integer.parseInt(m.group(2)) == (Integer.parseInt(m.group(1)) + 255) / 256);
    }

    @Test
    public void passwordCheckFallsBackToAQueryOfTheApplication() throws Exception {
        type("add system\\pia User Surname=Pia");
        waitForApp(" User \\pia;");
        type("password system\\pia secret1");
        // the VRTest driver keeps no passwords and answers no check-object-password: the object
        // is found in the application, its password not confirmed
        assertTrue(answer("checkpassword system\\pia system\\DriverSet\\VRTest", "result ").contains("result 9046"));
        // vetoed by the create policy: no association with the driver
        type("add system\\noa User \"Given Name=Noa\"");
        // Noa has no surname, so the create policy vetoes the add, as it did for noah above.
        type("password system\\noa secret1");
        assertTrue(answer("checkpassword system\\noa system\\DriverSet\\VRTest", "result ").contains("result 8019"));
    }

    @Test
    public void skippedTransactionsComeBackWithAResync() throws Exception {
        type("command \"<dirxml-command><driver-stop driver-rdn='VRTest' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 0);
        type("add system\\cleo User Surname=Cleo");
        // With the driver stopped, the add waits in the driver's cache, and the cache command
        // shows it.
        String out = answer("cache system\\DriverSet\\VRTest", "next offset");
        assertTrue(out, out.contains("<add class-name=\"User\"") && out.contains("src-dn=\"\\TREE\\system\\cleo\""));
        // Skipping 100 entries empties the cache, as the next check confirms, so cleo's add is
        // dropped.
        type("cacheskip system\\DriverSet\\VRTest 100");
        assertTrue(answer("cache system\\DriverSet\\VRTest", "next offset").contains("no result"));

        type("modify system\\DriverSet\\VRTest DirXML-State=1");
        waitForState(DRIVER, 2);
        // Mark3 serves as a marker: once it shows up, any cleo event would have arrived before it.
        type("add system\\mark3 User Surname=Mark");
        waitForApp(" User \\mark3;");
        assertFalse(app("list").contains("\\cleo;"));
        type("resync system\\DriverSet\\VRTest");
        waitForApp(" User \\cleo;");
    }

    @Test
    public void driverWithChannelFiltersGetsWhatTheySelect() throws Exception {
        type("command \"<dirxml-command><driver-stop driver-rdn='VRTest' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 0);
        // the older form: no filter on the driver, one on each channel
        String driverFilter = file(new String(Directory.get().getStream(Directory.get().lookup(DRIVER, SLASH, null),
            "DirXML-DriverFilter"), "UTF-8"));
        String channelFilter = file("<driver-filter><allow-class class-name=\"User\"><allow-attr attr-name=\"CN\"/>"
            + "<allow-attr attr-name=\"Surname\"/></allow-class></driver-filter>");
        type("modify system\\DriverSet\\VRTest -DirXML-DriverFilter");
        type("stream system\\DriverSet\\VRTest\\Subscriber DirXML-DriverFilter " + channelFilter);
        type("stream system\\DriverSet\\VRTest\\Publisher DirXML-DriverFilter " + channelFilter);
        try {
            type("add system\\vera User Surname=Vera");
            // Drops vera's cached add so that only the resync can bring her into the application.
            type("cacheskip system\\DriverSet\\VRTest 100");
            type("modify system\\DriverSet\\VRTest DirXML-State=1");
            waitForState(DRIVER, 2);
            type("resync system\\DriverSet\\VRTest");
            waitForApp(" User \\vera;");
            type("modify system\\vera Surname=Vega");
            // The modified surname arrives, so the channel filters let Surname through.
            waitForApp(" User \\vera;", "Surname=Vega");
        } finally {
            // Restores the driver-level filter and removes the channel filters, with the driver
            // stopped, so the tests that follow see the normal setup whether or not this test
            // passed.
            type("command \"<dirxml-command><driver-stop driver-rdn='VRTest' rdn-format='slash'/></dirxml-command>\"");
            waitForState(DRIVER, 0);
            type("modify system\\DriverSet\\VRTest\\Subscriber -DirXML-DriverFilter");
            type("modify system\\DriverSet\\VRTest\\Publisher -DirXML-DriverFilter");
            type("stream system\\DriverSet\\VRTest DirXML-DriverFilter " + driverFilter);
            type("modify system\\DriverSet\\VRTest DirXML-State=1");
            waitForState(DRIVER, 2);
        }
    }

    @Test
    public void migrateBringsTheApplicationsObjectsIn() throws Exception {
        type("command \"<dirxml-command><driver-stop driver-rdn='VRTest' rdn-format='slash'/></dirxml-command>\"");
        waitForState(DRIVER, 0);
        // made while the driver is stopped: no event reaches the directory
        app("create User; \\mona; Surname=Mona");
        type("modify system\\DriverSet\\VRTest DirXML-State=1");
        waitForState(DRIVER, 2);
        // CN is absent, so the restarted driver has not brought mona in without the migrate below.
        assertNull(dir("\\TREE\\system\\mona", "CN"));

        type("migrate system\\DriverSet\\VRTest " + file("<nds dtdversion=\"2.0\"><input><query scope=\"subtree\" "
            + "class-name=\"User\"><search-class class-name=\"User\"/></query></input></nds>"));
        waitForDir("\\TREE\\system\\mona", "Surname", "Mona");
    }

    private static void assertNull(String s) {
        // A local String check that shows the unexpected value as the failure message.
        assertTrue(s, s == null);
    }

    /** A command to the VRTest server's console; returns its output. */
    private static String app(String command) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The console reads the single command line from the reader and writes to an autoflushing
        // UTF-8 stream, whose bytes are decoded as UTF-8 again below.
        server.console(new StringReader(command + "\n"), new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    /** Waits for the line of the application's objects that contains each text; returns it. */
    private static String waitForApp(String text) throws Exception {
        // An empty second text matches every line, since any string contains "".
        return waitForApp(text, "");
    }

    private static String waitForApp(String text, String also) throws Exception {
        // Lists the application up to 200 times, 100 ms apart, which gives about 20 seconds, and
        // returns the first line that holds both texts.
        for (int i = 0; i < 200; i++) {
            String[] lines = app("list").split("\n");
            for (int k = 0; k < lines.length; k++) {
                if (lines[k].contains(text) && lines[k].contains(also)) {
                    return lines[k];
                }
            }
            Thread.sleep(100);
        }
        // The current list goes into the failure message to show what the application held.
        throw new AssertionError("not in the application: " + text + " " + also + "\n" + app("list"));
    }

    private static void waitForNoApp(String text) throws Exception {
        // Polls the same way until no line holds the text, failing after 200 tries.
        for (int i = 0; app("list").contains(text); i++) {
            assertTrue("still in the application: " + text, i < 200);
            Thread.sleep(100);
        }
    }
}
