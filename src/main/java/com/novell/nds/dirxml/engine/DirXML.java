package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.Trace;
import com.novell.nds.dirxml.engine.command.DirXMLCommands;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.nds.dirxml.engine.verb.DirXMLVerbs;

import java.util.ArrayList;
import java.util.List;

import novell.jclient.JCContext;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoCB;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCListFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JClient;

/**
 * The engine as the directory server host loads and unloads it.
 *
 * Until startup() has run the engine is external: it runs without a local
 * directory (the rule tester, Submitter, tests), so status is not written to
 * the directory's log and DNs are not resolved locally.
 */
public final class DirXML
{
	/** How long shutdown waits for the drivers to stop, in milliseconds */
	private static final long SHUTDOWN_TIMEOUT = 60000L;
	/** How often shutdown looks whether the drivers have stopped, in milliseconds */
	private static final long SHUTDOWN_POLL = 500L;

	/** False once startup has run in the host */
	private static boolean external = true;
	/** True while (and after) the engine shuts down */
	private static boolean shuttingDown = false;

	private DirXML()
	{
	}

	/**
	 * @return true when the engine runs outside the directory server host
	 */
	public static boolean isExternal()
	{
		return external;
	}

	/**
	 * @return true once shutdown has begun
	 */
	public static boolean isShuttingDown()
	{
		return shuttingDown;
	}

	/**
	 * Starts the engine in the host: URL handlers, driver trace, trace, log,
	 * schema cache, the driver monitor (drivers start from its events), the
	 * verbs and the commands; then requests the start of each driver of the
	 * driver set whose start option is automatic.
	 *
	 * @throws VRDException 9067 if an initialization fails
	 */
	public static synchronized void startup() throws VRDException
	{
		// Cleared so that a startup after an earlier shutdown in the same process is not reported
		// as shutting down.
		shuttingDown = false;
		// Set before the initializations below, so isExternal already reports false while they
		// run.
		external = false;
		try {
			NDSURLConnection.enableURLHandlers();
			Trace.registerImpl(TraceImpl.class, 10.0);
			EngineTrace.initialize();
			PersistentLog.initialize();
			SchemaCache.init(null);
			DriverEventMonitor.initialize();
			// The first call (from EngineTrace.initialize) ran before the monitor existed, so its
			// registration for trace changes was lost.
			ConfigAbstraction.initializeXSLTrace();
			DirXMLVerbs.initialize();
			DirXMLCommands.initialize();
			DirXMLCommands.processCommands();
		} catch (Throwable t) {
			// Any failure, an Error included, is logged and rethrown as 9067, and no driver is
			// started.
			StatusLog.logError(9067, t);
			throw new VRDException(9067, t);
		}
		// Outside the try: startDrivers logs its own failures, so startup still returns normally
		// when no driver could be started.
		startDrivers();
	}

	/**
	 * Sets the state of each stopped driver of the driver set with start option
	 * 1 (automatic) to 1 (starting); the state change starts it.
	 */
	private static void startDrivers()
	{
		JCContext ctx = null;
		try {
			ctx = MiscDS.createLocalContext();
			ctx.setEntryID(MiscDS.getDriverSetID(ctx));

			final List drivers = new ArrayList();
			JCListFilter lf = new JCListFilter(false, true, false, false, "DirXML-Driver", "", new JCTimestamp());
			JClient.listToCB(ctx, lf, 8194, new JCEntryInfoCB() {
				public int entryInfoCallback(JCContext context, JCEntryInfo entryInfo) {
					try {
						// Ids are only collected here; the start options and states are read and
						// changed after the listing has ended.
						drivers.add(new Long(entryInfo.getEntryID()));
						return 0;
					} catch (JCEntryInfoEmptyFieldException e) {
						// An entry without an id answers 9004 to listToCB instead of 0.
						return 9004;
					}
				}
			});

			for (int i = 0; i < drivers.size(); i++) {
				long id = ((Long)drivers.get(i)).longValue();
				// Only stopped drivers (state 0) are set, so a driver already starting or running
				// is not started again.
				if (MiscDS.getDriverStartOption(ctx, id) == 1 && MiscDS.getDriverState(ctx, id) == 0) {
					MiscDS.setDriverState(ctx, id, 1);
				}
			}
		} catch (Throwable t) {
			StatusLog.logError(9109, t);
		} finally {
			if (ctx != null) {
				ctx.free();
			}
		}
	}

	/**
	 * Stops the drivers, waits for them to end and cleans up what startup
	 * initialized.
	 */
	public static synchronized void shutdown()
	{
		// Set first, so isShuttingDown is true for everything that runs while the drivers stop.
		shuttingDown = true;
		try {
			// Drivers start from the monitor's events, so it is shut down before the drivers are
			// stopped.
			DriverEventMonitor.shutdown();
			JCContext ctx = MiscDS.createLocalContext();
			try {
				DriverList.stopAllDrivers(ctx);
			} finally {
				ctx.free();
			}

			// Waits at most 60000 ms, looking every 500 ms (about 120 looks); on timeout 9068 is
			// logged and the cleanup runs anyway.
			long end = System.currentTimeMillis() + SHUTDOWN_TIMEOUT;
			while (!DriverList.isEmpty()) {
				if (System.currentTimeMillis() >= end) {
					StatusLog.logError(9068);
					break;
				}
				// An interrupt ends the wait through the catch below and is logged as 9069.
				Thread.sleep(SHUTDOWN_POLL);
			}
		} catch (Throwable t) {
			StatusLog.logError(9069, t);
		}

		// Runs even when stopping failed, in the reverse order of the initializations in startup.
		DirXMLCommands.cleanup();
		DirXMLVerbs.cleanup();
		DriverEventMonitor.cleanup();
		SchemaCache.cleanup();
		PersistentLog.cleanup();
		EngineTrace.cleanup();
	}
}
