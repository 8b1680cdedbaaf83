/*
 * Reads and writes XDS command documents through the typed element classes. The tests check that
 * each command and its parts come back through typed accessors, that an encoded password is
 * decoded, and that a written document reads back the same. They also check that bad input fails
 * with fixed messages. COMMANDS holds six operations in a fixed order, and the first test indexes
 * into that order.
 */
package com.novell.nds.dirxml.driver.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.List;

import org.junit.Test;

public class XDSCommandDocumentTest {

    /**
     * The operations come in this order: add, modify, delete, rename, move, query. The first test
     * reads them at positions 0 to 5, so putting a new command in the middle would shift every
     * index after it.
     */
    private static final String COMMANDS =
        "<nds dtdversion=\"2.0\"><source><product>p</product></source><input>"
        + "<add class-name=\"User\" src-dn=\"\\T\\o\\jdoe\" event-id=\"e1\">"
        + "<add-attr attr-name=\"Surname\"><value>Doe</value></add-attr>"
        + "<add-attr attr-name=\"Given Name\"><value>John</value><value>J</value></add-attr>"
        + "<password>c2VjcmV0</password></add>"
        + "<modify class-name=\"User\" src-dn=\"\\T\\o\\jdoe\" event-id=\"e2\">"
        + "<association>a1</association><modify-attr attr-name=\"Title\"><remove-all-values/>"
        + "<add-value><value>Dr</value></add-value></modify-attr></modify>"
        + "<delete class-name=\"User\" src-entry-id=\"42\"><association>a1</association></delete>"
        + "<rename class-name=\"User\" src-dn=\"\\T\\o\\jd\" remove-old-name=\"false\">"
        + "<association>a1</association><new-name>jd</new-name></rename>"
        + "<move class-name=\"User\" src-dn=\"\\T\\p\\jd\"><association>a1</association>"
        + "<parent src-dn=\"\\T\\p\"><association>p1</association></parent></move>"
        + "<query class-name=\"User\" scope=\"subtree\" dest-dn=\"o=org\">"
        + "<search-class class-name=\"User\"/><search-attr attr-name=\"CN\"><value>jdoe</value></search-attr>"
        + "<read-attr attr-name=\"Title\"/></query>"
        + "</input></nds>";

    @Test
    public void readsEveryCommandThroughItsElementClass() throws Exception {
        XDSCommandDocument doc = new XDSCommandDocument(new XmlDocument(COMMANDS));
        assertEquals(DTDVersion.V2_0, doc.getDTDVersion());
        assertEquals("p", doc.extractSourceElement().extractProductElement().extractText());

        List commands = doc.childElements();
        // The source element is not counted here: childElements gives only the operations inside
        // input.
        assertEquals(6, commands.size());

        XDSAddElement add = (XDSAddElement)commands.get(0);
        assertEquals("User", add.getClassName());
        assertEquals("\\T\\o\\jdoe", add.getSrcDN());
        assertEquals("e1", add.getEventID());
        // This password has no encoding attribute, so its text comes back unchanged, unlike the
        // base64 case in the next test.
        assertEquals("c2VjcmV0", add.extractPasswordText());
        List attrs = add.extractAddAttrElements();
        assertEquals(2, attrs.size());
        XDSAddAttrElement given = (XDSAddAttrElement)attrs.get(1);
        assertEquals("Given Name", given.getAttrName());
        assertEquals("J", ((XDSValueElement)given.extractValueElements().get(1)).extractText());

        XDSModifyElement modify = (XDSModifyElement)commands.get(1);
        assertEquals("a1", modify.extractAssociationText());
        XDSModifyAttrElement title = (XDSModifyAttrElement)modify.extractModifyAttrElements().get(0);
        assertEquals("Title", title.getAttrName());
        // Counts two children: remove-all-values and add-value.
        assertEquals(2, title.childElements().size());

        XDSDeleteElement delete = (XDSDeleteElement)commands.get(2);
        assertEquals("42", delete.getSrcEntryID());
        // The delete has a src-entry-id but no src-dn, and in that case getSrcDN answers with the
        // entry id, 42.
        assertEquals("42", delete.getSrcDN());

        XDSRenameElement rename = (XDSRenameElement)commands.get(3);
        assertEquals("jd", rename.extractNewNameText());
        // The input's remove-old-name="false" is read as the boolean false.
        assertFalse(rename.getRemoveOldName());

        XDSMoveElement move = (XDSMoveElement)commands.get(4);
        assertEquals("p1", move.extractParentElement().extractAssociationText());

        XDSQueryElement query = (XDSQueryElement)commands.get(5);
        // The query's scope attribute is "subtree", so hasSubtreeScope is true.
        assertTrue(query.hasSubtreeScope());
        assertEquals("CN", ((XDSSearchAttrElement)query.extractSearchAttrElements().get(0)).getAttrName());
        assertEquals(1, query.extractReadAttrElements().size());
    }

    @Test
    public void decodesBase64PasswordAndKeepsPendingAssociationOut() throws Exception {
        XDSCommandDocument doc = new XDSCommandDocument(new XmlDocument(
            "<nds dtdversion=\"2.0\"><input><add class-name=\"User\">"
            + "<association state=\"pending\">x</association>"
            + "<password encoding=\"base64\">c2VjcmV0</password></add></input></nds>"));
        XDSAddElement add = (XDSAddElement)doc.childElements().get(0);
        assertEquals("secret", add.extractPasswordText());
        // The association whose state is pending is not counted among the children, so only the
        // password remains and extractAssociationElement gives null.
        assertEquals(1, add.childElements().size());
        assertNull(add.extractAssociationElement());
    }

    @Test
    public void writesModifyPasswordWithOldPasswordAndReadsItBack() throws Exception {
        XDSCommandDocument doc = new XDSCommandDocument();
        XDSModifyPasswordElement modify = doc.appendModifyPasswordElement();
        modify.setClassName("User");
        modify.appendAssociationElement("a1");
        modify.appendOldPasswordElement("old");
        modify.appendPasswordElement("new");
        // The document built here is in write context. toXML followed by a new XDSCommandDocument
        // gives a separate document in read context, where the extract accessors used on back are
        // allowed.
        doc.validate();

        XDSCommandDocument read = new XDSCommandDocument(doc.toXML());
        XDSModifyPasswordElement back = (XDSModifyPasswordElement)read.childElements().get(0);
        assertEquals("old", back.extractOldPasswordText());
        assertEquals("new", back.extractPasswordText());
    }

    @Test
    public void keepsUnknownRejectsMissingPartsAndWrongContext() throws Exception {
        XDSCommandDocument unknown = new XDSCommandDocument(new XmlDocument("<nds><input><add-attr/></input></nds>"));
        // An add-attr placed directly under input is not a command there. It is kept as a
        // NonXDSElement instead of being rejected.
        assertTrue(unknown.childElements().get(0) instanceof NonXDSElement);
        try {
            new XDSCommandDocument(new XmlDocument(
                "<nds><input><add class-name=\"User\"><add-attr attr-name=\"CN\"/></add></input></nds>"));
            fail("add-attr without value");
        }
        catch (XDSParseException e) {
            // An add-attr needs at least one value child. Without one, the constructor fails with
            // exactly this message.
            assertEquals("Element <add-attr> missing required child element.", e.getMessage());
        }
        try {
            new XDSCommandDocument(new XmlDocument("<nds><input>"));
            fail("malformed document");
        }
        catch (RuntimeException e) {
            // Malformed XML surfaces as a RuntimeException with this message, not as an
            // XDSParseException.
            assertEquals("Document is either empty or malformed.", e.getMessage());
        }
        try {
            // A document made with the no-argument constructor is for writing. A read accessor
            // such as getDTDVersion throws XDSMethodInvocationContextException, naming READ as the
            // required context.
            new XDSCommandDocument().getDTDVersion();
            fail("read accessor on a new document");
        }
        catch (XDSMethodInvocationContextException e) {
            assertEquals("Method invoked out-of-context.  Required context:  READ.", e.getMessage());
        }
    }
}
