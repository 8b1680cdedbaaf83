package com.novell.nds.dirxml.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.engine.url.NDSURLConnection;

import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.stub.Directory;
import novell.jclient.stub.EngineVerbs;
import novell.jclient.stub.HostNatives;

import org.junit.Test;
import org.w3c.dom.Element;

public class ConfigAbstractionTest {

    @Test
    public void namedPasswordAndPasswordRefAreResolved() throws Exception {
        NDSURLConnection.enableURLHandlers();
        Directory d = Directory.get();
        long driver = d.newEntry(EngineVerbs.driverSetID(d), "CN", "PasswordDriver", "DirXML-Driver").id;
        d.newEntry(driver, "CN", "Subscriber", "DirXML-Subscriber");
        d.modify(driver, new JCValue[] {
            new JCOctetstringValue("GUID", 5, 0, new JCTimestamp(), new byte[16]),
            new JCOctetlistValue("DirXML-NamedPasswords", 5, 0, new JCTimestamp(), new byte[][] {
                "smtp".getBytes("UTF-8"), HostNatives.encryptNamedPassword("s3cret") }) },
            "00.\\+=*'", null);
        d.putStream(driver, "DirXML-ShimConfigInfo", ("<driver-config><driver-options><configuration-values>"
            + "<definitions><definition name='pwd' display-name='Password' type='password-ref'>"
            + "<value>smtp</value></definition></definitions></configuration-values></driver-options>"
            + "</driver-config>").getBytes("UTF-8"));

        ConfigAbstraction config = new ConfigAbstraction(driver);

        assertEquals("s3cret", config.getNamedPassword("smtp"));
        Element options = XdsUtil.getFirstElementByTagNameNS(config.getInitParams("driver-options", null), null,
            "driver-options");
        assertEquals("s3cret", XdsUtil.getNodeText(XdsUtil.getFirstChildElementByTagNameNS(options, null, "pwd")));
        try {
            config.getNamedPassword("ldap");
            fail("resolved");
        } catch (VRDException e) {
            assertEquals(9153, e.getErrorCode());
        }
    }
}
