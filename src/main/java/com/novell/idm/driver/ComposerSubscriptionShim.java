/*
 * Forwards subscriber-channel documents to Composer services. init and execute each look up their
 * method name in the parameter map shared with the driver. They pass the document through the
 * helper given at construction and return its reply.
 */
package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;

//
// class that implements the SubscriptionShim interfaces
//
public class ComposerSubscriptionShim extends CommonImpl implements
		SubscriptionShim {
	private static final String TRACE_SUFFIX = "SubscriberShim";
	private ComposerDriverShim driver;
	ComposerServiceHelper composerService = null;

	/**
	 * Takes the driver's RDN, giving the trace name "<driver RDN>\SubscriberShim", and shares the
	 * driver's parameter map.
	 */
	ComposerSubscriptionShim(ComposerDriverShim driver,
			ComposerServiceHelper mComposerService) {
		super("ComposerSubscriptionShim");
		composerService = mComposerService;
		this.driver = driver;
		setDriverRDN(driver.getDriverRDN());
		setTrace(TRACE_SUFFIX);
		setDriverParams(driver.getDriverParams());
	}

	public XmlDocument init(XmlDocument xml) {
		String methodName = driverParams.get("ComposerServiceSubscriberInitMethodName").toString();
		return (composerService.callComposerService(xml, methodName));
	}

	public XmlDocument execute(XmlDocument xml, XmlQueryProcessor processor) {
		String methodName = driverParams.get("ComposerServiceSubscriberExecuteMethodName").toString();
		// Traces the whole incoming document before the service call.
		trace.trace(xml);
		trace.trace( "execute() calling Composer WebService: " + methodName, 3);
		return composerService.callComposerService(xml, methodName);
	}

}
