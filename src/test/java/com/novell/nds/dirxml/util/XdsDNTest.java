/*
 * Exercises XdsDN parsing and rendering across the named delimiter forms slash, qualified-slash,
 * dot, qualified-dot and ldap. Each form is looked up once by name into the arrays at the top. A
 * DN parsed in one form is rendered in another with getDN, so most assertions read as worked
 * conversions. Further tests cover scope checks, escaping, multi-valued components, parse error
 * codes and the delimiter tables themselves.
 */
package com.novell.nds.dirxml.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XdsDNTest {

    private static final char[] SLASH = XdsDN.getDelims("slash").toCharArray();
    private static final char[] QSLASH = XdsDN.getDelims("qualified-slash").toCharArray();
    private static final char[] DOT = XdsDN.getDelims("dot").toCharArray();
    private static final char[] QDOT = XdsDN.getDelims("qualified-dot").toCharArray();
    private static final char[] LDAP = XdsDN.getDelims("ldap").toCharArray();

    @Test
    public void convertsBetweenFormsAndTreeName() {
        // Qualified-slash keeps attribute types, and the tree name counts as one of the four
        // components.
        XdsDN dn = new XdsDN("\\TREE\\O=org\\OU=users\\CN=jdoe", QSLASH);
        assertEquals(0, dn.getParseErr());
        assertTrue(dn.hasTreeName());
        assertEquals(4, dn.getComponentCount());
        assertEquals("\\TREE\\org\\users\\jdoe", dn.getDN(SLASH));
        // The dot forms list components leaf first, and the qualified form ends with a dot after
        // the tree name.
        assertEquals("CN=jdoe.OU=users.O=org.TREE.", dn.getDN(QDOT));
        // Fragment 0 with length 1 is the tree name alone, without its leading backslash.
        assertEquals("TREE", dn.getDNFragment(SLASH, 0, 1, false));
        // split separates the leaf RDN from its parent DN, which keeps the tree name.
        assertArrayEquals(new String[] {"\\TREE\\O=org\\OU=users", "CN=jdoe"}, dn.split(QSLASH));

        dn.removeTreeName();
        // With the tree removed, ldap gives three typed components, leaf first and separated by
        // commas.
        assertEquals("CN=jdoe,OU=users,O=org", dn.getDN(LDAP));
        assertEquals("jdoe.users.org", dn.getDN(DOT));

        XdsDN ldap = new XdsDN("cn=jdoe, ou=users, o=org", LDAP);
        // The spaces after the commas are dropped, the types keep their case as written, and with
        // no tree name the slash form has no leading backslash.
        assertEquals("o=org\\ou=users\\cn=jdoe", ldap.getDN(QSLASH));
        ldap.setTreeName("T2");
        // Setting a tree name brings back a leading \T2 component.
        assertEquals("\\T2\\org\\users\\jdoe", ldap.getDN(SLASH));
    }

    @Test
    public void checksScope() {
        XdsDN user = new XdsDN("\\TREE\\org\\users\\jdoe", SLASH);
        XdsDN users = new XdsDN("\\TREE\\ORG\\Users", SLASH);
        XdsDN org = new XdsDN("\\TREE\\org", SLASH);
        // With 1 the check holds for the immediate parent but not for a grandparent, and with 0 it
        // holds for any ancestor or the DN itself. With 2 it holds for the same object. Names
        // compare without case, as ORG against org and JDOE against jdoe show.
        assertTrue(user.checkScope(users, 1));
        assertFalse(user.checkScope(org, 1));
        assertTrue(user.checkScope(org, 0));
        assertTrue(users.checkScope(users, 0));
        assertFalse(org.checkScope(users, 0));
        assertTrue(user.checkScope(new XdsDN("\\tree\\org\\users\\JDOE", SLASH), 2));

        // without a tree name the root component is not compared with a tree
        XdsDN relative = new XdsDN("TREE\\org", SLASH);
        assertFalse(user.checkScope(relative, 0));
        relative.setHasTreeName(true);
        // Once the name is marked as having a tree name, its first component, TREE, is taken as
        // the tree and matches.
        assertTrue(user.checkScope(relative, 0));
        // typed and untyped names compare by value
        assertTrue(new XdsDN("\\TREE\\O=org", QSLASH).checkScope(org, 2));
    }

    @Test
    public void escapesAndMultiValuedComponents() {
        // The escaped comma stays inside the value, and + joins a second typed value into the same
        // RDN, which is reached through getNext.
        XdsDN dn = new XdsDN("cn=a\\,b+uid=7,o=org", LDAP);
        assertEquals(2, dn.getComponentCount());
        XdsDN.DNComponent leaf = dn.getComponent(1);
        assertEquals("a,b", leaf.getValue());
        assertEquals("uid", leaf.getNext().getType());
        assertNull(leaf.getNext().getNext());
        // The slash form needs no escape for the comma but keeps the + joining the two values.
        assertEquals("o=org\\cn=a,b+uid=7", dn.getDN(QSLASH));
        // getName gives only the leaf RDN, as untyped values escaped for ldap.
        assertEquals("a\\,b+7", dn.getName(LDAP));
        // quote escapes a character where it is a delimiter of the given form: the dot in dot form
        // but not in slash form. An apostrophe in slash form is doubled, and parsing undoes the
        // doubling.
        assertEquals("a\\.b", XdsDN.quote("a.b", DOT));
        assertEquals("a.b", XdsDN.quote("a.b", SLASH));
        assertEquals("john''s", XdsDN.quote("john's", SLASH));
        assertEquals("john's", new XdsDN("john''s", SLASH).getName(LDAP));
    }

    @Test
    public void reportsParseErrorsAndDelimiterTables() {
        // Two backslashes in a row leave an empty component, and a trailing backslash in dot form
        // has nothing to escape.
        assertEquals(XdsDN.ERR_EMPTY_COMPONENT, new XdsDN("\\TREE\\\\x", SLASH).getParseErr());
        assertEquals(XdsDN.ERR_DANGLING_ESCAPE, new XdsDN("a.b\\", DOT).getParseErr());
        for (int i = 0; i < 5; ++i) {
            // Tables 0 to 4 survive the round trip from number to table to form name and back to a
            // table.
            assertEquals(XdsDN.getDelims(i), XdsDN.getDelims(XdsDN.getFormString(XdsDN.getDelims(i).toCharArray())));
        }
        assertEquals("10,,+=*\\\r<>#;\"", XdsDN.getDelims(4));
        // An unknown form name gives null.
        assertNull(XdsDN.getDelims("custom"));
        assertTrue(XdsDN.validateDelims("00./+=*\\".toCharArray()));
        // The second table repeats a character, and the third is shorter than the others; both
        // fail validation.
        assertFalse(XdsDN.validateDelims("00.\\\\=*'".toCharArray()));
        assertFalse(XdsDN.validateDelims("00.\\".toCharArray()));
    }
}
