/*
 * Checks how LocalizedMessageSource fills message patterns from a resource bundle and what it
 * returns when a key or a whole bundle is missing. For a missing key, the key itself comes back,
 * followed by the arguments joined with ", " when any are given. When the bundle is missing, a
 * parent source supplies the text if there is one.
 */
package com.novell.nds.dirxml.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LocalizedMessageSourceTest {

    private static final String TRACE = "com.novell.nds.dirxml.driver.Trace";

    @Test
    public void formatsArgumentsAndFallsBackOnMissingKey() {
        LocalizedMessageSource ms = new LocalizedMessageSource(TRACE);
        // Worked example: pattern "{0}: {1}{2}" with Driver, .. and hello gives "Driver: ..hello".
        assertEquals("Driver: ..hello", ms.getMessage("tm_fmt", new Object[] {"Driver", "..", "hello"}));
        assertEquals("{0}: {1}{2}", ms.getMessageString("tm_fmt"));
        assertEquals("no_such_key: 1, x", ms.getMessage("no_such_key", new Object[] {Integer.valueOf(1), "x"}));
        assertEquals("no_such_key", ms.getMessageString("no_such_key"));
    }

    @Test
    public void missingBundleAndParentChain() {
        LocalizedMessageSource missing = new LocalizedMessageSource("no.such.Bundle", Locale.ENGLISH);
        // Without a parent source, the key comes back unchanged.
        assertEquals("tm_nd", missing.getMessage("tm_nd", null));

        LocalizedMessageSource child = new LocalizedMessageSource("no.such.Bundle",
            new LocalizedMessageSource(TRACE));
        // The parent's bundle supplies the text that the missing bundle cannot.
        assertEquals("Document is null.", child.getMessage("tm_nd", null));
    }
}
