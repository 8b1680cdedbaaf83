/*
 * Command-line harness that runs one rule test file and prints the resulting document to standard
 * output, with traces written to stderr. main reads a rule-test root, builds a RuleStaticContext
 * from the direction, DN delimiters and configuration values, and creates either a
 * DirXMLScriptProcessor from a policy element or a SchemaMappingRuleProcessor from an
 * attr-name-map element. The rule's queries are answered by stub processors that return a fixed
 * instance element from the file. Its commands get a fixed status reply, and persistent log events
 * are written to the trace. The nds element of the file is the input document.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.ThreadVars;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsCommandProcessor;
import com.novell.nds.dirxml.engine.XdsQueryProcessor;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;
import com.novell.nds.dirxml.engine.gcv.GCStringValue;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.xml.dom.DocumentFactory;

import java.io.FileInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

//=============================================================================
// Class: Test
//=============================================================================

class Test implements RuleConstants
{
	public static void main(String[] args)
	{
		// Any argument count other than one prints usage, and usage ends the process with exit
		// status 0.
		if (args.length != 1)
			usage();
		try {
			// Configure task default tracer
			EngineTrace tracer = new EngineTrace(1L, "Test");
			tracer.setDisableDSTrace(true);
			tracer.setTraceFile("stderr");
			tracer.setLevel(3);
			// Registered per thread under "default-tracer" and removed in the finally block, so
			// the entry is cleared even when the test fails.
			ThreadVars.put("default-tracer", tracer);

			// Configure Trace class hook.
			Trace.registerImpl(Class.forName("com.novell.nds.dirxml.engine.TraceImpl"), 10.0);

			// Parse test spec
			String testFile = args[0];
			FileInputStream sourceStream = new FileInputStream(testFile);
			XmlDocument xmlDoc = new XmlDocument();
			xmlDoc.readDocument(sourceStream, testFile);
			Element rootElement = xmlDoc.getDocumentNS().getDocumentElement();
			// The root element must be named rule-test, or a 9127 error names the element that was
			// expected.
			if (!rootElement.getNodeName().equals("rule-test"))
				throw new VRDException(9127, RuleUtil.getNodeLocation(rootElement), "rule-test");

			// Set up fixed property bag
			boolean fromNDS = RuleUtil.getAttrBoolean(rootElement, "from-nds", true);
			// The nds-side delimiters are fixed, while the app side comes from the app-dn-format
			// attribute (default "ldap").
			char[] ndsDNDelims = "00.\\+=*'".toCharArray();
			// The one-element boolean array receives a second result from getDelims that is not
			// kept.
			char[] appDNDelims = DNConverterImpl.getDelims(RuleUtil.getAttrString(rootElement, "app-dn-format", "ldap"), new boolean[1]);

            String driverGUID = RuleUtil.getAttrString(rootElement, "driver-guid", "DUMMY");
            String driverDN = RuleUtil.getAttrString(rootElement, "driver-dn", "\\TREE\\org\\driverset\\driver");
            XdsDN xdsDriverDN = new XdsDN(driverDN, ndsDNDelims);
            // The first DN fragment of the driver DN becomes the dirxml.auto.treename value below.
            String driverTree = xdsDriverDN.getDNFragment(ndsDNDelims, 0, 1, false);

			// Source and destination delimiters swap with the direction, so the source is always
			// the side the data comes from.
			char[] sourceDelims= fromNDS ? ndsDNDelims : appDNDelims;
			char[] destDelims= fromNDS ? appDNDelims : ndsDNDelims;

            Element gcElement = 
                XdsUtil.getFirstChildElementByTagNameNS(rootElement,
                                                        null, 
                                                        "configuration-values");
            GCDefinitions gcDefs;
            // The configuration-values subtree is grafted into its own document before parsing;
            // without it the definitions start empty.
            if (gcElement != null) {
                Document xdsDoc = DocumentFactory.newDocument();
                XdsUtil.graftSubtree(xdsDoc, gcElement);
                gcDefs = GCDefinitions.construct(xdsDoc);
            }
            else {
                gcDefs = new GCDefinitions();
            }

            // Add the autosource values
            GCStringValue sv = new GCStringValue("dirxml.auto.treename");
            // The auto values are appended after any parsed definitions; TokenAddedEntitlement
            // reads dirxml.auto.driverguid from these definitions when it is constructed.
            sv.setValue(driverTree);
            gcDefs.appendValue(sv);
            sv = new GCStringValue("dirxml.auto.driverdn");
            sv.setValue(driverDN);
            gcDefs.appendValue(sv);
            sv = new GCStringValue("dirxml.auto.driverguid");
            sv.setValue(driverGUID);
            gcDefs.appendValue(sv);

            RuleStaticContext staticContext =
                new RuleStaticContext(driverDN,
                                      sourceDelims,
                                      destDelims,
                                      fromNDS,
                                      null,
                                      tracer,
                                      gcDefs,
                                      null);
            // set the log provider
            staticContext.setAltPersistentLog(new LogProvider());
			// Construct rule processors
			Element policyRoot = XdsUtil.getFirstChildElementByTagNameNS(rootElement, null, "policy");
			// A policy child is preferred; attr-name-map is used only when no policy exists, and
			// having neither reports a missing "policy".
			if (policyRoot == null) {
				policyRoot = XdsUtil.getFirstChildElementByTagNameNS(rootElement, null, "attr-name-map");
				if (policyRoot == null)
					throw new VRDException(9127, RuleUtil.getNodeLocation(rootElement), "policy");
			}
			RuleProcessor rootRule;
			String nodeName = policyRoot.getNodeName();
			// The processor type follows the element name chosen above.
			if (nodeName.equals("policy"))
				rootRule = new DirXMLScriptProcessor(policyRoot, staticContext);
			else if (nodeName.equals("attr-name-map"))
				rootRule = new SchemaMappingRuleProcessor(policyRoot, staticContext);
			else
				throw new VRDException(9127, RuleUtil.getNodeLocation(rootElement), "policy");
			// Locate source and destination instances
			Element srcSub = XdsUtil.getFirstChildElementByTagNameNS(rootElement, null, "app-instance");
			// srcSub becomes the instance child of app-instance; if either element is missing it
			// is null, and that query stub then returns an empty output.
			if (srcSub != null)
				srcSub = XdsUtil.getFirstChildElementByTagNameNS(srcSub, null, "instance");
			Element destSub = XdsUtil.getFirstChildElementByTagNameNS(rootElement, null, "nds-instance");
			if (destSub != null)
				destSub = XdsUtil.getFirstChildElementByTagNameNS(destSub, null, "instance");
            // app-instance starts as the source. When data comes from the nds side, the
            // nds-instance answers source queries and the app-instance answers destination
            // queries.
            if (fromNDS) {
                Element swap = srcSub;
                srcSub = destSub;
                destSub = swap;
            }
            // Set up dynamic property bag
            RuleDynamicContext dynamicContext =
                new RuleDynamicContext(
                    new TestQueryProcessor("srcQueryProcessor", tracer, srcSub),
                    new TestQueryProcessor("destQueryProcessor", tracer, destSub),
                    new TestCommandProcessor("srcCommandProcessor", tracer),
                    new TestCommandProcessor("destCommandProcessor", tracer),
                    null);

            // Load input document and apply rules
            Element ndsElement =
                XdsUtil.getFirstChildElementByTagNameNS(rootElement, null, "nds");
            // A test file without an nds element fails with a 9127 error before any rule runs.
            if (ndsElement == null)
                throw new VRDException(9127, RuleUtil.getNodeLocation(rootElement), "nds");
            // The nds subtree is grafted into a new document, which is the input handed to the
            // rule chain.
            Document input = DocumentFactory.newDocument();
            XdsUtil.graftSubtree(input, ndsElement);
            // rootRule may pass its output on to further processors; the final document is what
            // gets printed.
            Document output = rootRule.applyRules(input, dynamicContext);
            // Print the resulting document
            XmlDocument xmlOutput = new XmlDocument(output);
            xmlOutput.setIndent(true);
            // The indented XML is printed without a trailing newline.
            System.out.print(xmlOutput.getDocumentString());
		}
        catch (Throwable e) {
    		// Every Throwable, including errors, is printed to stderr, and main then returns
    		// normally.
    		e.printStackTrace();
        }
        finally {
            ThreadVars.remove("default-tracer");
        }
	} // main

	private static void usage()
	{
		System.err.println("Usage: java com.novell.nds.dirxml.engine.rules.Test test_file");
		System.err.println("    test_file     file containing the rule test case");
		System.exit(0);
	} // usage

    /**
     * Query stub that gives the same answer to every query: an output document holding the
     * configured instance element, or an empty output when the instance is null.
     */
    private static class TestQueryProcessor implements XdsQueryProcessor
    {
        private String label;
        EngineTrace tracer;
        Element instance;

        TestQueryProcessor(String label, EngineTrace tracer, Element instance)
        {
            this.tracer = tracer;
            this.label = label;
            this.instance = instance;
        }

        public Document query(Document query)
        {
            // Both the label and the full query go to the trace so the test output shows each
            // query the rule issued.
            tracer.trace(label);
            tracer.trace(query);

            // Set up output document
            Element rootElement = NdsDtd.createDoc("output");
            Document xdsDoc = rootElement.getOwnerDocument();
            if (instance != null)
                XdsUtil.graftSubtree(rootElement, instance);

            return xdsDoc;
        }
    }
    /**
     * Command stub that traces the label and the command, then returns a status document built
     * from fixed arguments, whatever the input was.
     */
    private static class TestCommandProcessor implements XdsCommandProcessor
    {
        private String label;
        EngineTrace tracer;

        TestCommandProcessor(String label, EngineTrace tracer)
        {
            this.tracer = tracer;
            // The label gets a trailing colon here, unlike the query stub label.
            this.label = label + ":";
        }

        public Document execute(Document input)
        {
            tracer.trace(label);
            tracer.trace(input);
            // Set up status document
            return NdsDtd.createStatusDocument(0, null, "");
        }
    }

    /**
     * Replaces the persistent log for the test: each event is written to the trace as one labelled
     * line per argument under a heading.
     */
    private static class LogProvider implements PersistentLogProvider
    {
	    public void logEvent(RuleStaticContext staticContext,
                                RuleDynamicContext dynamicContext,
                                int eventID,
                                int level,
                                String text1,
                                long targetEntryMethod,
                                String text2,
                                String text3,
                                String text4,
                                String text5,
                                long value2,
                                long value4,
                                long mimeType,
                                String timestampLevel) {
            staticContext.tracer.trace("Alternate Persistent Log Hook");
            // The indent is undone in finally so a failing trace call does not leave later trace
            // output indented.
            staticContext.tracer.pushIndent(1);
            try {
                staticContext.tracer.trace("eventID = " + eventID);
                staticContext.tracer.trace("level = " + level);
                staticContext.tracer.trace("target = " + text1);
                staticContext.tracer.trace("targetType = " + targetEntryMethod);
                staticContext.tracer.trace("subTarget = " + text2);
                staticContext.tracer.trace("text1 = " + text3);
                staticContext.tracer.trace("text2 = " + text4);
                staticContext.tracer.trace("text3 = " + text5);
                staticContext.tracer.trace("value1 = " + value2);
                staticContext.tracer.trace("value3 = " + value4);
                staticContext.tracer.trace("mimeType = " + mimeType);
                staticContext.tracer.trace("data = " + timestampLevel);
            }
            finally {
                staticContext.tracer.popIndent();
            }
        } 
    }
} // class Test
