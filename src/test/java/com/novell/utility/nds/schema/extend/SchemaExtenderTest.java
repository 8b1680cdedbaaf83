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
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs scripts against a temporary copy of the host stand-in's directory file, through the JNDI
 * provider stand-in, and reads the schema back from the file.
 */
public class SchemaExtenderTest {

    static final String SCRIPT = "-- sample\n"
            + "MySchema { 2 16 840 1 113719 } DEFINITIONS ::=\n"
            + "BEGIN\n"
            + "  \"my-Attr1\" ATTRIBUTE ::= { Operation ADD, Flags { DS_SINGLE_VALUED_ATTR, DS_SYNC_IMMEDIATE },\n"
            + "      SyntaxID SYN_CI_STRING, LowerBound 1, UpperBound 64, ASN1ObjID { 2 16 840 1 113719 1 1 4 1 500 } }\n"
            + "  myClass OBJECT-CLASS ::= { Operation ADD, Flags { DS_EFFECTIVE_CLASS, DS_CONTAINER_CLASS },\n"
            + "      SubClassOf { myBase }, ContainedBy { Organization, 'Organizational Unit', myClass },\n"
            + "      NamedBy { CN }, MustContain { CN }, MayContain { Description, 'my-Attr1' } }\n"
            + "  myBase OBJECT-CLASS ::= { Operation ADD, SubClassOf { Top } }\n"
            + "  User OBJECT-CLASS ::= { Operation MODIFY, MayContain { my-Attr1 } }\n"
            + "END\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file;
    String oldFile;

    @Before
    public void writeDirectoryFile() throws Exception {
        file = new File(tmp.getRoot(), "directory.xml");
        Files.copy(new File(System.getProperty("basedir", "."), "stubs/directory.xml").toPath(), file.toPath());
        oldFile = System.setProperty("nds.stub.file", file.getPath());
    }

    @After
    public void restoreProperty() {
        if (oldFile == null) {
            System.clearProperty("nds.stub.file");
        } else {
            System.setProperty("nds.stub.file", oldFile);
        }
    }

    private void run(String script) throws Exception {
        new SchemaExtender(new ByteArrayInputStream(script.getBytes("UTF-8"))).extendSchema("TREE", false);
    }

    private Schema schema() throws Exception {
        Directory d = new Directory();
        DirectoryFile.load(d, file);
        return d.schema;
    }

    @Test
    public void scriptAddsDefinitionsAndModifiesAClass() throws Exception {
        run(SCRIPT);

        Schema s = schema();
        Schema.AttrDef attr = s.attr("my-Attr1");
        assertEquals(3, attr.syntax);
        assertEquals(1 | 64, attr.flags);
        Schema.ClassDef cls = s.cls("myClass");
        assertEquals(3, cls.flags);
        assertEquals("[myBase]", cls.supers.toString());
        assertEquals("[CN]", cls.naming.toString());
        assertEquals("[CN]", cls.must.toString());
        assertEquals("[Description, my-Attr1]", cls.may.toString());
        assertEquals("[Top]", s.cls("myBase").supers.toString());
        assertTrue(Schema.containsIgnoreCase(s.cls("User").may, "my-Attr1"));
    }

    @Test
    public void reverseRemovesWhatTheScriptAdds() throws Exception {
        run(SCRIPT);
        File script = tmp.newFile("sample.sch");
        Files.write(script.toPath(), SCRIPT.getBytes("UTF-8"));

        SchemaExtender.main(new String[] {"TREE", "-reverse", script.getPath()});

        Schema s = schema();
        assertNull(s.attr("my-Attr1"));
        assertNull(s.cls("myClass"));
        assertNull(s.cls("myBase"));
        // a modification is not undone
        assertTrue(Schema.containsIgnoreCase(s.cls("User").may, "my-Attr1"));
    }

    @Test
    public void scriptErrorGivesItsLineAndChangesNothing() throws Exception {
        byte[] before = Files.readAllBytes(file.toPath());
        try {
            run(SCRIPT.replace("Operation ADD, SubClassOf { Top }", "Operation ADD SubClassOf { Top }"));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("line 9: "));
        }
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void rollbackRemovesOnlyWhatTheRunAdded() throws Exception {
        run("S DEFINITIONS ::= BEGIN old ATTRIBUTE ::= { Operation ADD, SyntaxID SYN_INTEGER } END");

        try {
            run("S DEFINITIONS ::= BEGIN\n"
                    + " old ATTRIBUTE ::= { Operation ADD, SyntaxID SYN_INTEGER }\n"
                    + " new ATTRIBUTE ::= { Operation ADD, SyntaxID SYN_INTEGER }\n"
                    + " newClass OBJECT-CLASS ::= { Operation ADD, SubClassOf { Top } }\n"
                    + " missing OBJECT-CLASS ::= { Operation MODIFY, MayContain { new } }\n"
                    + "END");
            fail();
        } catch (NameNotFoundException e) {
            // the run failed at the modification
        }

        Schema s = schema();
        assertNotNull(s.attr("old"));
        assertNull(s.attr("new"));
        assertNull(s.cls("newClass"));
    }
}
