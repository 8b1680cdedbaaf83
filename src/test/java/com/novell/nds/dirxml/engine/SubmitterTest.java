package com.novell.nds.dirxml.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dhutil.DDSServ;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import novell.jclient.JCCIstringValue;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;

import org.junit.BeforeClass;
import org.junit.Test;

public class SubmitterTest {

    /** The user Submitter logs in as. */
    @BeforeClass
    public static void addUser() throws Exception {
        Directory d = Directory.get();
        // The driver set's parent is the O=system container, so the new user's DN is
        // \TREE\system\submitter, the DN submit passes.
        long admin = d.newEntry(d.entry(EngineVerbs.driverSetID(d)).parent, "CN", "submitter", "User").id;
        d.setPassword(admin, "secret");
    }

    @Test
    public void documentIsAppliedToTheDirectory() throws Exception {
        String result = submit("<add class-name='User' dest-dn='\\TREE\\system\\jdoe'>"
            + "<add-attr attr-name='Surname'><value>Doe</value></add-attr></add>");

        // The printed result must contain a success status somewhere after its first character.
        assertTrue(result, result.indexOf("level=\"success\"") > 0);
        Directory d = Directory.get();
        // The new entry is looked up by its DN, and its Surname is read in the same slash notation
        // the other tests use.
        long jdoe = DDSServ.getLocalEntryID("\\TREE\\system\\jdoe");
        JCValue[] surname = d.read(jdoe, new String[] { "Surname" }, "00.\\+=*'");
        assertEquals("Doe", ((JCCIstringValue) surname[0]).getString());
    }

    @Test
    public void passwordIsSetOnAnEntryWithoutOneAndChecked() throws Exception {
        String result = submit("<add class-name='User' dest-dn='\\TREE\\system\\pwuser'>"
            + "<add-attr attr-name='Surname'><value>Pw</value></add-attr></add>"
            + "<modify-password dest-dn='\\TREE\\system\\pwuser'><password>pw1</password></modify-password>"
            + "<check-object-password dest-dn='\\TREE\\system\\pwuser'><password>pw1</password></check-object-password>"
            + "<check-object-password dest-dn='\\TREE\\system\\pwuser'><password>pw2</password></check-object-password>");

        // (?s) lets .* match across lines. The pattern requires three success statuses in a row
        // (add, modify-password, and the check with pw1), then an error status for pw2 whose text
        // begins with Code(-9046).
        assertTrue(result, result.matches("(?s).*(<status level=\"success\"/>\\s*){3}<status level=\"error\">Code\\(-9046\\).*"));
    }

    @Test
    public void memberFollowsTheRenameAndMoveOfItsEntryAndGoesWithItsDelete() throws Exception {
        // Sets up two containers, a user in Sales, and a group whose Member value names that user.
        submit("<add class-name='Organizational Unit' dest-dn='\\TREE\\system\\Sales'/>"
            + "<add class-name='Organizational Unit' dest-dn='\\TREE\\system\\Eng'/>"
            + "<add class-name='User' dest-dn='\\TREE\\system\\Sales\\jdoe'>"
            + "<add-attr attr-name='Surname'><value>Doe</value></add-attr></add>"
            + "<add class-name='Group' dest-dn='\\TREE\\system\\Sales\\team'>"
            + "<add-attr attr-name='Member'><value>\\TREE\\system\\Sales\\jdoe</value></add-attr></add>");
        String query = "<query scope='entry' dest-dn='\\TREE\\system\\Sales\\team'><read-attr attr-name='Member'/></query>";
        // The rename and the move run in one document, ahead of the query. The group's Member must
        // then hold the user's new DN in typed form, under Eng with name js.
        String result = submit("<rename dest-dn='\\TREE\\system\\Sales\\jdoe'><new-name>js</new-name></rename>"
            + "<move dest-dn='\\TREE\\system\\Sales\\js'><parent dest-dn='\\TREE\\system\\Eng'/></move>" + query);

        assertTrue(result, result.indexOf("type=\"dn\">\\T=TREE\\O=system\\OU=Eng\\CN=js</value>") > 0);
        result = submit("<delete dest-dn='\\TREE\\system\\Eng\\js'/>" + query);
        // After the delete, the query still returns the group instance, but it must no longer show
        // a Member attribute.
        assertTrue(result, result.indexOf("<instance") > 0 && result.indexOf("Member") < 0);
    }

    /** Applies the operations with Submitter; returns what it printed. */
    private static String submit(String operations) throws Exception {
        File input = File.createTempFile("submit", ".xml");
        input.deleteOnExit();
        FileOutputStream out = new FileOutputStream(input);
        // The operations are wrapped in the nds dtdversion 2.0 input element that Submitter reads.
        out.write(("<nds dtdversion='2.0'><input>" + operations + "</input></nds>").getBytes("UTF-8"));
        out.close();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // An autoflushing UTF-8 stream catches everything main prints. The finally block restores
        // the real stdout, even when main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // The arguments are the server, port 524, the login DN, its password and the input
            // file.
            Submitter.main(new String[] { "localhost", "524", "\\TREE\\system\\submitter", "secret",
                input.getPath() });
        } finally {
            System.setOut(stdout);
        }
        return printed.toString("UTF-8");
    }
}
