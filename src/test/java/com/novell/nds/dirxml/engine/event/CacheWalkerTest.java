/*
 * Tests CacheWalker's dump of a cache file, and the engine's reader on the same bytes. writeCache
 * creates a driver whose filter syncs User with Surname, then adds a user through JClient; the
 * test expects the driver's cache file to hold the resulting records. walk runs CacheWalker.main
 * with its output captured. A second test writes a file that is only a 12-byte header and expects
 * no records to be listed. Each test runs against a fresh temporary cache directory set through
 * nds.stub.cacheDir, and restore removes the driver, puts the property back and clears
 * DDSIndirect's resolver.
 */
package com.novell.nds.dirxml.engine.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.engine.cache.DxEventInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import novell.jclient.JCCIstringValue;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCContext;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;
import novell.jclient.stub.CacheFile;
import novell.jclient.stub.Directory;
import novell.jclient.stub.DirectoryFile;
import novell.jclient.stub.EngineVerbs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A cache file written by the host stand-in's event capture, dumped by CacheWalker and read back
 * by the engine's reader.
 */
public class CacheWalkerTest {

    private static final String SLASH = "00.\\+=*'";

    private File dir;
    private String oldCacheDir;
    /** The driver made by writeCache, removed again so that later writes are not captured. */
    private JCContext driver;

    @Before
    public void useTempCacheDir() throws Exception {
        // The unique temporary file name is reused for a directory: the file is created, deleted,
        // then made again as a directory.
        dir = File.createTempFile("cachewalker", "");
        dir.delete();
        dir.mkdir();
        // setProperty returns the earlier value, or null when there was none, and restore puts
        // that value back.
        oldCacheDir = System.setProperty("nds.stub.cacheDir", dir.getPath());
    }

    @After
    public void restore() throws Exception {
        if (driver != null) {
            JClient.removeEntry(driver);
        }
        if (oldCacheDir == null) {
            System.clearProperty("nds.stub.cacheDir");
        } else {
            System.setProperty("nds.stub.cacheDir", oldCacheDir);
        }
        DDSIndirect.setResolver(null);
    }

    private static JCContext at(String dn) throws Exception {
        // The context uses the same slash notation. nameToID points it at the entry with that DN.
        JCContext ctx = new JCContext(0, null, SLASH);
        ctx.nameToID(1, dn);
        return ctx;
    }

    /** A driver whose filter syncs User with Surname, and a user added through the client API. */
    private long writeCache() throws Exception {
        Directory d = Directory.get();
        // The driver set's DN serves as the parent of the new driver.
        String set = d.dnOf(EngineVerbs.driverSetID(d), SLASH);
        JClient.createEntry(at(set), "CWDriver", new JCValue[] {
            new JCClassnameValue("Object Class", 0, 0, new JCTimestamp(), "DirXML-Driver") });
        driver = at(set + "\\CWDriver");
        byte[] filter = ("<filter><filter-class class-name='User' subscriber='sync' publisher='ignore'>"
            + "<filter-attr attr-name='Surname' subscriber='sync' publisher='ignore'/>"
            + "</filter-class></filter>").getBytes("UTF-8");
        // The filter stream is written before the user is added, so the filter is already in place
        // when the add happens.
        JClient.modifyEntry(driver, new JCValue[] {
            new JCStreamValue("DirXML-DriverFilter", 5, 0, new JCTimestamp()) });
        // The stream is opened, written from offset 0 with all the filter bytes, and closed.
        JClient.openStream(driver, "DirXML-DriverFilter", 2);
        JClient.writeStream(driver, 0, filter.length, filter);
        JClient.closeStream(driver);

        // Cutting off the last component gives the driver set's parent, so the user is added
        // beside the driver set.
        String parent = set.substring(0, set.lastIndexOf('\\'));
        JClient.createEntry(at(parent), "cwjdoe", new JCValue[] {
            new JCClassnameValue("Object Class", 0, 0, new JCTimestamp(), "User"),
            new JCCIstringValue("Surname", 0, 0, new JCTimestamp(), "Doe") });
        // CacheFile.file takes this ID to find the driver's cache file.
        return driver.getEntryID();
    }

    /** Runs CacheWalker and returns its standard output; standard error goes there too. */
    private static String walk(String[] args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        // Sending stderr into the same capture lets the tests check that no exception text was
        // printed.
        System.setErr(System.out);
        try {
            CacheWalker.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void dumpsAndReadsBackTheRecordsOfAnAdd() throws Exception {
        long driverID = writeCache();
        File cache = CacheFile.file(driverID);
        // Saving the whole directory gives CacheWalker a schema map as its second argument.
        File schemaMap = new File(dir, "directory.xml");
        DirectoryFile.save(Directory.get(), schemaMap);

        String dump = walk(new String[] { cache.getPath(), schemaMap.getPath() });

        // the value record, then the entry record ending the transaction
        int value = dump.indexOf("Type:          1         (0x1) add-value");
        int entry = dump.indexOf("Type:          3         (0x3) add-entry");
        // The add-value record must come first, and the add-entry record after it.
        assertTrue(dump, value > 0 && entry > value);
        assertTrue(dump, dump.indexOf("Attribute: Surname\n       Value: Doe") > value);
        assertTrue(dump, dump.indexOf("Class name: User", entry) > 0);
        assertTrue(dump, dump.indexOf("CN=cwjdoe", entry) > 0);
        assertTrue(dump, dump.indexOf("End of Transaction", entry) > 0);
        // Every ID in the dump must have been resolved through the schema map.
        assertEquals(dump, -1, dump.indexOf("(ID not found)"));

        // the engine's reader takes the same records
        byte[] file = Files.readAllBytes(cache.toPath());
        // Reading starts after the 12-byte header, the same length as the record-less file in the
        // other test.
        ByteArrayInputStream in = new ByteArrayInputStream(file, 12, file.length - 12);
        // one window a record, as the engine's cache reader takes them
        DSEEventInfo first = DSEEventInfo.construct(new DxEventInputStream(in));
        assertEquals(1, first.getType());
        assertEquals("Surname", first.getAttrValue().getAttrName());
        DSEEventInfo add = DSEEventInfo.construct(new DxEventInputStream(in));
        assertEquals(3, add.getType());
        // Equal timestamps show that the two records belong to one transaction.
        assertEquals(first.getTimestamp(), add.getTimestamp());
        // Nothing may be left over, so the file holds exactly these two records.
        assertEquals(0, in.available());
    }

    @Test
    public void cacheWithoutLiveRecordsShowsNone() throws Exception {
        File cache = new File(dir, "1.TAO");
        // A file 12 bytes long holds only the header, with no record after it.
        Files.write(cache.toPath(), new byte[] { (byte) 0xFF, 0x44, 0x58, 0x03, 0, 0, 0, 0, 0, 0, 0, 0 });

        String dump = walk(new String[] { cache.getPath() });

        // With no map argument given, the dump reports no schema ID map file.
        assertTrue(dump, dump.indexOf("Schema ID map file: none") > 0);
        // No Offset: lines means no records were listed.
        assertEquals(dump, -1, dump.indexOf("Offset:"));
        assertEquals(dump, -1, dump.indexOf("Exception"));
    }
}
