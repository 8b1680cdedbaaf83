package com.novell.utility.nds.schema.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class SchemaParserTest {

    private static SchemaSymbolTable parse(String definitions) throws IOException {
        String script = "S { 1 2 } DEFINITIONS ::= BEGIN\n" + definitions + "\nEND\n";
        return new SchemaParser(new ByteArrayInputStream(script.getBytes("UTF-8"))).parseSchema();
    }

    private static void assertError(String definitions, String message) {
        try {
            parse(definitions);
            // fail throws AssertionError, which the IOException catch does not take, so a script
            // that parses makes the test fail with the definitions as its message.
            fail(definitions);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void readsQuotedNamesCommentsAndFlags() throws IOException {
        // "--" starts a comment to the end of the line, so ATTRIBUTE on the first line and
        // DS_HIDDEN_ATTR on the next are ignored. Quotes let a keyword such as Flags, or a name
        // with a space, serve as a definition name.
        SchemaSymbolTable t = parse("-- a comment ATTRIBUTE\n"
                + "'Flags' ATTRIBUTE ::= { Operation ADD, -- Flags { DS_HIDDEN_ATTR }\n"
                + "  Flags { DS_READ_ONLY_ATTR, DS_PER_REPLICA, DS_READ_ONLY_ATTR }, SyntaxID SYN_STREAM } / comment\n"
                + "\"my class\" OBJECT-CLASS ::= { Flags { DS_AUXILIARY_CLASS, DS_EFFECTIVE_CLASS },"
                + " MayContain { 'Flags', \"Given Name\" } }");

        // Lookup ignores case: 'Flags' is found as "flags" and "my class" as "MY CLASS", while
        // getName keeps the spelling as written.
        Hashtable attr = t.getAttributeDefinition("flags").getMembers();
        // Three flag words, one of them repeated, give the OR of only two values, so the repeated
        // flag adds nothing.
        assertEquals(Integer.valueOf(8 | 1024), attr.get(Integer.valueOf(SchemaTokenizer.TT_FLAGS)));
        assertEquals(Integer.valueOf(21), attr.get(Integer.valueOf(SchemaTokenizer.TT_SYNTAXID)));
        ClassDefinition cls = t.getClassDefinition("MY CLASS");
        assertEquals("my class", cls.getName());
        assertEquals(Integer.valueOf(32 | 2), cls.getMembers().get(Integer.valueOf(SchemaTokenizer.TT_FLAGS)));
        assertArrayEquals(new String[] {"Flags", "Given Name"},
                (String[]) cls.getMembers().get(Integer.valueOf(SchemaTokenizer.TT_MAYCONTAIN)));
        assertArrayEquals(new int[] {1, 2}, t.getASN1ID().getIntArray());
    }

    @Test
    public void rejectsWrongKeywordsAndFlagsWithTheirLine() {
        assertError("a ATTRIBUTE ::= { operation ADD }", "line 2: invalid attribute param: 0xfffffffd");
        assertError("a ATTRIBUTE ::= { Operation add }", "line 2: invalid operation: add");
        assertError("\n\na ATTRIBUTE ::= { Flags { DS_CONTAINER_CLASS } }", "line 4: invalid flag: DS_CONTAINER_CLASS");
        assertError("a OBJECT-CLASS ::= { SyntaxID SYN_INTEGER }", "line 2: invalid class param: 0x1800");
        // Unquoted, Flags is read as the keyword token, not as a name.
        assertError("Flags ATTRIBUTE ::= { }", "line 2: invalid word; token = 0x1100");
    }

    @Test
    public void ordersClassesDependenciesFirstEvenInCycles() throws IOException {
        SchemaSymbolTable t = parse("myOU OBJECT-CLASS ::= { SubClassOf { myBase }, ContainedBy { Organization, myOU } }\n"
                + "myBase OBJECT-CLASS ::= { SubClassOf { Top } }\n"
                + "a OBJECT-CLASS ::= { ContainedBy { b } }\n"
                + "b OBJECT-CLASS ::= { ContainedBy { a } }");

        Vector order = new Vector();
        for (Enumeration e = t.getClassDefinitions(); e.hasMoreElements();) {
            order.addElement(((Definition) e.nextElement()).getName());
        }
        // Organization and Top are referenced but not defined here, and are not counted. The cycle
        // between a and b still yields both classes without an error.
        assertEquals(4, order.size());
        // myBase is defined after myOU but must be ordered before it.
        assertTrue(order.indexOf("myBase") < order.indexOf("myOU"));
        assertNotNull(t.getClassDefinition("a"));
    }
}
