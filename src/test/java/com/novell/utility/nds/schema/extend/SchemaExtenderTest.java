/*
 * Runs schema scripts through SchemaExtender against the shared Directory returned by
 * Directory.get. Results are checked by saving that directory to a file and loading it into a new
 * Directory, so the assertions see what was saved. SCRIPT adds an attribute and two classes and
 * extends User. The tests apply it, reverse it through main, show that a syntax error leaves the
 * saved bytes unchanged, and show that a failing run removes only its own additions. Because the
 * directory outlives each test, removeWhatTheScriptsAdded restores it afterwards.
 */
package com.novell.utility.nds.schema.extend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.naming.NameNotFoundException;

import novell.jclient.stub.Directory;
import novell.jclient.stub.DirectoryFile;
import novell.jclient.stub.Schema;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs scripts against the JVM's directory of the host stand-in, through the JNDI provider
 * stand-in, and reads the schema back from that directory written to a file.
 */
public class SchemaExtenderTest {

    static final String SCRIPT = "-- sample\n"
            + "MySchema { 2 16 840 1 113719 } DEFINITIONS ::=\n"
            + "BEGIN\n"
            + "  \"my-Attr1\" ATTRIBUTE ::= { Operation ADD, Flags { DS_SINGLE_VALUED_ATTR, DS_SYNC_IMMEDIATE },\n"
            + "      SyntaxID SYN_CI_STRING, LowerBound 1, UpperBound 64, ASN1ObjID { 2 16 840 1 113719 1 1 4 1 500 } }\n"
            + "  myClass OBJECT-CLASS ::= { Operation ADD, Flags { DS_EFFECTIVE_CLASS, DS_CONTAINER_CLASS },\n"
            + "      SubClassOf { myBase }, ContainedBy { Organization, 'Organizational Unit', myClass },\n"
            + "      NamedBy { CN }, MustContain { CN }, MayContain { Description, 'my-Attr1' },\n"
            + "      ASN1ObjID { 2 16 840 1 113719 1 1 6 1 500 } }\n"
            + "  myBase OBJECT-CLASS ::= { Operation ADD, SubClassOf { Top } }\n"
            + "  User OBJECT-CLASS ::= { Operation MODIFY, MayContain { my-Attr1 } }\n"
            + "END\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Name of the shared directory's tree, passed to every run.
     */
    String tree = Directory.get().tree;

    @After
    public void removeWhatTheScriptsAdded() throws Exception {
        // The reverse run leaves User's may list alone, and the directory will not remove an
        // attribute that User still names. my-Attr1 is therefore taken off User first.
        Directory.get().schema.cls("User").may.remove("my-Attr1");
        // true runs SCRIPT in reverse, whereas run passes false.
        new SchemaExtender(new ByteArrayInputStream(SCRIPT.getBytes("UTF-8"))).extendSchema(tree, true);
        // Only the rollback test leaves old behind; removing it keeps that test repeatable.
        if (Directory.get().schema.attr("old") != null) {
            Directory.get().removeDefinition("old", false);
        }
    }

    private void run(String script) throws Exception {
        new SchemaExtender(new ByteArrayInputStream(script.getBytes("UTF-8"))).extendSchema(tree, false);
    }

    /**
     * A new temporary file is used each time, so two saves can be compared byte for byte.
     */
    private byte[] save() throws Exception {
        File file = tmp.newFile();
        DirectoryFile.save(Directory.get(), file);
        return Files.readAllBytes(file.toPath());
    }

    /**
     * The round trip through a file into a new Directory means the checks read only what was
     * saved.
     */
    private Schema schema() throws Exception {
        File file = tmp.newFile();
        DirectoryFile.save(Directory.get(), file);
        Directory d = new Directory();
        DirectoryFile.load(d, file);
        return d.schema;
    }

    @Test
    public void scriptAddsDefinitionsAndModifiesAClass() throws Exception {
        run(SCRIPT);

        Schema s = schema();
        Schema.AttrDef attr = s.attr("my-Attr1");
        // The two flags named in the script combine into a single mask.
        assertEquals(3, attr.syntax);
        assertEquals(1 | 64, attr.flags);
        assertEquals(1, attr.lower);
        assertEquals(64, attr.upper);
        // The attribute's and class's encoded identifiers differ in one byte, where the script's
        // identifiers differ, 4 against 6.
        assertArrayEquals(new byte[] {0x06, 0x0d, 0x60, (byte) 0x86, 0x48, 0x01, (byte) 0x86, (byte) 0xf8, 0x37,
                0x01, 0x01, 0x04, 0x01, (byte) 0x83, 0x74}, attr.asn1);
        Schema.ClassDef cls = s.cls("myClass");
        assertEquals(3, cls.flags);
        assertEquals("[myBase]", cls.supers.toString());
        // Quoted and unquoted class names both parse, and a class may list itself as a container.
        assertEquals("[Organization, Organizational Unit, myClass]", cls.containment.toString());
        assertArrayEquals(new byte[] {0x06, 0x0d, 0x60, (byte) 0x86, 0x48, 0x01, (byte) 0x86, (byte) 0xf8, 0x37,
                0x01, 0x01, 0x06, 0x01, (byte) 0x83, 0x74}, cls.asn1);
        assertEquals("[CN]", cls.naming.toString());
        assertEquals("[CN]", cls.must.toString());
        assertEquals("[Description, my-Attr1]", cls.may.toString());
        assertEquals("[Top]", s.cls("myBase").supers.toString());
        // User's may list is searched without regard to case.
        assertTrue(Schema.containsIgnoreCase(s.cls("User").may, "my-Attr1"));
    }

    @Test
    public void reverseRemovesWhatTheScriptAdds() throws Exception {
        run(SCRIPT);
        File script = tmp.newFile("sample.sch");
        Files.write(script.toPath(), SCRIPT.getBytes("UTF-8"));

        // main takes the tree, the -reverse option and the script path, as a command line would.
        SchemaExtender.main(new String[] {tree, "-reverse", script.getPath()});

        Schema s = schema();
        // The reverse run removed both classes that the script added.
        assertNull(s.cls("myClass"));
        assertNull(s.cls("myBase"));
        // a modification is not undone, and the directory refuses to remove what User still names
        assertTrue(Schema.containsIgnoreCase(s.cls("User").may, "my-Attr1"));
        assertNotNull(s.attr("my-Attr1"));
    }

    @Test
    public void scriptErrorGivesItsLineAndChangesNothing() throws Exception {
        byte[] before = save();
        try {
            run(SCRIPT.replace("Operation ADD, SubClassOf { Top }", "Operation ADD SubClassOf { Top }"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("line 10: "));
        }
        // The saved bytes are unchanged, so the definitions above the bad line left no trace.
        assertArrayEquals(before, save());
    }

    @Test
    public void rollbackRemovesOnlyWhatTheRunAdded() throws Exception {
        // old is created in an earlier, separate run, so the next run finds it already present.
        run("S DEFINITIONS ::= BEGIN old ATTRIBUTE ::= { Operation ADD, SyntaxID SYN_INTEGER } END");

        try {
            // Adding old again does not stop this run. new and newClass are added before the User
            // modification names unknown and fails.
            run("S DEFINITIONS ::= BEGIN\n"
                    + " old ATTRIBUTE ::= { Operation ADD, SyntaxID SYN_INTEGER }\n"
                    + " new ATTRIBUTE ::= { Operation ADD, SyntaxID SYN_INTEGER }\n"
                    + " newClass OBJECT-CLASS ::= { Operation ADD, SubClassOf { Top } }\n"
                    + " User OBJECT-CLASS ::= { Operation MODIFY, MayContain { new, unknown } }\n"
                    + "END");
            fail();
        } catch (NameNotFoundException e) {
            // the directory refused the modification naming an unknown attribute
        }

        Schema s = schema();
        // Rollback keeps old, which came from the earlier run, and removes new and newClass, which
        // this run added.
        assertNotNull(s.attr("old"));
        assertNull(s.attr("new"));
        assertNull(s.cls("newClass"));
    }
}
