/*
 * Tests how parameter definitions kept in a map keyed by tag name are filled from the driver
 * options of an init document. Each test builds its parameters and constraints, runs the
 * document's parameters(map) over them, and then reads the typed values or default values back
 * from the same Parameter objects. When extraction fails, the test checks the
 * XDSParameterException message and any errors chained after it through getNext. It covers
 * required and single-value constraints, range constraints, constraints shared by several
 * parameters, and repeated structured parameters.
 */
package com.novell.nds.dirxml.driver.xds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ParameterTest {

    /**
     * Wraps the given option elements in a minimal nds/input/init-params/driver-options document,
     * so each test supplies only the children of driver-options.
     */
    private static XDSInitDocument init(String driverOptions) throws XDSParseException {
        return new XDSInitDocument(new XmlDocument("<nds dtdversion=\"2.0\"><input>"
            + "<init-params src-dn=\"\\T\\o\\drv\"><driver-options>" + driverOptions
            + "</driver-options></init-params></input></nds>"));
    }

    /** The parameters of the VRTest driver shim. */
    private static Map driverParams() {
        // A raw HashMap keyed by tag name, which is the form parameters(map) takes and fills in
        // place.
        Map params = new HashMap();
        // Port has no default, so the required constraint decides what happens when the element is
        // absent; its legal range is 1 to 65535.
        Parameter port = new Parameter("port", null, DataType.INT);
        port.add(RequiredConstraint.REQUIRED);
        port.add(new RangeConstraint(1L, 65535L));
        params.put(port.tagName(), port);
        params.put("host", new Parameter("host", "localhost", DataType.STRING));
        // Run-count defaults to "0" and carries the positive constraint; the first test shows that
        // the default is not checked against it.
        Parameter runCount = new Parameter("run-count", "0", DataType.LONG);
        runCount.add(RangeConstraint.POSITIVE);
        params.put(runCount.tagName(), runCount);
        // Loopback defaults to "no"; the first test passes "Yes" and gets Boolean.TRUE back.
        params.put("loopback", new Parameter("loopback", "no", DataType.BOOLEAN));
        return params;
    }

    private static Parameter get(Map params, String tag) {
        return (Parameter)params.get(tag);
    }

    @Test
    public void extractsTypedValuesDefaultsAndErrors() throws Exception {
        Map params = driverParams();
        // The same map is read back below, because extraction sets values on the Parameter objects
        // it holds and returns nothing the test uses.
        init("<port display-name=\"Port\">8090</port><loopback>Yes</loopback>").parameters(params);
        assertEquals(Integer.valueOf(8090), get(params, "port").toInteger());
        assertEquals("Port", get(params, "port").getDisplayName());
        // Host is absent from the options, so toString gives its default.
        assertEquals("localhost", params.get("host").toString());
        // the default 0 is not checked against n > 0
        assertEquals(Long.valueOf(0), get(params, "run-count").toLong());
        // assertSame checks the canonical Boolean.TRUE instance, not just an equal value.
        assertSame(Boolean.TRUE, get(params, "loopback").toBoolean());

        try {
            // Each failing case gets a fresh map from driverParams so values set by an earlier
            // extraction cannot affect it.
            init("<host>h</host>").parameters(driverParams());
            fail("port is required");
        }
        catch (XDSParameterException e) {
            assertEquals("Missing required parameter element <port>.", e.getMessage());
            assertEquals("port", e.getParameter().tagName());
        }

        try {
            // 70000 is above the range's upper bound of 65535, so the message lists the bounds.
            init("<port>70000</port>").parameters(driverParams());
            fail("port out of range");
        }
        catch (XDSParameterException e) {
            assertEquals("Out-of-range value '70000' for parameter 'port'.  Legal values: [1...65535].",
                e.getMessage());
        }

        try {
            // Neither value parses as a number, so both parameters fail, and the two errors come
            // back as one exception with a second exception chained after it.
            init("<port>eighty</port><run-count>x</run-count>").parameters(driverParams());
            fail("not numbers");
        }
        catch (XDSParameterException e) {
            // Joining both messages lets the checks pass whichever parameter the exception chain
            // reports first.
            String both = e.getMessage() + " | " + e.getNext().getMessage();
            assertTrue(both, both.indexOf("Out-of-range value 'eighty' for parameter 'port'.  Legal values: [int (data type)].") >= 0);
            assertTrue(both, both.indexOf("Out-of-range value 'x' for parameter 'run-count'.") >= 0);
        }
    }

    @Test
    public void requiredEmptyValueAndSingleValue() throws Exception {
        Map params = driverParams();
        try {
            // An element that is present but empty gets its own message, different from the one
            // for a missing element.
            init("<port/>").parameters(params);
            fail("empty port");
        }
        catch (XDSParameterException e) {
            assertEquals("No value passed for parameter 'port'.", e.getMessage());
        }

        Parameter host = new Parameter("host", null, DataType.STRING);
        host.add(new SingleValueConstraint());
        params = new HashMap();
        params.put("host", host);
        try {
            // repeated tags are refused by the init document, but taken by an options element
            init("<host>a</host><host>b</host>").extractInitParamsElement().extractDriverOptionsElement().parameters(params);
            fail("two hosts");
        }
        catch (XDSParameterException e) {
            assertEquals("Out-of-range value 'b' for parameter 'host'.  Legal values: [value? (once or not at all)].",
                e.getMessage());
        }
        // a second extraction counts afresh
        init("<host>a</host>").parameters(params);
        assertEquals("a", host.toString());
    }

    @Test
    public void constraintMustFitTheParameter() {
        Parameter flag = new Parameter("flag", "no", DataType.BOOLEAN);
        try {
            flag.add(new RangeConstraint(1L, 2L));
            fail("long range on a boolean");
        }
        catch (IllegalArgumentException e) {
            assertEquals("Data type mismatch.  Constraints of type 'long' cannot be applied to parameters of type 'boolean'..",
                e.getMessage());
        }
        // The same long range added to an INT parameter throws nothing, so long constraints fit
        // int parameters.
        new Parameter("port", null, DataType.INT).add(new RangeConstraint(1L, 2L));
    }

    @Test
    public void multiRequiredNeedsOneOfSeveral() throws Exception {
        MultiRequiredConstraint oneOf = new MultiRequiredConstraint();
        Map params = new HashMap();
        Parameter user = new Parameter("user", null, DataType.STRING);
        Parameter key = new Parameter("key", null, DataType.STRING);
        user.add(oneOf);
        key.add(oneOf);
        params.put("user", user);
        params.put("key", key);
        try {
            init("<other>x</other>").parameters(params);
            fail("neither given");
        }
        catch (XDSParameterException e) {
            // One exception covers the shared constraint, and nothing is chained after it, even
            // though two parameters carry that constraint.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Parameter '"));
            assertNull(e.getNext());
        }
    }

    @Test
    public void structuredInstancesAreChained() throws Exception {
        Map params = new HashMap();
        Parameter server = new Parameter("server", null, DataType.STRUCT);
        params.put("server", server);
        init("<server instance-id=\"1\"><name>a</name></server><server><name>b</name></server>")
            .extractInitParamsElement().extractDriverOptionsElement().parameters(params);
        assertTrue(server.isSet());
        // The first instance takes its id from the instance-id attribute.
        assertEquals(1, server.getInstanceID());
        assertEquals("a", ((Parameter)server.getParameters().iterator().next()).toString());
        // The second server element has no instance-id and reads back as -1.
        assertEquals(-1, server.getNext().getInstanceID());
        // Two elements give exactly two chained instances.
        assertFalse(server.getNext().getNext() != null);
    }
}
