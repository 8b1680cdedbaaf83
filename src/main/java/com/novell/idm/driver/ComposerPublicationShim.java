/*
 * Runs the publisher channel. init reads the polling interval and calls the publisher init service
 * method. start opens the on-disk cache, runs a producer thread while a consumer monitors on the
 * calling thread, and returns SUCCESS once the producer ends. stop is called by the driver's
 * shutdown; it sets the shutdown flag and wakes threads waiting on mSemaphore. query sends query
 * documents to the subscriber execute service method. Cache files are tied to the driver DN and
 * deleted when their stored Composer context or version differs from the current one.
 */
package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.driver.xds.DataType;
import com.novell.nds.dirxml.driver.xds.Parameter;
import com.novell.nds.dirxml.driver.xds.RangeConstraint;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;
import com.novell.nds.dirxml.driver.xds.XDSInitDocument;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.util.StatusAttributes;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jdbm.helper.MRU;

//
// class that implements the PublicationShim interfaces
//
public class ComposerPublicationShim extends CommonImpl implements
		PublicationShim, XmlQueryProcessor {

	/**
	 * Holds the publisher-only parameter definitions, kept apart from the shared driver map.
	 */
	private Map pubParams;

	private static final String TRACE_SUFFIX = "PublisherShim";
	private static final int NO_OF_PARAMS = 2;
	private static final String TAG_POLLING_INTERVAL = "pollingInterval";
	private static final String DEFAULT_POLLING_INTERVAL = "10";
	private static final String DRIVER_CACHE_FILE_PREFIX = "cmpsrCache";

	/**
	 * JDBMHelper instance to manage the cache.
	 */
	protected JDBMHelper cache;

	private XmlCommandProcessor processor;
	private JDBMFileManager fileman;

	/**
	 * Read and written only while holding shutdownSemaphore.
	 */
	boolean shutdown = false;

	/**
	 * Stays -1 until init parses the interval.
	 */
	private long pollingInterval;

	/**
	 * stop calls notifyAll on this object, so any thread waiting on it wakes at shutdown.
	 */
	Object mSemaphore = new Object();
	Object shutdownSemaphore = new Object();

	private ComposerDriverShim driver;

	public ComposerServiceHelper composerService;

	/**
	 * Takes the driver's RDN, which makes the trace name "<driver RDN>\PublisherShim", and shares
	 * the driver's parameter map by reference.
	 */
	protected ComposerPublicationShim(ComposerDriverShim driver,
			ComposerServiceHelper mComposerService) {
		super("ComposerPublicationShim");
		this.composerService = mComposerService;
		this.driver = driver;

		setDriverRDN(driver.getDriverRDN());
		setTrace(TRACE_SUFFIX);
		setDriverParams(driver.getDriverParams());

		pollingInterval = -1;

		setPubParams();
	}

	private void setPubParams() {
		pubParams = new HashMap(NO_OF_PARAMS);

		// Defaults to "10"; the range constraint rejects negative values, which ends in the FATAL
		// status in init.
		Parameter pollingI = new Parameter(TAG_POLLING_INTERVAL,
				DEFAULT_POLLING_INTERVAL, DataType.INT);
		pollingI.add(RangeConstraint.NON_NEGATIVE);
		pubParams.put(pollingI.tagName(), pollingI);
	}

	public XmlDocument init(XmlDocument xml) {
		trace.trace("init", 3);

		XDSResultDocument result = newResultDoc();

		try {
			// retrieve the polling interval
			new XDSInitDocument(xml).parameters(pubParams);

			// treat polling interval 0 as 10 seconds; other values are minutes
			Parameter p = (Parameter) pubParams.get(TAG_POLLING_INTERVAL);
			// 0 is overridden to 10 seconds. Any other value counts as minutes and is turned into
			// seconds, which toMillis converts to milliseconds. For example, 5 becomes "300", then
			// 300000 ms.
			if (p.toString().equals("0")) {
				p.overrideValue(DEFAULT_POLLING_INTERVAL);
				trace
						.trace("Received PollingInterval 0  Set to 10 seconds",
								3);
			} else {
				trace.trace("Received PollingInterval(min) " + p.toString(), 3);

				int v = p.toInteger().intValue() * 60;
				p.overrideValue(Integer.valueOf(v).toString());

			}

			pollingInterval = XDSUtil.toMillis(p.toInteger());
			trace.trace("Polling Interval(millis) " + pollingInterval, 5);

		} catch (Exception ex) {
			// report invalid parameter (chained) exception
			XDSUtil.appendStatus(result, StatusAttributes.factory(
					StatusLevel.FATAL, StatusType.DRIVER_STATUS, null), null,
					ex, XDSUtil.appendStackTrace(ex), xml);

			// return result document
			return (result.toXML());
		}

		// The publisher init service's reply is returned as this channel's init result.
		return (composerService.callComposerService(xml, driverParams.get(
				"ComposerServicePublisherInitMethodName").toString()));
	}

	public XmlDocument start(XmlCommandProcessor processor) {
		// The processor is placed in the helper's shared session under "idm2QueryProcessor", so
		// Composer services can reach it during any call.
		composerService.mComposerSession.put("idm2QueryProcessor", processor);

		setCommandProcessor(processor);
		XmlDocument err = null;

		// setup publisher state file.
		try {
			trace.trace("Setting up Publisher Cache");
			// A non-null document means setupDatabase recorded warnings. start then returns them
			// at once, and no publisher threads are started.
			err = setupDatabase();
			if (err != null) {
				return (err);
			}
		} catch (Exception ex) {
			XDSResultDocument result = newResultDoc();
			XDSUtil.appendStatus(result, StatusAttributes.factory(
					StatusLevel.FATAL, StatusType.DRIVER_STATUS, null), ex.toString());
			return (result.toXML());
		}

		trace.trace("Entering Publishser Producer", 5);
		// Producer and consumer share the same cache opened by setupDatabase.
		PublisherProducer publisherProducer = new PublisherProducer(this, this.cache);
		trace.trace("Entering Publisher Consumer", 5);
		PublisherConsumer publisherConsumer = new PublisherConsumer(this, this.cache,
				processor);

		// start the producer thread and monitor with the consumer
		publisherProducer.start();
		// monitor runs on the calling thread; only after it returns does the join below wait for
		// the producer.
		publisherConsumer.monitor();

		try {
			trace.trace("Join waiting for publisherProducer to die", 5);
			publisherProducer.join(); // wait for the producer to finish

			trace.trace(
					"after Join:  publisherProducer died successfully", 5);
			
		
		} catch (Exception e) {
		}

		// return success result document

		XDSResultDocument result = newResultDoc();

		XDSUtil.appendStatus(result, StatusAttributes.factory(
				StatusLevel.SUCCESS, StatusType.DRIVER_STATUS, null), null);
		return (result.toXML());

	}

	public void setCommandProcessor(XmlCommandProcessor processor) {

		this.processor = processor;

	}

	public XmlCommandProcessor getCommandProcessor() {

		return processor;

	}

	public long getPublisherPollingInterval() {

		return pollingInterval;
	}

	/**
	 * The flag is set under shutdownSemaphore to match isShutdown. notifyAll must hold
	 * mSemaphore's monitor, or it throws IllegalMonitorStateException.
	 */
	void stop() {
		synchronized (shutdownSemaphore) {
			trace.trace( "Stop Received...Setting shutdown to True", 5);
			shutdown = true;
		}

		synchronized (mSemaphore) {
			mSemaphore.notifyAll();
		}
	}

	public synchronized boolean isShutdown() {
		synchronized (shutdownSemaphore) {
			return shutdown;
		}
	}

	/**
	 * Also serves as the query processor passed to JDBMFileManager in setupDatabase. Queries go to
	 * the same execute method the subscriber uses.
	 */
	public XmlDocument query(XmlDocument doc) {

		XmlDocument results;

		trace.trace( "Calling Query Execute", 3);

		results =  (composerService.callComposerService(doc, driverParams.get("ComposerServiceSubscriberExecuteMethodName").toString() ));

		trace.trace( "Query Execute Returned", 3);
		trace.trace( results, 3);

		return results;
	}

	/**
	 * The MRU capacity comes from the driver's ComposerDriverCachePolicyMax, 100 by default. The
	 * file name comes from fileman, so fileman must exist first.
	 */
	private void newRecordManager() throws IOException {
		Parameter p = (Parameter) driver.driverParams.get("ComposerDriverCachePolicyMax");

		cache = new JDBMHelper(fileman.getUniqueFileName(), new MRU(p
				.toInteger().intValue()));
	}

	/**
	 * Opens the cache files for this driver DN, then discards them on a context or version
	 * mismatch. It returns a warnings document, or null when there are none.
	 */
	private XmlDocument setupDatabase() throws IOException, DriverException {

		XDSResultDocument resultDoc = new XDSResultDocument();
		String driverDN = driver.getDriverDN();

		// getDriverDN gives "" for an unset DN, which leads to the DriverException below.
		if (("".compareTo(driverDN) != 0) && (driverDN != null)) {
			JDBMFileManager.QueryProcessor qp = new JDBMFileManager.QueryProcessor(
					this.getCommandProcessor(), this);

			trace.trace("Database Setup..DriverDN = " + driverDN);
			trace.trace("Database Setup..CachePath = " + driver.getDriverCachePath());
			trace
					.trace("Database Setup..CachePrefix = "
							+ DRIVER_CACHE_FILE_PREFIX);

			// This can throw an exception
			fileman = new JDBMFileManager(driverDN, driver.getDriverCachePath(),
					DRIVER_CACHE_FILE_PREFIX, qp);

			trace.trace(
					"This driver's GUID:  " + fileman.getGUID(), 3);

			// On an IOException the files are deleted and the open retried once; if deletion
			// fails, the original exception is rethrown.
			try {
				newRecordManager();
			} catch (IOException e) {
				if (!fileman.deleteFiles()) {
					throw e;
				}

				newRecordManager();
			}

			// A context stored in the files that differs from the current Composer context counts
			// as a host change.
			if (isDifferentHost()) {
				trace.trace(
						"Host change detected.  Deleting state files.", 3);

				XDSUtil
						.appendStatus(
								resultDoc,
								StatusAttributes.factory(StatusLevel.WARNING,
										StatusType.DRIVER_STATUS, null),
								"Publisher state file version conflict detected.  Deleting state files.",
								null, false, null);

				fileman.deleteFiles();
			}

			// When the files hold another JDBM_VERSION they are deleted. Otherwise the current
			// version and context are stamped and committed, which isDifferentHost compares on the
			// next start.
			if (fileman.filesAlreadyPresent()
					&& JDBMHelper.JDBM_VERSION != cache.getVersion()) {

				trace
						.trace(
								"Publisher state file version conflict detected.  Deleting state files.",
								3);

				XDSUtil
						.appendStatus(
								resultDoc,
								StatusAttributes.factory(StatusLevel.WARNING,
										StatusType.DRIVER_STATUS, null),
								"Publisher state file version conflict detected.  Deleting state files.",
								null, false, null);

				fileman.deleteFiles();
			} else {
				cache.setVersion(JDBMHelper.JDBM_VERSION);
				cache.setContext(driver.mComposerService.mComposerContext);

				cache.commit();
			}

			if (!resultDoc.isEmpty()) {
				return resultDoc.toXML();
			} else {
				return null;
			}
		} else {
			throw new DriverException(
					"Missing required driver DN in driver shim initialization document.",
					StatusLevel.FATAL);
		}
	}

	/**
	 * Files without a stored context are new and are never treated as a host change.
	 */
	private boolean isDifferentHost() throws DriverException {
		// New files hold no context yet.
		return cache.getContext() != null && !cache.getContext().equals(
				driver.mComposerService.mComposerContext);
	}
}
