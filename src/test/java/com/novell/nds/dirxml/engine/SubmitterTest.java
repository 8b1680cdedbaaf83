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

import org.junit.Test;

public class SubmitterTest {

    @Test
    public void documentIsAppliedToTheDirectory() throws Exception {
        Directory d = Directory.get();
        long admin = d.newEntry(d.entry(EngineVerbs.driverSetID(d)).parent, "CN", "submitter", "User").id;
        d.setPassword(admin, "secret");
        File input = File.createTempFile("submit", ".xml");
        input.deleteOnExit();
        FileOutputStream out = new FileOutputStream(input);
        out.write(("<nds dtdversion='2.0'><input>"
            + "<add class-name='User' dest-dn='\\TREE\\system\\jdoe'>"
            + "<add-attr attr-name='Surname'><value>Doe</value></add-attr></add>"
            + "</input></nds>").getBytes("UTF-8"));
        out.close();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Submitter.main(new String[] { "localhost", "524", "\\TREE\\system\\submitter", "secret",
                input.getPath() });
        } finally {
            System.setOut(stdout);
        }

        String result = printed.toString("UTF-8");
        assertTrue(result, result.indexOf("level=\"success\"") > 0);
        long jdoe = DDSServ.getLocalEntryID("\\TREE\\system\\jdoe");
        JCValue[] surname = d.read(jdoe, new String[] { "Surname" }, "00.\\+=*'");
        assertEquals("Doe", ((JCCIstringValue) surname[0]).getString());
    }
}
