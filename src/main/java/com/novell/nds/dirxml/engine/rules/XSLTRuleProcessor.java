package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.ConfigAbstraction;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.ThreadGroupVars;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.VRDExceptionListener;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.DocumentImpl;
import com.novell.xml.dom.NodeImpl;
import com.novell.xsl.ErrorHandler;
import com.novell.xsl.MessageHandler;
import com.novell.xsl.Stylesheet;
import com.novell.xsl.XSLException;
import com.novell.xsl.result.DOMResultHandler;

import java.io.IOException;
import java.io.StringWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSLTRuleProcessor
    implements RuleProcessor, RuleConstants, ErrorHandler,
	       MessageHandler, VRDExceptionListener
{

    private RuleStaticContext staticContext;
    private Stylesheet styleSheet;

    // Next rule in the chain.
    private RuleProcessor nextRule;

    /**
     * One DN converter is shared by all processors and passed to every stylesheet run as the
     * dnConverter parameter.
     */
    private static DNConverterImpl dnConverter;

    static {
	dnConverter = new DNConverterImpl();
    }


    public XSLTRuleProcessor (Element rule, RuleStaticContext sc)
	throws VRDException {

	staticContext = sc;

	try {
	    // get registry object from ThreadGroupVars
	    ConfigAbstraction registry =
		(ConfigAbstraction) ThreadGroupVars.get("registry");

	    // create stylesheet
	    styleSheet = new Stylesheet(sc.loader);

	    // use error and message handlers.
	    styleSheet.setMessageHandler(this);
	    styleSheet.setErrorHandler(this);
	    if (registry != null) {
		// hook the stylesheet into the registry and apply its broken mode setting
		styleSheet.setXmlHook(registry);
		boolean brokenMode = registry.getECVs().getXSLTBrokenMode();
		styleSheet.setBrokenMode(brokenMode);
	    }

	    Document doc = rule.getOwnerDocument();
	    // A rule that is not the document element is copied into a new document, carrying its base
	    // URI across so relative references still resolve.
	    if (doc != rule.getParentNode()) {
		// rule is not the document element: copy it into a document
		// of its own, since the stylesheet is loaded from a document
		DocumentImpl newDoc = (DocumentImpl)(DocumentFactory.newDocument());
		Node imported = newDoc.importNode(rule, true);
		newDoc.appendChild(imported);
		DOMUtil.addNamespaceDecls(newDoc);
		if (rule instanceof NodeImpl) {
		    newDoc.setBaseURI(((NodeImpl) rule).getBaseURI());
		}
		doc = newDoc;
	    }
	    if (doc instanceof NodeImpl) {
		String baseUri = ((NodeImpl) doc).getBaseURI();
		if (baseUri != null) {
		    styleSheet.setBaseURI(baseUri);
		}
	    }

	    // load in rule and thus also check
	    styleSheet.load(doc);
	} catch (Exception e) {
	    throw new VRDException(e);
	}
	// Errors reported through error() while loading are counted; any of them makes construction
	// fail even when load itself did not throw.
	if (errorCount > 0)
	    throw new VRDException(9014, "");
    }


    public Document applyRules (
	Document input, RuleDynamicContext d) throws VRDException {

	Document result = DocumentFactory.newDocument();
	DOMResultHandler drh = new DOMResultHandler(result);

	staticContext.tracer.trace("rct_appsty", RuleConstants.messageSource);

	// While the stylesheet runs, this processor collects exceptions raised by queries; the first
	// one is kept and rethrown once processing has finished.
	d.exceptionListener = this;
	VRDException vrde = null;
	staticContext.tracer.pushIndent(1);
	try {
	    styleSheet.setResultHandler(drh);

	    // Set various beans as parameters so that they may be accessed
	    // through the variable declarations in xsl. A processor the context lacks (as in the
	    // channels' nullDynamicContext) is left unset, since a null parameter cannot be set.

	    styleSheet.setParameter("fromNds",
		new Boolean(staticContext.fromNDS));
	    if (d.srcQueryProcessor != null)
		styleSheet.setParameter("srcQueryProcessor", d.srcQueryProcessor);
	    if (d.destQueryProcessor != null)
		styleSheet.setParameter("destQueryProcessor", d.destQueryProcessor);
	    if (d.srcCommandProcessor != null)
		styleSheet.setParameter("srcCommandProcessor", d.srcCommandProcessor);
	    if (d.destCommandProcessor != null)
		styleSheet.setParameter("destCommandProcessor", d.destCommandProcessor);
	    styleSheet.setParameter("dnConverter", dnConverter);

	    styleSheet.setMessageHandler (this);
	    styleSheet.setErrorHandler (this);
	    styleSheet.process (input, null);

	    // A pending query exception takes precedence over counted XSLT errors and over
	    // XSLException.
	    if (errorCount > 0 && queryException == null) {
		throw new VRDException (9037);
	    }
	}
	catch (XSLException x) {
	    if (queryException == null) {
		throw new VRDException (x);
	    }
	} finally {
	    // The pending exception is read before resetCounts clears it, so it can still be rethrown
	    // after cleanup.
	    vrde = queryException;
	    resetCounts ();
	    // Parameters and counts are cleared on every exit path, so the next run starts from a
	    // clean state.
	    styleSheet.clearParameters ();
	    staticContext.tracer.popIndent();
	    d.exceptionListener = null;
	}

	if (vrde != null) {
	    throw (vrde);
	}

	if (staticContext.tracer.getLevel() >= 3) {
	    staticContext.tracer.trace("rct_rulret", RuleConstants.messageSource);
	    staticContext.tracer.trace(result);
	}

	// The output of this rule becomes the input to the next rule in the chain.
	if (nextRule != null ) {
	    result = nextRule.applyRules (result, d);
	}

	return (result);
    }

    /**
     * Set the next rule in the rule chain.
     */
    public void setNextRule (RuleProcessor nextRule) {
	this.nextRule = nextRule;
    }

    //
    // XSLT Error handler methods.
    //

    public void error (String errorMsg)
    // log the error, or abort once a query exception is pending
	throws XSLException
    {
	// After a query exception, any further XSLT error aborts processing at once, without being
	// counted or logged.
	if (queryException == null) {
	    errorCount++;

	    // log
	    StatusLog.log(new VRDException(9061, errorMsg));
	}
	else {
	    throw new XSLException("");
	}
    }

    public int getErrorCount() {
	return errorCount;
    }

    public int getWarningCount() {
	return warningCount;
    }

    public void resetCounts() {
	warningCount = 0;
	errorCount = 0;
	queryException = null;
    }

    public void warning(String warningMsg)
    // Warning method does not throw anything
    {
	warningCount++;
	// log
	StatusLog.logWarning(8004, warningMsg);
    }

    /**
     * Handle messages generated using xsl:message
     */
    public void message (Node messageContent) {

	try {
	    StringWriter sw = new StringWriter ();
	    sw.write ("%13Cxsl:message");

	    short nodeType = messageContent.getNodeType ();

	    // If document node or doc fragment holds just a single text node,
	    // print its text instead of the node.
	    if (nodeType == Node.DOCUMENT_NODE ||
		nodeType == Node.DOCUMENT_FRAGMENT_NODE) {

		// If document node or doc fragment has a single text node.
		Node test = messageContent.getFirstChild ();
		// A message holding exactly one text node prints as inline text; anything else is printed
		// as a fragment.
		if (test == null ||
		    test.getNextSibling () != null ||
		    test.getNodeType () != Node.TEXT_NODE) {
		    sw.write ("\n");
		    DOMUtil.printFragment (sw, messageContent);
		}
		else {
		    // We have text node
		    sw.write (" -> ");
		    sw.write (test.getNodeValue ());
		}
	    }
	    else {
		sw.write("\n");
		DOMUtil.printFragment (sw, messageContent);
	    }
	    staticContext.tracer.trace(0, sw.toString());

	    // Log any status elements of a document or doc fragment message

	    if (nodeType != Node.DOCUMENT_NODE &&
		nodeType != Node.DOCUMENT_FRAGMENT_NODE) {
		return;
	    }

	    for (Node child = messageContent.getFirstChild();
		 child != null; child = child.getNextSibling()) {

		// Only top-level status elements are logged; a fatal or retry level records a query
		// exception that ends the run.
		if (child.getNodeType() != Node.ELEMENT_NODE ||
		    !child.getNodeName().equals("status"))
		    continue;

		Element statusNode = (Element) child;
		StatusLog.log (statusNode);

		String level = statusNode.getAttributeNS (null, "level");
		if (level.equals("fatal")) {
		    exceptionNotify(new VRDException(9173, StatusLog.getStatusMessage(statusNode)));

		} else if (level.equals("retry")) {
		    exceptionNotify(new VRDException(9174, StatusLog.getStatusMessage(statusNode)));
		}
	    }
	}
	catch (IOException x) {
	    StatusLog.log (x);
	}
    }

    public void exceptionNotify(VRDException e) {
	// Only the first exception is kept; later ones are ignored.
	if (queryException == null)
	    queryException = e;
    }

    // number of warning and errors occured
    private int warningCount = 0, errorCount = 0;

    private VRDException queryException = null;

}
