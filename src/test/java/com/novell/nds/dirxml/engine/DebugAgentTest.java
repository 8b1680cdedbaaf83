/*
 * Asks DebugAgent for 5000 remote passwords for port 8000 and expects all of them to differ, as
 * the size of the set shows.
 */
package com.novell.nds.dirxml.engine;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DebugAgentTest {

    @Test
    public void passwordsForOnePortAreNotRepeated() {
        Set passwords = new HashSet();
        for (int i = 0; i < 5000; i++) {
            passwords.add(DebugAgent.getRemotePassword(8000));
        }
        assertEquals(5000, passwords.size());
    }
}
