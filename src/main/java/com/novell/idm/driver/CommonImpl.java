/*
 * Holds the identity (RDN and DN), the shared parameter map and a Trace for the driver shim and
 * its publication and subscription shims. It also builds result documents stamped with source
 * product information. A subclass must set its RDN before calling setTrace, because the trace name
 * is derived from the RDN.
 */
package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.driver.xds.WriteableDocument;
import com.novell.nds.dirxml.driver.xds.XDSProductElement;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSSourceElement;

import java.util.Map;

//
// Common Implementation for Driver, Publication and Subscription
//
class CommonImpl {
	protected static final int NO_OF_PARAMS = 8;

	protected String driverRDN;

	protected String driverDN;

	Map driverParams;
	protected Trace trace = null;

	protected CommonImpl(String driverRdn) {
	}

	/**
	 * Adds a source element with product build, version and instance to the document. The instance
	 * is the raw driverRDN field, so it may be null. A null document is left as it is.
	 */
	protected void appendSourceInfo(WriteableDocument result) {
		if (result != null) {
			XDSSourceElement source = result.appendSourceElement();
			XDSProductElement sourceProduct = source.appendProductElement();
			sourceProduct.setBuild("15Sep2004 17:31");
			sourceProduct.setInstance(driverRDN);
			sourceProduct.setVersion("Not Officially Released");
			sourceProduct.appendText("ComposerDriverShim");
			source.appendContactElement("Example Corp");
		}
	}

	/**
	 * Every result built here already carries the source element, so callers only append status.
	 */
	protected XDSResultDocument newResultDoc() {
		XDSResultDocument result = new XDSResultDocument();
		// Taint with product info.
		appendSourceInfo(result);
		return result;
	}

	protected void setDriverParams(Map driverParms) {
		driverParams = driverParms;
	}

	Map getDriverParams() {
		return driverParams;
	}

	protected void setDriverRDN(String driverrdn) {
		driverRDN = driverrdn;
	}

	protected void setDriverDN(String driverdn) {
		driverDN = driverdn;
	}

	/**
	 * Falls back to "ComposerDriverShim" while no RDN has been set; setTrace relies on this.
	 */
	protected String getDriverRDN() {

		if (driverRDN == null)
			return "ComposerDriverShim";

		return driverRDN;
	}

	/**
	 * Returns "" for an unset DN so callers can compare without a null check. It writes to trace,
	 * so setTrace must have run first.
	 */
	protected String getDriverDN() {
		trace.trace("In GetDRIVERDN =" + driverDN);
		if (driverDN == null) {
			return ("");
		}
		return driverDN;

	}

	/**
	 * The name given to Trace is the RDN, or the RDN plus a backslash and the suffix. For example,
	 * RDN "ComposerDriverShim" with "PublisherShim" gives "ComposerDriverShim\PublisherShim".
	 */
	protected void setTrace(String s) {
		String fileName;

		if (s == null) {
			// for driver trace file-
			fileName = getDriverRDN();
		} else {
			fileName = getDriverRDN() + "\\" + s;
		}

		trace = new Trace(fileName);

	}

}
