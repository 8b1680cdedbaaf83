/*
 * Checks ControlValues.readFromDriver on two new driver entries under the driver set: one whose
 * DirXML-EngineControlValues stream is empty, and one without the attribute at all. After both
 * reads, the empty stream must hold text that names dirxml.engine.max-replication-wait. Reading
 * the other entry's stream must still fail with error -603, which shows nothing was written to it.
 */
package com.novell.nds.dirxml.engine.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.engine.EngineTrace;

import novell.jclient.JCException;
import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;

import org.junit.Test;

public class ControlValuesTest {

    private static final String ATTR = "DirXML-EngineControlValues";

    @Test
    public void emptyValuesAreReplacedByTheDefaultsAndAbsentOnesAreLeftAlone() throws Exception {
        Directory d = Directory.get();
        long set = EngineVerbs.driverSetID(d);
        long empty = d.newEntry(set, "CN", "EmptyControls", "DirXML-Driver").id;
        d.putStream(empty, ATTR, new byte[0]);
        long absent = d.newEntry(set, "CN", "AbsentControls", "DirXML-Driver").id;
        ControlValues values = new ControlValues(EngineTrace.getDefaultTracer());

        values.readFromDriver(empty);
        values.readFromDriver(absent);

        String stored = new String(d.getStream(empty, ATTR), "UTF-8");
        assertTrue(stored, stored.indexOf("dirxml.engine.max-replication-wait") > 0);
        try {
            d.getStream(absent, ATTR);
            fail("written");
        } catch (JCException e) {
            assertEquals(-603, e.getErrorCode());
        }
    }
}
