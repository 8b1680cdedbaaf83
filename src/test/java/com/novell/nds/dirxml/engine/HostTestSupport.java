package com.novell.nds.dirxml.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import novell.jclient.JCException;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;
import novell.jclient.stub.DirectoryFile;
import novell.jclient.stub.Host;
import novell.jclient.stub.Values;

/**
 * What the tests of a driver of the shipped directory file, run by the engine the host stand-in
 * starts, share: the driver's entries, the host and its console, and the directory of this JVM.
 */
public class HostTestSupport {

    /**
     * Passed unchanged to every lookup and read. The DNs of the tests are in the backslash form.
     */
    public static final String SLASH = "00.\\+=*'";

    /**
     * One host per JVM. type fails before startHost has made the pipe.
     */
    private static PipedWriter console;
    private static Thread host;

    /** The entries of the shipped directory file under the driver set's driver of the name, as a directory file. */
    public static String driverEntries(String name) throws Exception {
        String base = System.getProperty("basedir", ".");
        String shipped = new String(Files.readAllBytes(Paths.get(base, "stubs/directory.xml")), "UTF-8");
        StringBuffer entries = new StringBuffer("<nds tree=\"TREE\">\n");
        // The name must be followed by '\' or '"', so VRTest takes the driver and the entries
        // below it but not VRTest2. The lazy .*? with DOTALL ends each match at its own </entry>.
        Matcher m = Pattern.compile("<entry [^>]*dn=\"\\\\T=TREE\\\\O=system\\\\CN=DriverSet\\\\CN=" + name + "[\\\\\"].*?</entry>", Pattern.DOTALL).matcher(shipped);
        while (m.find()) {
            // The shipped ids are dropped, and only the first id attribute of each entry is
            // removed.
            entries.append(m.group().replaceFirst(" id=\"\\d+\"", "")).append('\n');
        }
        return entries.append("</nds>\n").toString();
    }

    /** Writes the directory file's text to the file and loads it into this JVM's directory. */
    public static void load(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        DirectoryFile.load(Directory.get(), file);
    }

    /** Starts the host, its console a pipe, and waits for the driver to run. */
    public static void startHost(String driver) throws Exception {
        console = new PipedWriter();
        // The host reads the lines that type writes into the pipe.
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
        waitForState(driver, 2);
    }

    /** Quits the host; the driver is stopped. */
    public static void quitHost(String driver) throws Exception {
        type("quit");
        // Waits at most 60 s. A host still alive after that fails the test.
        host.join(60000);
        assertFalse("host still running", host.isAlive());
        assertEquals(0, state(driver));
    }

    /** Removes an entry and all below it from the directory. */
    public static void removeTree(Directory d, long id) throws Exception {
        // The children are copied to an array before the recursion removes them, and the entry
        // itself is removed last.
        Object[] children = d.entry(id).children.toArray();
        for (int i = 0; i < children.length; i++) {
            removeTree(d, ((Long) children[i]).longValue());
        }
        d.remove(id);
    }

    /** A line to the host's console. */
    public static void type(String line) throws Exception {
        console.write(line + "\n");
        // Flushes so the host's reader gets the line at once.
        console.flush();
    }

    /** Waits until the attribute has the value (attr null: until the entry is gone). */
    public static void waitForDir(String dn, String attr, String value) throws Exception {
        // With attr null, waits until CN reads null. Otherwise value must not be null.
        for (int i = 0; attr == null ? dir(dn, "CN") != null : !value.equals(dir(dn, attr)); i++) {
            assertTrue("not in the directory: " + dn + " " + attr + "=" + value, i < 200);
            Thread.sleep(100);
        }
    }

    /** The driver's association of an entry once it is processed (state 1), or what it is after the wait. */
    public static String waitForAssociation(String driver, String dn) throws Exception {
        String association = null;
        for (int i = 0; i < 200; i++) {
            association = dir(dn, "DirXML-Associations");
            // Accepts only this driver's association in state 1. After about 20 s it returns
            // whatever was read last, possibly null, for the caller's assert to report.
            if (association != null && association.startsWith(driver + "#") && association.endsWith("#1")) {
                break;
            }
            Thread.sleep(100);
        }
        return association;
    }

    /** The values of an attribute of an entry, '|' between, or null if there are none. */
    public static String dir(String dn, String attr) throws Exception {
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

    public static int state(String driver) throws Exception {
        String s = dir(driver, "DirXML-State");
        // A driver without a state value counts as state 0.
        return s == null ? 0 : Integer.parseInt(s);
    }

    public static void waitForState(String driver, int state) throws Exception {
        for (int i = 0; state(driver) != state; i++) {
            // Up to 300 tries 100 ms apart, about 30 s.
            assertTrue("driver state " + state(driver) + ", not " + state, i < 300);
            Thread.sleep(100);
        }
    }

    /** A line to the host's console; returns the console's output up to the text. */
    public static String answer(String line, String text) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is replaced for the whole JVM, so the host thread's output is captured too.
        // The old stream is put back even when the wait fails.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            type(line);
            for (int i = 0; !captured.toString("UTF-8").contains(text); i++) {
                assertTrue("no \"" + text + "\" after " + line + ":\n" + captured.toString("UTF-8"), i < 200);
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        // The result can run past the text if more was printed before the copy was taken.
        return captured.toString("UTF-8");
    }

    /** A temporary file with the text; returns its name. */
    public static String file(String text) throws Exception {
        File file = File.createTempFile("request", ".xml");
        // Removed when the JVM exits, not when the test ends.
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }
}
