/*
 * Runs one driver on its own worker thread. startDriver builds the entry, which loads the
 * configuration, adds itself to DriverList and starts a thread in a daemon thread group named by
 * the driver DN. The worker takes the driver's cache lock, builds a Driver and sets the stored
 * state to 1. It then loops until shuttingDown is set, each pass polling the state-change, event
 * and action queues, rechecking activation expiry and replaying cached transactions. Other threads
 * hand in work through synchronized lists. When the loop ends, run shuts the driver down, clears
 * the thread and group variables and writes state 0 back.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.driver.ThreadGroupLocal;
import com.novell.nds.dirxml.engine.act.DirXMLAct;
import com.novell.nds.dirxml.engine.cache.CheckAbort;
import com.novell.nds.dirxml.engine.cache.DriverCache;
import com.novell.nds.dirxml.engine.cache.Transaction;
import com.novell.nds.dirxml.engine.event.DSEEventInfo;
import com.novell.nds.dirxml.util.DxConst;
import com.novell.nds.dirxml.util.LocalizedMessageSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import novell.jclient.JCContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DriverEntry implements Runnable, CheckAbort
{

	/**
	 * Sets the stored state of the given entry to 0 on a newly created local context, and swallows
	 * any failure; startDriver runs it on a separate thread when construction fails.
	 */
	private static class ResetDriverState implements Runnable 
	{

		private long entryID;

		ResetDriverState(long entryID)
		{
			this.entryID = entryID;
		}

		public void run() 
		{
			JCContext context;
			try {
				context = MiscDS.createLocalContext();
				MiscDS.setDriverState(context, entryID, 0);
			} catch (Throwable t) {}
		}
	}



	protected static LocalizedMessageSource messageSource =
		new LocalizedMessageSource("com.novell.nds.dirxml.engine.DriverEntry");

	// trace messages
	protected static final String REQUEST_RETRY = "det_reqret";
	protected static final String REQUEST_SHUTDOWN = "det_reqtrm";
	protected static final String CREATE_SUBSCRIBER_THREAD = "det_crtst";
	protected static final String SUBSCRIBER_THREAD_STARTING = "det_ststrt";
	protected static final String STARTING_EVENT_LOOP = "det_stevl";
	protected static final String LEAVING_EVENT_LOOP = "det_endevl";
	protected static final String DRIVER_TERMINATED = "det_drtrm";
	protected static final String RECEIVED_STATE_CHANGE_EVENT = "det_stcev";
	protected static final String PROCESSED_STATE_CHANGE_EVENT = "det_stprc";
	protected static final String PROCESSED_FILTER_CHANGE_EVENT = "det_pfprc";
	protected static final String PROCESSED_DRIVER_RESYNC_EVENT = "det_drprc";
	protected static final String STATE_TRANSITION = "det_sttrs";
	protected static final String REQUEST_RESYNC = "det_ccherr";
	protected static final String WAITING_FOR_CACHE = "det_waitch";

	protected static final String STATUS_STATE_CHANGE = "det_stchg";

	/**
	 * Total time getCacheLock keeps polling for the cache lock, in milliseconds.
	 */
	protected static final int MAX_CACHE_WAIT_TIME = 20 * 1000;
	/**
	 * Gap between progress traces while waiting, so a 20 second wait traces at about 5, 10 and 15
	 * seconds.
	 */
	protected static final int CACHE_WAIT_MESSAGE_INTERVAL = 5 * 1000;


	Thread workerThread;
	/**
	 * Holds only Boolean.TRUE markers; each queued marker makes one later processStateChange pass
	 * reread the state.
	 */
	List stateQueue;
	List eventQueue;
	List actionQueue;

	/**
	 * Last state read by updateState, traced as the "from" value of the next transition; it starts
	 * at the int default 0.
	 */
	int driverState;

	/**
	 * Null means no retry delay is pending; otherwise cached transactions wait until this time
	 * passes.
	 */
	Date retryExpirationTime;
	/**
	 * The only value abort() reports; this class sets it to true and never clears it after
	 * construction.
	 */
	boolean shuttingDown;
	boolean activationInitialized;
	/**
	 * Time at which the event loop rechecks driver activation.
	 */
	Date expiration;

	/**
	 * Stays -1, with idString null, until writeDriverID stores a real identity.
	 */
	int idVersion;
	String idString;

	ConfigAbstraction registry;

	Driver driver;

	JCContext context;

	ThreadGroup driverGroup;

	EngineTrace tracer;

	/**
	 * Construction failures are logged with the entry DN, and the stored driver state is reset to
	 * 0 on a separate thread.
	 */
	static void startDriver(long entryID)
	{
		try {
			new DriverEntry(entryID);
		} catch (Throwable t) {
       			StatusLog.logError(9070, MiscDS.getEntryDN(entryID), t);	
			(new Thread(new ResetDriverState(entryID))).start();

		}
	}

	/**
	 * The registry must be built first, since getEntryID, getDN and the tracer are all read from
	 * it.
	 */
	private DriverEntry(long entryID) throws Throwable
	{
		workerThread = null;
		stateQueue = new ArrayList();
		eventQueue = new LinkedList();
		actionQueue = new LinkedList();

		retryExpirationTime = null;
		shuttingDown = false;
		expiration = null;

		idVersion = -1;
		idString = null;

		registry = null;
		driver = null;
		context = null;

		try {
			registry = new ConfigAbstraction(entryID);
		} catch (VRDException e) {
			StatusLog.logError(9071, e);
			throw e;
		}

		ConfigAbstraction.resetDriverSetLogSettings();

		tracer = registry.getTracer();
		context = registry.getContext();

		// Registered before the worker starts; if the start throws, the entry is removed and the
		// error rethrown so startDriver logs it and resets the state.
		DriverList.addEntry(this);

		try {
			startDriverThread();
		} catch (Throwable t) {
			DriverList.removeEntry(this);
			throw t;
		}
	}

	/**
	 * Like the other registry getters, this returns -1 or null while registry is null.
	 */
	long getEntryID()
	{
		return (registry != null ?  registry.getDriverID() : -1);
	}

	long getSubEntryID()
	{
		return (registry != null ?  registry.getSubscriberID() : -1);
	}

	long getPubEntryID()
	{
		return (registry != null ?  registry.getPublisherID() : -1);
	}

	String getDN()
	{
		return (registry != null ? registry.getDriverDN() : null);
	}

	String getName()
	{
		return (registry != null ? registry.getDriverObjectName() : null);
	}

	int getIDVersion()
	{
		return idVersion;
	}

	String getIDString()
	{
		return idString;
	}

	ConfigAbstraction getRegistry()
	{
		return registry;
	}

	EngineTrace getTracer()
	{
		return tracer;
	}

	/**
	 * Stores the identity and checks activation at once; an activation state of 0 requests
	 * shutdown. When no expiration is given, the maximum evaluation expiration is used, so the
	 * event loop still rechecks later.
	 */
	void writeDriverID(int version, String id)
	{
		DirXMLAct.ActivationState state;
		idVersion = version;
		idString = id;
		state = DirXMLAct.checkDriverActivation(getEntryID(),getIDString(),getIDVersion());
		if (state.getState() == 0) {
			setRequestShutdown();
			StatusLog.logError(9072);
		}
		expiration = state.getExpiration();
		if (expiration == null) {
			expiration = DirXMLAct.getMaxEvaluationExpiration();
		}
	}

	void setRetryDelay(int seconds)
	{
		// if tracing for DirXML Driver Engine
		if (tracer.getLevel() > 0) {
			tracer.trace(REQUEST_RETRY, messageSource, new Integer(seconds));
		}

		// For example, 30 seconds sets the expiry to the current time plus 30000 ms.
		retryExpirationTime =
			new Date((new Date()).getTime() + (1000L * seconds));
	}

	/**
	 * True while the retry time is in the future; once it has passed, the field is cleared so
	 * later calls return false at once.
	 */
	boolean inRetryDelay()
	{
		if (retryExpirationTime != null) {
			if (retryExpirationTime.compareTo(new Date()) > 0) {
				return true;
			} else {
				retryExpirationTime = null;
			}
		}
		return false;
	}

	void setRegistry(ConfigAbstraction registry)
	{
		this.registry = registry;
	}

	/**
	 * Moves the stored state forward: 1 becomes 2, is reread, and 2 becomes 3, so a state already
	 * at 2 goes straight to 3 and other values are left alone. shuttingDown is set even if the
	 * directory calls fail.
	 */
	void setRequestShutdown()
	{
		tracer.trace(REQUEST_SHUTDOWN, messageSource);

		try {
			int state = MiscDS.getDriverState(context, getEntryID());

			if (state == 1) {
				MiscDS.setDriverState(context, getEntryID(),
					2);
				state = MiscDS.getDriverState(context, getEntryID());
			}

			if (state == 2) {
				MiscDS.setDriverState(context, getEntryID(),
					3);
			}
		} catch (DSErr e) {
			StatusLog.logError(9073, e);
		}

		shuttingDown = true;
	}

	public void queueStateChange()
	{
		synchronized (stateQueue) {
			stateQueue.add(Boolean.TRUE);
		}
	}

	/**
	 * Removes at most one marker per call, so several queued changes are handled over several loop
	 * passes.
	 */
	private boolean checkStateChange()
	{
		Boolean state = null;
		boolean state_change = false;
		synchronized (stateQueue) {
			if (!stateQueue.isEmpty()) {
				state = (Boolean) stateQueue.remove(0);
			}
			state_change = (state != null);
		}
		return state_change;
	}

	/**
	 * Blocks the caller until the worker thread sets a result; a null result means the loop ended
	 * first and the action was never run, or the action failed.
	 */
	public Document submitAction(Document action) throws DSErr
	{
		ActionEntry entry = new ActionEntry(action);

		synchronized (actionQueue) {
			actionQueue.add(entry);
		}

		// Blocks until the worker handles the entry in processAction or abortActions releases it.
		Document result = entry.getResult();
		// A failed action and an unrun one both arrive as null and surface as DSErr -255.
		if (result == null) {
			throw new DSErr(-255);
		}
		
		return result;			
	}

	public void queueEvent(DSEEventInfo event)
	{
		synchronized (eventQueue) {
			eventQueue.add(event);
		}
	}

	/**
	 * Removes events in arrival order; returns null when the queue is empty.
	 */
	private DSEEventInfo removeEvent()
	{
		DSEEventInfo event = null;
		synchronized (eventQueue) {
			if (!eventQueue.isEmpty()) {
				event = (DSEEventInfo) eventQueue.remove(0);
			}
		}
		return event;
	}

	/**
	 * The driver is set to null and the entry removed from DriverList even when driver.shutdown
	 * throws, so a later processWork does nothing.
	 */
	private void shutdown()
	{
		try {
			if (driver != null) {
				driver.shutdown();
			}
		} catch (VRDException e) {
			StatusLog.logError(9073, e);
		} finally {
			driver = null;
			try {
				DriverList.removeEntry(getEntryID());
			} catch (Throwable t) {
				StatusLog.logError(9073, t);
			}
		}
	}

	/**
	 * @throws VRDException
	 */
	protected void startDriverThread() throws VRDException
	{
		tracer.trace(CREATE_SUBSCRIBER_THREAD, messageSource);

		// thread group name is driver DN
		String driverRDN = MiscDS.getEntryRDN(getEntryID());
		String driverDN = getDN();
		driverGroup = new ThreadGroup(driverDN);
		driverGroup.setDaemon(true);
  		ThreadGroupVars.put(driverGroup, "vrDriverDN", driverDN);
  		ThreadGroupVars.put(driverGroup, "vrDriverRDN", driverRDN);
		ThreadGroupVars.put(driverGroup, "registry", registry);

		// Switches the proxy group to driverGroup only long enough to write its locals, then
		// restores the previous group.
		ThreadGroup parent = ThreadGroupLocal.setThreadProxyGroup(driverGroup);
  		ThreadGroupLocal.put("driverDN", driverDN);
  		ThreadGroupLocal.put("driverRDN", driverRDN);
		ThreadGroupLocal.setThreadProxyGroup(parent);

		// The worker runs this object's run method, named by the driver DN.
		workerThread = new Thread(driverGroup, this, getDN());
		workerThread.start();
	}

	public void run()
	{
		try {
			// thread initialization
			tracer.setSubscriberThread(); // init engine trace

			tracer.trace(SUBSCRIBER_THREAD_STARTING, messageSource);

			// When the lock is not obtained within MAX_CACHE_WAIT_TIME, the error is logged and
			// only the cleanup below runs.
			if (!getCacheLock()) {
				StatusLog.logError(9171);
			} else {
				try {
					// A stored state of 11 selects schema-only mode: the Driver is built but no
					// event loop runs and the reference is dropped.
					boolean schemaOnly = MiscDS.getDriverState(context, getEntryID()) == 11;
					driver = new Driver(this, schemaOnly);
					if (!schemaOnly) {
						MiscDS.setDriverState(context, getEntryID(), 1);
						eventLoop();
					} else {
						driver = null;
					}
				} finally {
					// The cache lock is released whether or not the event loop throws.
					DriverCache.unlock(getEntryID());
				}
			}
		} catch (VRDException e) {
			// not logged here; cleanup follows
		} catch (Throwable t) {
			StatusLog.logError(9074, t);
		} finally {
			// The ID is captured before cleanup; it stays -1 when no registry was loaded.
			long driverID = registry != null ? getEntryID() : -1;

			// This local shadows the field and gets its own duplicate or new local context, freed
			// in the outer finally.
			JCContext context = null;
			try {
				if (this.context != null) {
					context = this.context.duplicate(); 
				} else {
					context = MiscDS.createLocalContext();
				}
			} catch (Throwable t) {}

			try {
				shutdown();
				logDriverState(0);

				ThreadVars.removeAll();

				ThreadGroupVars.removeAll();

				ThreadGroupLocal.cleanup();

				DriverList.removeEntry(getEntryID());

				ThreadGroupVars.removeAll(driverGroup);

				// Uses the same proxy-group switch as startDriverThread to clear the driver
				// group's locals.
				ThreadGroup parent = ThreadGroupLocal.setThreadProxyGroup(driverGroup);
				ThreadGroupLocal.cleanup();

				ThreadGroupLocal.setThreadProxyGroup(parent);

				tracer.trace(DRIVER_TERMINATED, messageSource);

				if (registry != null) {
					registry.shutdown();
				}

				try {
					if (context != null) {
						if (driverID != -1) {
							// Writes state 0, then updateState records and traces the transition
							// from the last state seen.
							MiscDS.setDriverState(context, driverID, 0);
							updateState(context,driverID);
						}
					}
				} catch (Throwable t) {
       					StatusLog.logError(9073, t);	
				}
			} finally {
				if (context != null) {
					context.free();
				}
			}
		}
	}

	/**
	 * Tries the lock once, then polls every 100 ms until it succeeds or 20 seconds pass. After the
	 * loop, one more lock attempt decides the result.
	 */
	private boolean getCacheLock()
	{
		if (!DriverCache.lock(getEntryID())) {
			long start = (new Date()).getTime();
      			tracer.pushColor(14);
			try {
				long now = start;
				long lastMessage = start;
				// wait for the cache lock, reporting progress periodically
				while (!DriverCache.lock(getEntryID()) && ((now-start) < MAX_CACHE_WAIT_TIME)) {
					sleep(100L);
					now = (new Date()).getTime();
					if ((now-lastMessage) >= CACHE_WAIT_MESSAGE_INTERVAL) {
						// Elapsed time in whole seconds; for example 5030 ms traces as "5".
						tracer.trace(WAITING_FOR_CACHE, messageSource, Integer.toString((int)(now-start)/1000));
						lastMessage = now;
					}
				}
				if (!DriverCache.lock(getEntryID())) {
					return false;
				}
			} finally {
     				tracer.popColor();
			}
		}
		return true;
	}

	/**
	 * Each pass checks engine activation, runs driver work, handles one state change, one queued
	 * event and one action, rechecks expiry, then replays a cached transaction or sleeps.
	 */
	private void eventLoop()
	{
		tracer.trace(STARTING_EVENT_LOOP, messageSource);

		DriverCache cache = new DriverCache(getEntryID(), tracer);
		cache.setCheckAbort(this);
		while (!abort()) {
			try {
				// An engine activation state of 0 requests shutdown and leaves the loop at once.
				if (DirXMLAct.checkEngineActivation().getState() == 0) {
					setRequestShutdown();
					StatusLog.logError(9075);
					break;
				}

				processWork();
				processStateChange();

				processQueuedEvent();

				boolean more_actions = processAction();

				if (expiration != null){
					if (expiration.compareTo(new Date()) <= 0) {
						DirXMLAct.ActivationState state = DirXMLAct.checkDriverActivation(getEntryID(),getIDString(),getIDVersion());
						if (state.getState() == 0) {
							setRequestShutdown();
							StatusLog.logError(9072);
						}
						expiration = state.getExpiration();
						if (expiration == null) {
							expiration = DirXMLAct.getMaxEvaluationExpiration();
						}
					}
				}

				// Sleeps only when nothing is pending: no queued actions and no data left in the
				// cache; the abort check skips the sleep after a shutdown request.
				if (!abort() && !more_actions && !processCachedTransaction(cache)) {
					// no work to do, go to sleep
					sleep(100L);
				}
			} catch (Throwable t) {
				StatusLog.logError(9076, t);
				cache = new DriverCache(getEntryID(), tracer);
				cache.setCheckAbort(this);
			}
		}

		// Wakes every remaining submitAction caller with a null result, which they report as DSErr
		// -255.
		abortActions();

		tracer.trace(LEAVING_EVENT_LOOP, messageSource);
	}

	/**
	 * A new state of 1 is moved to 2 and logged; a state of 3 sets shuttingDown. Clearing the
	 * retry delay lets the next pass replay cached transactions immediately.
	 */
	private void processStateChange()
	{
		if (checkStateChange()) {
			try {
				tracer.trace(RECEIVED_STATE_CHANGE_EVENT, messageSource);

				int state = updateState();

				if (state == 1) {
					// set state to STOPPING
					MiscDS.setDriverState(context, getEntryID(), 2);
					logDriverState(2);
				} else if (state == 3) {
					shuttingDown = true;
				}
	
				tracer.trace(PROCESSED_STATE_CHANGE_EVENT, messageSource);

				// no need to wait to retry
				retryExpirationTime = null;			
			} catch (Throwable t) {
				StatusLog.logError(9077, t);
			}
		}
	}

	/**
	 * Wraps one queued event in a transaction and submits it straight to the driver, without the
	 * cache.
	 */
	private void processQueuedEvent()
	{
		DSEEventInfo event = removeEvent();
	
		if (event != null) {
			try {
				List events = new ArrayList(1);
				events.add(event);
				submitTransaction(new Transaction(getEntryID(), events));

				tracer.trace(PROCESSED_DRIVER_RESYNC_EVENT, messageSource);
			} catch (Throwable t) {
				StatusLog.logError(9078, t);
			}
		}
	}

	/**
	 * Runs at most one action per call. releaseWaiting sits in finally, so the caller wakes with a
	 * null result even if driver.submitAction throws. The return value tells eventLoop whether to
	 * skip its sleep.
	 */
	private boolean processAction()
	{
		ActionEntry entry = null;
		synchronized (actionQueue) {
			if (!actionQueue.isEmpty()) {
				entry = (ActionEntry) actionQueue.remove(0);
			}
		}
		if (entry != null) {
			try {
				entry.setResult(driver.submitAction(entry.getAction()));
			} finally {
				entry.releaseWaiting();
			}
		}
		boolean more_actions = false;
		synchronized (actionQueue) {
			more_actions = !actionQueue.isEmpty();
		}
		return more_actions;
	}
	
	private void abortActions()
	{
		synchronized(actionQueue) {
			while (!actionQueue.isEmpty()) {
				ActionEntry entry = (ActionEntry) actionQueue.remove(0);
				entry.releaseWaiting();
			}
		}
	}

	/**
	 * Returns false at once during a retry delay. Otherwise it reads events until the end of the
	 * transaction, keeping driver work and state changes going while it waits, then submits and
	 * commits.
	 */
	private boolean processCachedTransaction(DriverCache cache)
	{
		if (inRetryDelay()) {
			return false;
		}

		Transaction transaction = cache.getTransaction();

		try {
			initActivation();

			if (!transaction.isDataAvailable()) {
				return false;
			}

			Throwable failure = null;

			while (!abort() && !transaction.isEndTransaction()) {
				while (!transaction.getEvent()) {
					if (abort()) {
						// Stopping while waiting for events becomes a shutdown request through the
						// catch below.
						throw new DriverFatalException("Aborting processing cached transaction.");
					}
					sleep(100L);
					processWork();
					processStateChange();
				}
				processWork();
				processStateChange();
			}
			if (transaction.isEndTransaction()) {
				// submit, commit or log failure
				submitTransaction(transaction);
				transaction.commit();
				if (failure != null) {
					throw failure;
				}
			} else {
				transaction.abort();
			}
		} catch (DriverRetryException e) {
			// NO-OP
		} catch (DriverFatalException e) {
			setRequestShutdown();
		} catch (Throwable t) {
			StatusLog.logError(9080, t);
		}

		// Every path that did not commit aborts the transaction here.
		if (!transaction.isCommitted()) {
			try {
				transaction.abort();
			} catch (IOException e) {
       				StatusLog.logError(9081, e);	
			}
		}

		// True when the cache still holds data, which keeps eventLoop from sleeping.
		return transaction.isDataAvailable();
	}

	/**
	 * @throws VRDException
	 */
	private void processWork() throws VRDException
	{
		if (driver != null) {
			driver.processWork();
		}
	}

	/**
	 * @throws DSErr
	 */
	private int updateState() throws DSErr
	{
		return updateState(context,getEntryID());
	}

	/**
	 * Traces the transition from the last stored state to the new one when tracing is on, then
	 * stores the new state.
	 */
	private int updateState(JCContext context,long entryID) throws DSErr
	{
		int driverState = this.driverState;
		int newDriverState = MiscDS.getDriverState(context,entryID);

		if (tracer.getLevel() > 0) {
			tracer.trace(STATE_TRANSITION, messageSource,
				NdsConstants.getDriverStateString(driverState, 14),
				NdsConstants.getDriverStateString(newDriverState, 14));
		}

		this.driverState = newDriverState;

		return newDriverState;
	}

	static class DriverRetryException extends Exception
	{
	}

	static class DriverFatalException extends Exception
	{
		DriverFatalException(String message)
		{
			super(message);
		}
	}

	/**
	 * @param transaction
	 * @throws DriverRetryException
	 * @throws DriverFatalException
	 */
	private void submitTransaction(Transaction transaction)
		throws DriverRetryException, DriverFatalException
	{
		try {
			DSEEventInfo event = transaction.getEndTransaction();
			if (event == null) {
				// nothing to submit
				return;
			}

			if (event.getType() == 10) {
				tracer.trace(REQUEST_RESYNC, messageSource);
				try {
					MiscDS.resyncDriver(context,getEntryID(),event.getSeconds());
				} catch (DSErr e) {
		      			StatusLog.logError(9082, e);
				}
			} else {
				driver.submitTransaction(transaction);
			}
		} catch (VRDException e) {
			StatusLog.log(e);

			if (e.isRetry()) {
				if (retryExpirationTime == null) {
					driver.setDriverRetryDelay();
				}
				throw new DriverRetryException();
			} else if (e.isFatal()) {
				throw new DriverFatalException(e.getMessage());
			} else {
	      			StatusLog.logError(9083, e);
			}
		} catch (Throwable t) {
      			StatusLog.logError(9083, t);
		}
	}

	/**
	 * Runs driver activation once. The flag is set only on success, so a retry, fatal or logged
	 * failure means the next call tries again.
	 */
	private void initActivation() throws DriverRetryException, DriverFatalException
	{
		if (activationInitialized) {
			return;
		}

		try {
			driver.initActivation();
			activationInitialized = true;
		} catch (VRDException e) {
			StatusLog.log(e);

			if (e.isRetry()) {
				throw new DriverRetryException();
			} else if (e.isFatal()) {
				throw new DriverFatalException(e.getMessage());
			} else {
	      			StatusLog.logError(9083, e);
			}
		} catch (Throwable t) {
      			StatusLog.logError(9083, t);
		}
	}

	/**
	 * @see CheckAbort#abort()
	 * @return boolean
	 */
	public boolean abort()
	{
		return shuttingDown;
	}

	/**
	 * @param millis
	 */
	private void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// NO-OP
		}
	}

	/**
	 * State 0 is logged at level 2 and all other states at level 0; the persistent event code is
	 * 34 for state 2 and 35 otherwise.
	 */
	private void logDriverState(int state)
	{
		String msg = messageSource.getMessage(STATUS_STATE_CHANGE, new Object[] { DxConst.getDriverStateString(state)});
		int level = 0;
		if (state == 0) {
			level = 2;
		}
		Document doc = NdsDtd.createStatusDocument(level,null,msg);
		Element statusElement = XdsUtil.getFirstElementByTagNameNS(doc,null,"status");
		statusElement.setAttributeNS(null,"type","driver-status");
		StatusLog.addLogDataElements(statusElement);
		PersistentLog.logEvent((state == 2) ? 34 : 35,
			Events.convertLevel(level),getDN(),Events.SLASH_NOTATION,"DirXML-State",
			null,null,msg,state,0,statusElement);
	}


	/**
	 * Hands one action from a caller thread to the worker; the caller waits on this object's
	 * monitor.
	 */
	private static class ActionEntry
	{
		Document action;
		Document result;
		/**
		 * Set by both setResult and releaseWaiting, so the waiting loop ends even when no result
		 * is set.
		 */
		boolean released;
		
		ActionEntry(Document action)
		{
			this.action = action;
			result = null;
		}
		
		Document getAction()
		{
			return action;
		}

		/**
		 * Waits until the result is set or releaseWaiting is called; a null result, or none,
		 * is returned as null, which submitAction treats as a failed action.
		 */
		Document getResult()
		{
			synchronized(this) {
				// The loop guards against spurious wakeups and interrupts, which only restart the
				// wait.
				while (result == null && !released) {
					try {
						wait();					
					} catch (InterruptedException e) {
						// no-op
					}
				}
				return result;
			}
		}
		
		/**
		 * A null driver result still releases the waiter, which then sees null.
		 */
		void setResult(Document result)
		{
			synchronized(this) {
				this.result = result;
				released = true;
				notifyAll();
			}
		}
		
		void releaseWaiting()
		{
			synchronized(this) {
				released = true;
				notifyAll();
			}		
		}
	}
}
