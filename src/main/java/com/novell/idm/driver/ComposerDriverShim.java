/*
 * Runs a driver whose work is done by Composer services. The constructor defines the driver
 * parameters with their defaults. init parses the init document into them, builds one
 * ComposerServiceHelper shared by new subscription and publication shims, and forwards the
 * document to the configured init service method. shutdown stops the publisher and calls the
 * shutdown method. getSchema parses the parameters by itself and calls the schema method through a
 * new helper. Every service method name is read from driverParams, so the parameters must be
 * parsed before any service call.
 */
package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.DriverShim;
import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.xds.DataType;
import com.novell.nds.dirxml.driver.xds.Parameter;
import com.novell.nds.dirxml.driver.xds.RequiredConstraint;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;
import com.novell.nds.dirxml.driver.xds.XDSInitDocument;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.util.StatusAttributes;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;

import java.util.HashMap;

//
// class that implements the Shim interfaces for the Driver Behavior
//
public class ComposerDriverShim extends CommonImpl implements DriverShim {
	/**
	 * Not referenced anywhere.
	 */
	private static final String DEFAULT_PASSWORD = null;
	/**
	 * Set by init and replaced by getSchema; the shims keep the helper they were given at init.
	 */
	ComposerServiceHelper mComposerService;
	ComposerSubscriptionShim mSubscriptionShim;
	ComposerPublicationShim mPublicationShim;

	/**
	 * Read from ComposerDriverCachePath at init; the publication shim uses it to place its cache
	 * files. It stays null until init succeeds.
	 */
	String driverCachePath;

	/**
	 * The RDN is set before setTrace so the trace gets the driver's name. Parameters are defined
	 * here so init and getSchema can fill them.
	 */
	public ComposerDriverShim() {
		super("ComposerDriverShim");
		setDriverRDN("ComposerDriverShim");
		setTrace(null);
		setDriverParams();
	}

	/**
	 * Each parameter is stored under its tag name, which is the key later lookups use. Only
	 * ComposerContext is required; the others default to a service method name, "." for the cache
	 * path or 100 for the cache size.
	 */
	private void setDriverParams() {
		driverParams = new HashMap(NO_OF_PARAMS);

		Parameter ctx = new Parameter("ComposerContext", null, DataType.STRING);
		ctx.add(RequiredConstraint.REQUIRED);
		driverParams.put(ctx.tagName(), ctx);

		Parameter initMethod = new Parameter("ComposerServiceDriverInitMethodName",
				"Initialize", DataType.STRING);
		driverParams.put(initMethod.tagName(), initMethod);

		Parameter serviceMethod = new Parameter(
				"ComposerServiceDriverGetSchemaMethodName", "GetSchema",
				DataType.STRING);
		driverParams.put(serviceMethod.tagName(), serviceMethod);

		serviceMethod = new Parameter("ComposerServiceDriverShutdownMethodName",
				"Shutdown", DataType.STRING);
		driverParams.put(serviceMethod.tagName(), serviceMethod);

		Parameter cachePath = new Parameter("ComposerDriverCachePath", ".",
				DataType.STRING);
		driverParams.put(cachePath.tagName(), cachePath);

		// Becomes the capacity of the MRU policy the publication shim builds for its cache in
		// newRecordManager.
		Parameter cachePolicy = new Parameter("ComposerDriverCachePolicyMax",
				"100", DataType.INT);
		driverParams.put(cachePolicy.tagName(), cachePolicy);

		serviceMethod = new Parameter("ComposerServicePublisherInitMethodName",
				"InitializePublisher", DataType.STRING);
		driverParams.put(serviceMethod.tagName(), serviceMethod);

		serviceMethod = new Parameter("ComposerServicePublisherGetEventsMethodName",
				"GetEvents", DataType.STRING);
		driverParams.put(serviceMethod.tagName(), serviceMethod);
		serviceMethod = new Parameter("ComposerServiceSubscriberInitMethodName",
				"InitializeSubscriber", DataType.STRING);
		driverParams.put(serviceMethod.tagName(), serviceMethod);

		serviceMethod = new Parameter("ComposerServiceSubscriberExecuteMethodName",
				"Execute", DataType.STRING);
		driverParams.put(serviceMethod.tagName(), serviceMethod);
	}

	// ---- M A N D A T O R Y M E T H O D S ---------------------

	public XmlDocument init(XmlDocument xml) {
		// Only filled when parsing fails, to carry the FATAL status back.
		XDSResultDocument result = new XDSResultDocument();
		XDSInitDocument initDoc;
		String composerService;
		String initMethod;

		try {
			// parse the init document
			initDoc = new XDSInitDocument(xml);

			trace.trace("Init: DriverDn = " + initDoc.srcDN());
			// The DN is stored before anything else. The publication shim's setupDatabase later
			// refuses an empty DN.
			setDriverDN(initDoc.srcDN());
			trace.trace("Init: getDriverDn = " + getDriverDN());

			// Fills the parameter definitions in place from the init document. A missing
			// ComposerContext or a badly typed value throws and ends in the FATAL status below.
			initDoc.parameters(driverParams);

			// retrieve the Composer context, init method and cache path
			composerService = driverParams.get("ComposerContext").toString();
			// toString on each Parameter yields its parsed value or its default.
			initMethod = driverParams.get("ComposerServiceDriverInitMethodName")
					.toString();
			driverCachePath = driverParams.get("ComposerDriverCachePath")
					.toString();

			trace.trace(
					"Init: ComposerServiceContext = " + composerService, 3);
			trace.trace(
					"Init: ComposerServiceDriverInitMethodName = "
							+ initMethod, 3);
			trace.trace(
					"Init: ComposerServiceDriverGetSchemaMethodName = "
							+ driverParams
									.get("ComposerServiceDriverGetSchemaMethodName")
									.toString(), 3);
			trace.trace("Init: ComposerServiceDriverShutdownMethodName = "
					+ driverParams.get("ComposerServiceDriverShutdownMethodName")
							.toString(), 3);
			trace.trace(
					"Init: ComposerServicePublisherInitMethodName = "
							+ driverParams.get(
									"ComposerServicePublisherInitMethodName")
									.toString(), 3);
			trace.trace(
					"Init: ComposerServicePublisherGetEventsMethodName = "
							+ driverParams.get(
									"ComposerServicePublisherGetEventsMethodName")
									.toString(), 3);
			trace.trace(
					"Init: ComposerServiceSubsriberInitMethodName = "
							+ driverParams.get(
									"ComposerServiceSubscriberInitMethodName")
									.toString(), 3);
			trace.trace("Init: ComposerServiceSubsriberExecuteMethodName = "
					+ driverParams.get("ComposerServiceSubscriberExecuteMethodName")
							.toString(), 3);

		} catch (Exception ex) {
			// report invalid parameter list
			XDSUtil.appendStatus(result, StatusAttributes.factory(
					StatusLevel.FATAL, StatusType.DRIVER_STATUS, null), null,
					ex, XDSUtil.appendStackTrace(ex), xml);

			// return result document
			return (result.toXML());
		}

		// The helper and both shims are created only after parameters parse; on a failed init they
		// stay null and shutdown has nothing to stop.
		mComposerService = new ComposerServiceHelper(composerService);
		// Both shims share this helper, so session entries, such as the query processor the
		// publisher stores at start, are visible to every service call.
		mSubscriptionShim = new ComposerSubscriptionShim(this, mComposerService);
		mPublicationShim = new ComposerPublicationShim(this, mComposerService);

		trace.trace("init() calling Composer WebService: " + initMethod, 3);
		// The service's reply is handed back as the driver's init result.
		return (mComposerService.callComposerService(xml, initMethod));
	}

	/**
	 * Answers SUCCESS without any service call when init never built the shims.
	 */
	public XmlDocument shutdown(XmlDocument xml) {
		String methodName;

		// A failed init made no shims and no service helper: nothing to stop or call.
		if (mPublicationShim == null) {
			XDSResultDocument result = newResultDoc();
			XDSUtil.appendStatus(result, StatusAttributes.factory(
					StatusLevel.SUCCESS, StatusType.DRIVER_STATUS, null), null);
			return (result.toXML());
		}

		// Sets the publisher's shutdown flag and wakes its waiting threads, which lets the
		// publisher's start call return.
		mPublicationShim.stop();
		
		// The schema method name is only traced here; only the shutdown method below is called.
		methodName = driverParams.get("ComposerServiceDriverGetSchemaMethodName").toString();
		trace.trace("getSchema calling Composer WebService: " + methodName, 3);
		
		methodName = driverParams.get("ComposerServiceDriverShutdownMethodName").toString();
		trace.trace("shutdown() calling Composer WebService: " + methodName, 3);
		return (mComposerService.callComposerService(xml, methodName));
	}

	/**
	 * Null until init succeeds.
	 */
	public SubscriptionShim getSubscriptionShim() {
		return mSubscriptionShim;
	}

	public PublicationShim getPublicationShim() {
		return mPublicationShim;
	}

	/**
	 * Can run without init: it parses the parameters from the given document and builds its own
	 * helper. That helper replaces mComposerService, but shims built by init keep theirs.
	 */
	public XmlDocument getSchema(XmlDocument xml) {
		XDSResultDocument result = new XDSResultDocument();
		XDSInitDocument initDoc;
		String composerService;
		String methodName;

		try {
			// parse the init document
			initDoc = new XDSInitDocument(xml);

			initDoc.parameters(driverParams);

			// retrieve the Composer context
			composerService = driverParams.get("ComposerContext").toString();

		} catch (Exception ex) {
			// report invalid parameter list
			XDSUtil.appendStatus(result, StatusAttributes.factory(
					StatusLevel.FATAL, StatusType.DRIVER_STATUS, null), null,
					ex, XDSUtil.appendStackTrace(ex), xml);

			// return result document
			return (result.toXML());
		}

		mComposerService = new ComposerServiceHelper(composerService);
		methodName = driverParams.get("ComposerServiceDriverGetSchemaMethodName").toString();
		trace.trace("getSchema() calling Composer WebService: " + methodName, 3);
		return (mComposerService.callComposerService(xml, methodName));
	}

	/**
	 * Null until init succeeds, since only init sets it.
	 */
	public String getDriverCachePath() {
		return (this.driverCachePath);
	}
}
