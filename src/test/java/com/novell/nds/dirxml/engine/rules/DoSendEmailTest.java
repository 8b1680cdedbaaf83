/*
 * Runs do-send-email and do-send-email-from-template through a DirXML Script processor and checks
 * what a GreenMail SMTP server on loopback receives. A fresh server is started before each test
 * and stopped after it. The apply helper wraps the actions in one rule and applies them to an add
 * of jdoe with Surname Doe. It supplies an XdsQueryProcessor that forwards the rules' queries to
 * an XmlInputProcessor over a local directory context. For the template test, the notification and
 * template objects are first created in the stub Directory, so that apply's queries can find them.
 */
package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.TraceImpl;
import com.novell.nds.dirxml.engine.XdsQueryProcessor;
import com.novell.nds.dirxml.engine.XmlInputProcessor;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;

import javax.mail.internet.MimeMessage;

import novell.jclient.JCCEstringValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * do-send-email and do-send-email-from-template send their mail to an SMTP server on loopback.
 */
public class DoSendEmailTest {

    private static final String SLASH = "00.\\+=*'";

    private GreenMail mailServer;

    @Before
    public void startServer() {
        // dynamicPort lets the server bind a free port, so the tests read the real port from
        // getSmtp().getPort() instead of assuming 3025.
        mailServer = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mailServer.start();
    }

    @After
    public void stopServer() {
        mailServer.stop();
    }

    /** Applies the actions to an add of jdoe (Surname Doe); the source's queries go to the directory. */
    private void apply(String actions) throws Exception {
        Trace.registerImpl(TraceImpl.class, 10.0);
        EngineTrace tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setTraceFile("stderr");
        RuleStaticContext sc = new RuleStaticContext("\\TREE\\org\\driverset\\driver", SLASH.toCharArray(),
            DNConverterImpl.getDelims("ldap", new boolean[1]), true, null, tracer, new GCDefinitions(), null);
        RuleProcessor processor = new DirXMLScriptProcessor(new XmlDocument("<policy><rule><conditions/><actions>"
            + actions + "</actions></rule></policy>").getDocumentNS().getDocumentElement(), sc);
        // input is final so the anonymous query processor can capture it. Every query the rules
        // issue is answered by input.process.
        final XmlInputProcessor input = new XmlInputProcessor(MiscDS.createLocalContext(), null, tracer);
        XdsQueryProcessor directory = new XdsQueryProcessor() {
            public Document query(Document query) {
                return input.process(query);
            }
        };

        processor.applyRules(new XmlDocument("<nds dtdversion='2.0'><input>"
            + "<add class-name='User' src-dn='\\TREE\\org\\jdoe'><add-attr attr-name='Surname'><value>Doe</value>"
            + "</add-attr></add></input></nds>").getDocumentNS(),
            new RuleDynamicContext(directory, null, null, null, null));
    }

    @Test
    public void policyMailIsReceived() throws Exception {
        // The subject is built from the text "Welcome " followed by the operation's Surname value,
        // which gives "Welcome Doe".
        apply("<do-send-email server='127.0.0.1:" + mailServer.getSmtp().getPort() + "' type='text'>"
            + "<arg-string name='to'><token-text>jdoe@example.com</token-text></arg-string>"
            + "<arg-string name='from'><token-text>idm@example.com</token-text></arg-string>"
            + "<arg-string name='subject'><token-text>Welcome </token-text><token-op-attr name='Surname'/></arg-string>"
            + "<arg-string name='message'><token-text>Your account is ready.</token-text></arg-string>"
            + "</do-send-email>");

        // Delivery happens on the server's own threads, so the test waits up to 10000 ms for one
        // message before reading it.
        assertTrue(mailServer.waitForIncomingEmail(10000, 1));
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertEquals("Welcome Doe", mail.getSubject());
        assertEquals("jdoe@example.com", mail.getAllRecipients()[0].toString());
        // With type='text' the content is read as a single String, and the test checks only that
        // the message text appears within it.
        assertTrue(((String) mail.getContent()).indexOf("Your account is ready.") >= 0);
    }

    /** Server and sender from the notification object, subject and text from the template, tags replaced. */
    @Test
    public void templateMailIsReceived() throws Exception {
        // Two attributes are defined for the notification object (host and sender) and two for the
        // template (subject and data). Then MailNotes is created under \TREE\system, and Welcome
        // is created under MailNotes.
        Directory d = Directory.get();
        d.defineAttribute("notfSMTPEmailHost", 3, 1, 0, 0, null);
        d.defineAttribute("notfSMTPEmailFrom", 3, 1, 0, 0, null);
        d.defineAttribute("notfMergeTemplateSubject", 2, 1, 0, 0, null);
        d.defineAttribute("notfMergeTemplateData", 2, 1, 0, 0, null);
        long notes = d.newEntry(d.lookup("\\TREE\\system", SLASH, null), "OU", "MailNotes", "Organizational Unit").id;
        long welcome = d.newEntry(notes, "OU", "Welcome", "Organizational Unit").id;
        // The server address and sender are stored on the notification object, so they come from
        // the directory rather than from the action.
        d.modify(notes, new JCValue[] {
            new JCCIstringValue("notfSMTPEmailHost", 5, 0, new JCTimestamp(), "127.0.0.1:" + mailServer.getSmtp().getPort()),
            new JCCIstringValue("notfSMTPEmailFrom", 5, 0, new JCTimestamp(), "idm@example.com") }, SLASH, null);
        // The template text uses $name$ tags. $Surname$ has a matching argument in the action and
        // $unknown$ does not.
        d.modify(welcome, new JCValue[] {
            new JCCEstringValue("notfMergeTemplateSubject", 5, 0, new JCTimestamp(), "Welcome $Surname$"),
            new JCCEstringValue("notfMergeTemplateData", 5, 0, new JCTimestamp(), "Dear $Surname$, $unknown$ ready.") },
            SLASH, null);

        // The named arg-string Surname supplies the replacement for $Surname$, and "to" gives the
        // recipient. No server or sender is passed, so both come from the notification object.
        apply("<do-send-email-from-template notification-dn='\\TREE\\system\\MailNotes' "
            + "template-dn='\\TREE\\system\\MailNotes\\Welcome'>"
            + "<arg-string name='to'><token-text>jdoe@example.com</token-text></arg-string>"
            + "<arg-string name='Surname'><token-op-attr name='Surname'/></arg-string>"
            + "</do-send-email-from-template>");

        assertTrue(mailServer.waitForIncomingEmail(10000, 1));
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertEquals("Welcome Doe", mail.getSubject());
        assertEquals("idm@example.com", mail.getFrom()[0].toString());
        // The $unknown$ tag has no argument, so it stays as written. trim lets the comparison
        // ignore surrounding whitespace in the body.
        assertEquals("Dear Doe, $unknown$ ready.", ((String) mail.getContent()).trim());
    }
}
