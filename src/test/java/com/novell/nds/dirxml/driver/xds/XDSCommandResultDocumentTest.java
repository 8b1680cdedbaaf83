/*
 * Builds a command-result document by appending source, association, instance and status elements,
 * validates it and compares its serialized XML with an exact expected string. The same XML is then
 * parsed back to query the most severe status of an event and the instance elements. A second test
 * checks that appending a status that carries a command document keeps the password text out of
 * the result but leaves it in the command itself. A last test checks status severity per event, a
 * null event id, and that empty() keeps the source element.
 */
package com.novell.nds.dirxml.driver.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.xds.util.StatusAttributes;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;

import org.junit.Test;

public class XDSCommandResultDocumentTest {

    @Test
    public void buildsAndSerializesStatusAssociationAndInstance() throws Exception {
        XDSCommandResultDocument result = new XDSCommandResultDocument();
        // Each append returns the new child, so the product text lands in source/product.
        result.appendSourceElement().appendProductElement().appendText("driver");

        XDSAddAssociationElement association = result.appendAddAssociationElement();
        association.setDestDN("\\T\\o\\jdoe");
        association.setEventID("e1");
        association.appendText("1234");

        XDSInstanceElement instance = result.appendInstanceElement();
        instance.setClassName("User");
        instance.setSrcDN("o=org");
        instance.appendAssociationElement("1234");
        instance.appendAttrElement().setAttrName("CN");

        // StatusAttributes carries the level, the type and the event id that the status element
        // shows as attributes.
        XDSUtil.appendStatus(result, StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.DRIVER_GENERAL, "e1"),
            "done");

        // Validation runs on the built document before it is serialized for the comparison.
        result.validate();
        String xml = result.toXML().getDocumentString();
        // The expected string shows that a newly built document gets dtdversion 3.0 and that
        // elements come out in the order they were appended, with the status last inside output.
        // trim drops any whitespace around the serialized text.
        assertEquals("<nds dtdversion=\"3.0\"><source><product>driver</product></source><output>"
            + "<add-association dest-dn=\"\\T\\o\\jdoe\" event-id=\"e1\">1234</add-association>"
            + "<instance class-name=\"User\" src-dn=\"o=org\"><association>1234</association>"
            + "<attr attr-name=\"CN\"/></instance>"
            + "<status event-id=\"e1\" level=\"success\" type=\"driver-general\">"
            + "<description>done</description></status></output></nds>", xml.trim());

        // read back: the most severe status of the event
        XDSCommandResultDocument read = new XDSCommandResultDocument(new XmlDocument(xml));
        assertEquals(StatusLevel.SUCCESS, read.mostSevereStatusLevel("e1"));
        // The parsed document yields exactly the one instance appended above.
        assertEquals(1, read.extractInstanceElements().size());
    }

    @Test
    public void statusDocumentHidesPasswordsButLeavesTheCommandAlone() throws Exception {
        XmlDocument command = new XmlDocument("<nds dtdversion=\"2.0\"><input>"
            + "<modify-password class-name=\"User\"><password>secret</password></modify-password></input></nds>");
        XDSCommandResultDocument result = new XDSCommandResultDocument();
        // The command is passed along with the exception, but the checks below show that the
        // password text never reaches the status output.
        XDSUtil.appendStatus(result, StatusAttributes.factory(StatusLevel.ERROR, StatusType.DRIVER_GENERAL, "e1"),
            "failed", new Exception("x"), false, command);

        // indexOf returning -1 means the word "secret" appears nowhere in the serialized result.
        assertEquals(-1, result.toXML().getDocumentString().indexOf("secret"));
        XDSModifyPasswordElement modify =
            (XDSModifyPasswordElement)new XDSCommandDocument(command).childElements().get(0);
        // Reading the command again shows that its password element is unchanged after the status
        // was built.
        assertEquals("secret", modify.extractPasswordText());
    }

    @Test
    public void mostSevereStatusIsPerEventAndEmptyKeepsSource() throws Exception {
        XDSCommandResultDocument read = new XDSCommandResultDocument(new XmlDocument(
            "<nds dtdversion=\"2.0\"><output>"
            + "<status level=\"warning\" event-id=\"a\"/><status level=\"error\" event-id=\"a\"/>"
            + "<status level=\"fatal\" event-id=\"b\"/></output></nds>"));
        // Event "a" has a warning and an error, and the error is the more severe of the two.
        assertEquals(StatusLevel.ERROR, read.mostSevereStatusLevel("a"));
        // With a null event id all statuses count, so the fatal status of event "b" wins.
        assertEquals(StatusLevel.FATAL, read.mostSevereStatusLevel(null));
        assertEquals(2, read.extractStatusElements("a").size());

        XDSCommandResultDocument result = new XDSCommandResultDocument();
        result.appendSourceElement();
        result.appendStatusElement();
        // empty() removes the appended status but leaves the source element in place, and isEmpty
        // is true all the same.
        result.empty();
        assertTrue(result.isEmpty());
        assertEquals(1, result.domNDSElement().getElementsByTagName("source").getLength());
    }
}
