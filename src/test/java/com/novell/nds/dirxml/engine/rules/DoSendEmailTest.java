package com.novell.nds.dirxml.engine.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.TraceImpl;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * do-send-email sends its mail to an SMTP server on loopback.
 */
public class DoSendEmailTest {

    private GreenMail mailServer;

    @Before
    public void startServer() {
        mailServer = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mailServer.start();
    }

    @After
    public void stopServer() {
        mailServer.stop();
    }

    @Test
    public void policyMailIsReceived() throws Exception {
        Trace.registerImpl(TraceImpl.class, 10.0);
        EngineTrace tracer = new EngineTrace(1L, "Test");
        tracer.setDisableDSTrace(true);
        tracer.setTraceFile("stderr");
        String policy =
            "<policy><rule><conditions/><actions>"
            + "<do-send-email server='127.0.0.1:" + mailServer.getSmtp().getPort() + "' type='text'>"
            + "<arg-string name='to'><token-text>jdoe@example.com</token-text></arg-string>"
            + "<arg-string name='from'><token-text>idm@example.com</token-text></arg-string>"
            + "<arg-string name='subject'><token-text>Welcome </token-text><token-op-attr name='Surname'/></arg-string>"
            + "<arg-string name='message'><token-text>Your account is ready.</token-text></arg-string>"
            + "</do-send-email></actions></rule></policy>";
        RuleStaticContext sc = new RuleStaticContext("\\TREE\\org\\driverset\\driver", "00.\\+=*'".toCharArray(),
            DNConverterImpl.getDelims("ldap", new boolean[1]), true, null, tracer, new GCDefinitions(), null);
        RuleProcessor processor =
            new DirXMLScriptProcessor(new XmlDocument(policy).getDocumentNS().getDocumentElement(), sc);

        processor.applyRules(new XmlDocument("<nds dtdversion='2.0'><input>"
            + "<add class-name='User' src-dn='\\TREE\\org\\jdoe'><add-attr attr-name='Surname'><value>Doe</value>"
            + "</add-attr></add></input></nds>").getDocumentNS(),
            new RuleDynamicContext(null, null, null, null, null));

        assertTrue(mailServer.waitForIncomingEmail(10000, 1));
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertEquals("Welcome Doe", mail.getSubject());
        assertEquals("jdoe@example.com", mail.getAllRecipients()[0].toString());
        assertTrue(((String) mail.getContent()).indexOf("Your account is ready.") >= 0);
    }
}
