/*
 * Reads directory objects through the vnd.nds.stream and vnd.nds.xds URL schemes once
 * NDSURLConnection has installed their handlers. setUp creates a DirXML-Rule object named Included
 * in the driver set and stores a small policy in its XmlData stream. One test resolves Included
 * relative to POLICY and reads the stream bytes back. The other fetches the object through
 * getContent as a DOM document.
 */
package com.novell.nds.dirxml.engine.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.xml.dom.DOMUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;

import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Policies name other directory objects by vnd.nds.stream: and vnd.nds.xds: URLs, relative to
 * their own.
 */
public class NDSURLConnectionTest {

    /** Base URI of a policy stored in XmlData of a rule object in the driver set. */
    private static final String POLICY = "vnd.nds.stream://TREE/system/DriverSet/Policy#XmlData";

    @BeforeClass
    public static void setUp() throws Exception {
        // The Directory from Directory.get is shared, so the entry made here is what both URL
        // tests read.
        Directory d = Directory.get();
        long included = d.newEntry(EngineVerbs.driverSetID(d), "CN", "Included", "DirXML-Rule").id;
        d.putStream(included, "XmlData", "<policy><rule/></policy>".getBytes("UTF-8"));
        // This must come before any URL with these schemes is built, since java.net.URL looks up
        // the protocol handler at construction and throws MalformedURLException for an unknown
        // protocol.
        NDSURLConnection.enableURLHandlers();
    }

    @Test
    public void includeIsReadFromTheStreamAttribute() throws Exception {
        // Resolving against POLICY replaces its last path segment, Policy, with Included, so the
        // URL names the new rule object in the same driver set.
        InputStream in = new URL(new URL(POLICY), "Included").openStream();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reads a byte at a time until -1, so the whole stream is read regardless of how the
        // connection buffers it.
        for (int b; (b = in.read()) != -1;) {
            read.write(b);
        }
        in.close();

        assertEquals("<policy><rule/></policy>", read.toString("UTF-8"));
    }

    @Test
    public void objectIsReadAsAnXdsDocument() throws Exception {
        // getContent on the xds scheme yields a DOM Document.
        Document doc = (Document) new URL("vnd.nds.xds://TREE/system/DriverSet/Included#CN").openConnection()
            .getContent();

        StringWriter text = new StringWriter();
        DOMUtil.printDocumentWithFormat(text, doc);
        // The printed form must contain an instance element and the object's name, both at offsets
        // past zero.
        assertTrue(text.toString(), text.toString().indexOf("<instance") > 0);
        assertTrue(text.toString(), text.toString().indexOf("Included") > 0);
    }
}
