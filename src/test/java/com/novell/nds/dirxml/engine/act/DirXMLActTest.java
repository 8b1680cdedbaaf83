/*
 * Tests of DirXMLAct's evaluation checks against the properties file at EVALUATION_FILE, which
 * maps a driver entry ID, or the key engine, to a start time in milliseconds. saveRecord and
 * restoreRecord keep any file that existed before a test and put it back afterwards. One test
 * expects an evaluation begun 10 days ago to be in EVALUATION, expiring 90 days after its start,
 * and expects the engine's first check to record a start that later checks reuse. The other
 * expects a start 91 days back, or a record that cannot be read as a file, to give NOT_ACTIVATED.
 */
package com.novell.nds.dirxml.engine.act;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The evaluation record in the working directory, as the engine's checks leave it; the test's
 * own records stand for evaluations begun in earlier runs of the engine.
 */
public class DirXMLActTest {

    /**
     * A long, so products such as 90 * DAY = 7,776,000,000 ms stay exact instead of overflowing
     * int.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final File RECORD = new File(DirXMLAct.EVALUATION_FILE);

    private byte[] saved;

    @Before
    public void saveRecord() throws Exception {
        // null means no file existed, so restoreRecord leaves none.
        saved = RECORD.isFile() ? Files.readAllBytes(RECORD.toPath()) : null;
    }

    @After
    public void restoreRecord() throws Exception {
        RECORD.delete();
        if (saved != null) {
            Files.write(RECORD.toPath(), saved);
        }
    }

    @Test
    public void evaluationIsCountedFromTheRecordedStart() throws Exception {
        long start = System.currentTimeMillis() - 10 * DAY;
        record("7001", start);
        DirXMLAct.ActivationState state = DirXMLAct.checkDriverActivation(7001L, "vrtest", 1);
        assertEquals(DirXMLAct.EVALUATION, state.getState());
        // With start = now − 10 days, the expected expiration is start + 90 days, which is now +
        // 80 days.
        assertEquals(new Date(start + 90 * DAY), state.getExpiration());

        // a first check records its start; a check as after a restart reads it back
        Date first = DirXMLAct.checkEngineActivation().getExpiration();
        // The first check must have written an engine start, and its expiration must be 90 days
        // after that start.
        assertEquals(first, new Date(Long.parseLong(starts().getProperty("engine")) + 90 * DAY));
        // The 5 ms pause means a second check that recorded a fresh start would give a different
        // expiration.
        Thread.sleep(5);
        assertEquals(first, DirXMLAct.checkEngineActivation().getExpiration());
    }

    @Test
    public void evaluationBegunMoreThan90DaysAgoOrUnreadableIsNotActivated() throws Exception {
        long start = System.currentTimeMillis() - 91 * DAY;
        record("7002", start);
        record("engine", start);
        assertEquals(DirXMLAct.NOT_ACTIVATED, DirXMLAct.checkDriverActivation(7002L, "vrtest", 1).getState());
        assertEquals(DirXMLAct.NOT_ACTIVATED, DirXMLAct.checkEngineActivation().getState());

        RECORD.delete();
        // A directory of the same name takes the file's place, so the record cannot be read as a
        // file. ID 7003 has no start of its own.
        RECORD.mkdir();
        assertEquals(DirXMLAct.NOT_ACTIVATED, DirXMLAct.checkDriverActivation(7003L, "vrtest", 1).getState());
    }

    /** The recorded starts. */
    private static Properties starts() throws Exception {
        Properties starts = new Properties();
        // With no file, an empty set of starts is returned.
        if (RECORD.isFile()) {
            FileInputStream in = new FileInputStream(RECORD);
            starts.load(in);
            in.close();
        }
        return starts;
    }

    /** Records an evaluation begun at the time. */
    private static void record(String key, long start) throws Exception {
        // Reading the file before writing keeps the keys already in it, so 7002 and engine sit
        // side by side in one file.
        Properties starts = starts();
        starts.setProperty(key, String.valueOf(start));
        FileOutputStream out = new FileOutputStream(RECORD);
        starts.store(out, null);
        out.close();
    }
}
