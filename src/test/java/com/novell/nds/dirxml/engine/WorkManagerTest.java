/*
 * Tests of WorkManager's jdbm-backed queue. run calls main with a mode argument and compares what
 * it printed after all whitespace is removed. One test plants unreadable .db and .lg files and
 * expects an empty, working queue in their place. Another writes a legacy .wbq file and expects
 * its single document to be imported and, after removal, not to come back. deleteStores runs both
 * before and after each test, so files from an earlier run or another test cannot leak into a
 * queue.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jdbm work queue (dx&lt;entryID&gt;.db and .lg in the working directory).
 */
public class WorkManagerTest {

    /**
     * Separate IDs give each of the two tests its own file names.
     */
    private static final long CORRUPT_ID = 987654;
    private static final long LEGACY_ID = 987655;

    @Before
    @After
    public void deleteStores() {
        // The list also covers the legacy .wbq file, so an imported queue does not linger after
        // its test.
        String[] names = { "dx0.db", "dx0.lg", "dx" + CORRUPT_ID + ".db", "dx" + CORRUPT_ID + ".lg",
            "dx" + LEGACY_ID + ".db", "dx" + LEGACY_ID + ".lg", LEGACY_ID + ".wbq" };
        for (int i = 0; i < names.length; i++) {
            new File(names[i]).delete();
        }
    }

    /** Runs WorkManager.main with the argument and returns what it printed, one line a document. */
    private static String run(String arg) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            WorkManager.main(new String[] { arg });
        } finally {
            System.setOut(out);
        }
        // Removing all whitespace lets the printed documents be compared as one string, whatever
        // line breaks main prints.
        return printed.toString().replaceAll("\\s+", "");
    }

    @Test
    public void queuesListsAndRemovesWorkAsTheProgramDoes() {
        StringBuffer all = new StringBuffer();
        // The expected listing is <a/><b/>…<z/>, 26 empty elements in order.
        for (char c = 'a'; c <= 'z'; c++) {
            all.append('<').append(c).append("/>");
        }

        // Mode 1 prints nothing. Mode 2 then prints all 26 documents, and a second mode 2 prints
        // nothing, so the listed work is gone.
        assertEquals("", run("1"));
        assertEquals(all.toString(), run("2"));
        assertEquals("", run("2"));
        // 3: a second thread lists and removes while the work is queued, then the program ends
        assertEquals(all.toString(), run("3"));
        // After mode 3 the queue is empty as well.
        assertEquals("", run("2"));
    }

    @Test
    public void corruptStoreIsReplacedByAnEmptyOne() throws Exception {
        FileOutputStream db = new FileOutputStream("dx" + CORRUPT_ID + ".db");
        db.write("not a record file, not a record file, not a record file".getBytes("UTF-8"));
        db.close();
        FileOutputStream lg = new FileOutputStream("dx" + CORRUPT_ID + ".lg");
        lg.write(new byte[] { 1, 2, 3 });
        lg.close();

        WorkManager queue = new WorkManager(CORRUPT_ID);
        try {
            // The damaged store must read as empty, and must still accept and return work.
            assertNull(queue.getWork());
            queue.addWork(WorkManager.RAW, new XmlDocument("<x/>"));
            assertEquals("x", queue.getWork().getDocument().getDocumentElement().getNodeName());
            // Calling getWork a second time returns the same head document with its flags, because
            // only removeWork takes it off the queue.
            assertEquals(WorkManager.RAW, queue.getWork().getFlags());
        } finally {
            queue.cleanup();
        }
    }

    @Test
    public void legacyQueueIsImportedOnlyOnce() throws Exception {
        // <entryID>.wbq: offset of the first record, then records of size, status and document
        byte[] doc = "<legacy/>".getBytes("UTF-8");
        // The offset written is 4, which points just past this first int, so the record starts at
        // byte 4.
        DataOutputStream wbq = new DataOutputStream(new FileOutputStream(LEGACY_ID + ".wbq"));
        wbq.writeInt(4);
        wbq.writeInt(doc.length);
        wbq.writeInt(WorkManager.RAW);
        wbq.write(doc);
        wbq.close();

        // The first instance does the import and is closed. The second opens the store with the
        // import already done, and once its one document is removed the queue must be empty, so
        // the import did not run again.
        new WorkManager(LEGACY_ID).cleanup();
        WorkManager queue = new WorkManager(LEGACY_ID);
        try {
            assertEquals("legacy", queue.getWork().getDocument().getDocumentElement().getNodeName());
            assertEquals(WorkManager.RAW, queue.getWork().getFlags());
            queue.removeWork();
            assertNull(queue.getWork());
        } finally {
            queue.cleanup();
        }
    }
}
