package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.DriverShim;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.cache.Transaction;
import com.novell.nds.dirxml.engine.classloader.OurLoader;
import com.novell.nds.dirxml.engine.event.DSEEventInfo;
import com.novell.nds.dirxml.engine.rules.RuleStaticContext;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.nds.io.NDSStreamAttributeOutputStream;
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.util.ExpandedQName;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import novell.jclient.JCContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class for managing the lifetime of a driver.
 */
public class Driver {
    /**
     * The "channel" to use for a rule
     */
    public static final int CHANNEL_ENGINE = 0;

    /**
     * The "channel" to use for a rule
     */
    public static final int CHANNEL_SUBSCRIBER = 1;

    /**
     * The "channel" to use for a rule
     */
    public static final int CHANNEL_PUBLISHER = 2;


    public static final String GCV_TREENAME = "dirxml.auto.treename";
    public static final String GCV_DRIVERDN = "dirxml.auto.driverdn";
    public static final String GCV_DRIVERGUID = "dirxml.auto.driverguid";


    /** Waiting for driver init before shutting down the driver */
    protected static final String WAITING_FOR_DRIVER_INIT_FOR_SHUTDOWN = "dt_wfdifs";
    /** starting a transaction */
    protected static final String START_TRANSACTION = "dt_sxact";
    /** discarding a transaction since the driver is disabled */
    protected static final String DISCARDING_TRANSACTION_DISABLED = "dt_ddact";
    /** discarding a transaction that is empty after optimizing */
    protected static final String DISCARDING_TRANSACTION_OPTIMIZE = "dt_doact";
    /** discarding a transaction due to end transaction is deleted */
    protected static final String DISCARDING_TRANSACTION_DELETED = "dt_ddent";
    /** processing transaction events */
    protected static final String PROCESSING_TRANSACTION_EVENTS = "dt_pxact";
    /** ending a transaction */
    protected static final String END_TRANSACTION = "dt_exact";
    /**
     * Calling driver shim shutdown
     * {0} is the driver DN
     */
    protected static final String SHUTTING_DOWN_DRIVER = "dt_sddrv";
    /** shutdown return document trace is coming */
    protected static final String SHIM_SHUTDOWN_RETURNED = "dt_ssdret";
    /** We are waiting for the publisher thread to terminate */
    protected static final String WAITING_FOR_PUBLISHER_TERMINATION = "dt_wfpth";
    /** The publisher thread has refused to terminate now */
    protected static final String PUBLISHER_THREAD_NO_TERMINATE = "dt_pthnt";
    /**
     * The publisher thread has terminated now
     */
    protected static final String PUBLISHER_THREAD_TERMINATED = "dt_ptht";
    /** loading driver shim, actually a Java class */
    protected static final String LOADING_JAVA_SHIM = "dt_ljshm";
    /** loading driver shim, actually a C library */
    protected static final String LOADING_NATIVE_SHIM = "dt_lnshm";
    /** driver shim init is being invoked */
    protected static final String INIT_DRIVER_SHIM = "dt_idrvshm";
    /** driver shim get schema is being invoked */
    protected static final String CALLING_GET_SCHEMA = "dt_cdrvgs";
    /** driver shim init returned */
    protected static final String DRIVER_SHIM_INIT_RETURNED = "dt_idrvret";
    /** driver shim get schema returned */
    protected static final String GET_SCHEMA_RETURNED = "dt_drvgsret";
    /** about to inject user agent doc */
    protected static final String INJECTING_USER_AGENT_DOC = "dt_drvuadoc";
    /** The driver appliction DN delimiters are changed to ... */
    protected static final String APP_DN_FORM = "dt_appdn";

    private static final int MAX_WAIT_ITERATIONS = 600;
    private static final int WAIT_SLEEP_TIME = 100;
    private static final int WAIT_TRACE_COUNT = 50;

    static final int DRIVER_EVENT_UPDATE_TRACE = 1;
    static final int DRIVER_EVENT_RELOAD = 2;
    static final int DRIVER_EVENT_UPDATE_LOG_LEVEL = 3;



    static final int INIT_STATE_DOWN = 0x0;
    static final int INIT_STATE_DRIVER_INIT = 0x1;
    static final int INIT_STATE_SUBSCRIBER_INIT = 0x2;
    static final int INIT_STATE_PUBLISHER_INIT = 0x4;
    static final int INIT_STATE_PUBLISHER_START = 0x8;
    static final int INIT_STATE_ABORT = 0x10;
    /**
     * UP is the OR of the four init bits 0x1|0x2|0x4|0x8; ABORT lies outside that mask, so isUp
     * stays false after an abort.
     */
    static final int INIT_STATE_UP = 0xF;


    protected DriverEntry driverEntry;

    /** The registry, the configuration interface */
    protected ConfigAbstraction registry;
    /** Set true when shutting down */
    protected boolean shuttingDown = false;
    /** have we checked driver id? */
    protected boolean checkedDriverId = false;
    /** The tracer */
    protected EngineTrace tracer;
    /** Init state */
    protected int initState = INIT_STATE_DOWN;
    /** Our localized messages */
    protected static LocalizedMessageSource messageSource =
        new LocalizedMessageSource("com.novell.nds.dirxml.engine.Driver");
    /** My tread group */
    ThreadGroup driverGroup;
    /** The worker thread, which is really the thread that created me */
    Thread workerThread;

    /** ndsDoc document used to build output messages */
    protected Document ndsDoc = null;
    /** input element used to build output messages */
    protected Element ndInput = null;

    /** Driver shim (interface to driver) */
    protected DriverShim driverShim = null;
    /** Subscription shim (interface to engine) */
    protected SubscriptionShim subscriptionShim = null;
    /** The publisher */
    protected Publisher publisher = null;
    /** The subscriber */
    protected Subscriber subscriber = null;
    /** The context for attributes and such */
    protected JCContext context;
    /** Gate for the shutting down stuff */
    protected Object sdGate = new Object();
    /** Time we started up */
    protected Date startTime = null;


    /** ID of last replicated move event processed */
    protected long replicatedMoveID = -1;

    /** The driver name */
    protected String driverName = null;

    /** the work manager for this driver */
    WorkManager workManager = null;

    /** Isthe driver trusted to handle sensitive data */
    private boolean isTrustedDriver = false;
    /** The output key used to encrypt passwords */
    private byte[] outKey = null;
    /** The output key used to decrypt passwords coming from the shim. */
    private byte[] inKey = null;


    /** List of nds attribute names that should be encrypted */
    private static String[] sensitiveAttrs = {
        "Private Key",
        "CA Private Key",
        "Passwords Used"
    };

    /** List of nspm attribute names that should be encrypted */
    private static String[] nspmSensitiveAttrs = {
        "nspmPassword",
        "nspmDistributionPassword",
        "SAS:Login Configuration"
    };

    static {
        // Builds the list of sensitive attribute names, base names first and then nspm names.
        // Trace and event output use it to pick out the sensitive values.
        Trace_DOMWriter.AttributeEntry[] sensitiveAttrEntries = new Trace_DOMWriter.AttributeEntry[
              sensitiveAttrs.length + nspmSensitiveAttrs.length
        ];

        for (int i = 0; i < sensitiveAttrs.length; i++) {
            sensitiveAttrEntries[i] =
                new Trace_DOMWriter.AttributeEntry("attr-name", sensitiveAttrs[i]);
        }
        for (int i = 0; i < nspmSensitiveAttrs.length; i++) {
            sensitiveAttrEntries[i + sensitiveAttrs.length] =
                new Trace_DOMWriter.AttributeEntry("attr-name", nspmSensitiveAttrs[i]);
        }


        // Password elements are matched by name alone; attribute-bearing elements count only when
        // their attr-name is in the list.
        Trace_DOMWriter.ElementEntry[] sensitiveElems = {
            new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "password"), null),
            new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "check-password"), null),
            new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "old-password"), null),
            new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "add-attr"), sensitiveAttrEntries),
            new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "modify-attr"), sensitiveAttrEntries),
            new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "search-attr"), sensitiveAttrEntries),
            new Trace_DOMWriter.ElementEntry(new ExpandedQName("", "attr"), sensitiveAttrEntries)
        };

        Map sensitiveElems2 = new HashMap();
        for (int i = 0; i < sensitiveElems.length; i++) {
            sensitiveElems2.put(sensitiveElems[i].getName(), sensitiveElems[i]);
        }
        // Both tracers share one map keyed by element name.
        EngineTrace.setSensitiveElements(sensitiveElems2);
        Events.setSensitiveElements(sensitiveElems2);
    }

    /** Frequently used static context */
    private RuleStaticContext fromNDSStaticContext;
    /** Frequently used static context */
    private RuleStaticContext fromAppStaticContext;


    /**
     * Construct an instance of the driver, connecting to shim, opening
     * driver, publishing etc.
     * @param driverEntry The entry that owns this driver
     * @param schemaOnly true => only fetch schema from the driver
     */
    Driver(DriverEntry driverEntry, boolean schemaOnly)
    throws VRDException {
        this.driverEntry = driverEntry;
        registry = driverEntry.getRegistry();
        tracer = registry.getTracer();
        // The tracer is registered both for the thread group and for the current thread, so other
        // code running in this driver can find it.
        ThreadGroupVars.put("default-tracer", tracer);
        ThreadVars.put("default-tracer", tracer);
        driverGroup = Thread.currentThread().getThreadGroup();
        workerThread = Thread.currentThread();

        try {
            // set current thread to use our class loader
            // so that shim classes can be loaded
            OurLoader.getLoader().refresh();
            // Class loader errors are ignored; shim loading later reports its own failure.
            OurLoader.getLoader().setAsCurrentThreadContextClassLoader();
        } catch (Throwable e) {
        }

        try {
            SchemaCache.refresh(null);
            initialize(schemaOnly);
        } catch (Throwable t) {
            StatusLog.log(t);
            // Every failure is logged, then surfaced as a VRDException with any other type
            // wrapped.
            if (!(t instanceof VRDException)) {
                throw new VRDException(t);
            } else {
                throw (VRDException)t;
            }
        }
    }

    /**
     * Initialize the driver, in this thread.
     */
    protected void initialize(boolean schemaOnly)
    throws Throwable {
        boolean fullInit = false;

        try {
            if (schemaOnly) {
                getShimSchema(registry.loadAppSchemaDef());
            } else {
                startShim();
                fullInit = true;
                context = registry.getContext();
            }
        } catch (Throwable t) {
            // Cleanup is only tried after startShim returned, because only then can a running shim
            // and publisher exist.
            if (fullInit) {
                // never let an existing shim mess us up
                // if we're also in trouble
                try {
                    waitForDriverUp();
                    shutdown();
                } catch (Throwable t2) {
                    ;
                }
            }
            // ABORT stops any thread blocked in waitForDriverUp from waiting out the full timeout.
            setInitState(INIT_STATE_ABORT);
            throw t;
        }
    }

    /**
     * wait for the driver startup thread to finish bringing up the driver
     */
    void waitForDriverUp() {
        try {
            int count = 0;
            boolean trace = false;
            int state;
            // Waits while startup is in progress: the state is neither DOWN, nor has it all four
            // UP bits (driver, subscriber, publisher init and publisher start), nor is ABORT set.
            // Polls every 100 ms for at most 600 rounds, about 60 seconds.
            while (
                (state = getInitState()) != INIT_STATE_DOWN
                    && (state & INIT_STATE_UP) != INIT_STATE_UP
                    && (state & INIT_STATE_ABORT) == 0
                    && count < MAX_WAIT_ITERATIONS
            ) {
                trace = true;
                // Traces on the first round and then every 50 rounds, about every 5 seconds.
                if ((count++ % WAIT_TRACE_COUNT) == 0) {
                    tracer.trace(WAITING_FOR_DRIVER_INIT_FOR_SHUTDOWN, messageSource);
                }
                Thread.sleep(WAIT_SLEEP_TIME);
            }
            // Reaching the limit means startup never finished; the error is logged here, not
            // thrown, so shutdown still goes ahead.
            if (count >= MAX_WAIT_ITERATIONS) {
                throw new VRDException(9055);
            }
            // The extra second after a wait lets the startup thread finish whatever follows its
            // last state change.
            if (trace) {
                // if we had to wait for driver to startup, give it a
                // little more time
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // don't care
        } catch (VRDException e) {
            StatusLog.log(e);
        }
    }

    /**
     * Build document based on transaction.
     */
    private boolean buildDocument(Transaction transaction)
    throws VRDException {
        String driverDN = (String)ThreadGroupVars.get(driverGroup, "vrDriverDN");

        DSEEventInfo endInfo = transaction.getEndTransaction();
        // A transaction without an end event is an error; its first event, if any, goes into the
        // message.
        if (endInfo == null) {
            String mess = "";
            Iterator iter = transaction.iterator();
            if (iter.hasNext()) {
                mess = ((DSEEventInfo)iter.next()).toString();
            }
            throw new VRDException(9017, mess);
        }

        // Flag bit 1 on the end event selects move handling; no XML is built for the regular path
        // in that case.
        if ((endInfo.getFlags() & 1) != 0) {
            return specialMoveHandling(endInfo);
        }

        Element[] ndsElems = { ndInput };

        Element[] nodeList =
            endInfo.toXML(context, driverDN, tracer, ndsElems, endInfo);

        // If the end event is a rename but is not the first event,
        // rebuild it as a plain modify entry.
        if (endInfo.getType() == DSEEventInfo.DXET_RENAME_ENTRY) {
            // The transaction's first event is compared by identity with the end event.
            if (transaction.iterator().next() != endInfo) {
                DSEEventInfo newInfo =
                    DSEEventInfo.constructModifyEntry(
                        endInfo.getObjectID().getEntryID(),
                        endInfo.getEventID(),
                        endInfo.getTimestamp()
                    );
                nodeList = newInfo.toXML(context, driverDN, tracer, ndsElems, newInfo);
            }
        }

        if (endInfo.getType() == DSEEventInfo.DXET_REMOVE_ENTRY) {
            // save association information
            saveDeleteAssociations(endInfo);
        }
        // An empty or null result from the end event means nothing is sent, and the caller traces
        // the transaction as discarded.
        if (nodeList != null && nodeList.length >= 1) {
            Iterator iter = transaction.iterator();
            while (iter.hasNext()) {
                DSEEventInfo info = (DSEEventInfo)iter.next();
                // Events are emitted in transaction order up to, but not including, the end event,
                // which was already turned into XML above. If the end event appears early, the
                // events after it are dropped.
                if (info == endInfo) { // don't repeat end transaction
                    break;
                }
                // Only the names in sensitiveAttrs are checked here; the nspm names are not part
                // of this check.
                if (
                    info.getAttrValue() != null
                       && isSensitiveData(info.getAttrValue().getAttrName())
                ) {
                    // Sensitive attribute values go only to trusted drivers, and encrypted with
                    // the out key; for others the value is left out and a warning is logged.
                    if (!isTrustedDriver) {
                        // driver isn't trusted, so don't send along sensitive data
                        StatusLog.logWarning(
                            8000,
                            info.getAttrValue().getAttrName()
                        );
                        continue;
                    }
                    else {
                        // trusted driver, encrypt sensitive data and proceed
                        info.getAttrValue().encrypt(outKey);
                    }
                }

                info.toXML(context, driverDN, tracer, nodeList, endInfo);
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Handling for a move.
     * Records replicated moves.
     */
    private boolean specialMoveHandling(DSEEventInfo endInfo)
    throws VRDException {
        long entryID = endInfo.getObjectID().getEntryID();
        switch (endInfo.getType()) {
            // A type-3 end event consumes a pending replicated move recorded earlier by a type-6
            // event for the same entry. On success the entry ID is kept in replicatedMoveID so
            // submitTransaction's finally clears it after processing.
            case 3:
                String oldDN = workManager.getReplicatedMove(entryID);
                if (oldDN != null) {
                    // this is the result of a replicated rename
                    Element[] ndsElems = { ndInput };
                    String driverDN =
                        (String)ThreadGroupVars.get(driverGroup, "vrDriverDN");
                    DSEEventInfo moveInfo =
                        DSEEventInfo.constructMoveEntry(
                            entryID, oldDN, endInfo.getEventID()
                        );

                    Element[] nodeList =
                        moveInfo.toXML(context, driverDN, tracer, ndsElems, moveInfo);

                    if (nodeList != null && nodeList.length != 0) {
                        replicatedMoveID = entryID;
                        return true;
                    } else {
                        // Nothing was built, so the pending move is dropped at once.
                        workManager.removeReplicatedMove(entryID);
                        return false;
                    }
                }
                return false;
            case 6:
                // A type-6 event only records the old DN for a later type-3 event and sends
                // nothing.
                workManager.addReplicatedMove(entryID, endInfo.getOldDN());
                return false;
        }
        // Other types fall through as true, but no XML was built for them here.
        return true;
    }

    /**
     * Save information for a deleted object
     */
    private void saveDeleteAssociations(DSEEventInfo endInfo)
    throws VRDException {
        // The previous value is removed first, so an object without associations leaves no stale
        // entry.
        workManager.removeVariable("dirxml.engine.lastdeleted");

        DSEEventInfo.AssociationValue[] assocs =
            endInfo.getObjectID().getAssociations();

        if (assocs == null || assocs.length == 0) {
            return;
        }

        // Layout is the DN at index 0, followed by each association value; for example 2
        // associations give a 3-element array.
        String[] lastDeleted = new String[assocs.length + 1];

        lastDeleted[0] = endInfo.getObjectID().getDN();
        for (int i = 0; i < assocs.length; i++) {
            lastDeleted[i + 1] = assocs[i].getValue();
        }

        workManager.addVariable("dirxml.engine.lastdeleted", lastDeleted);
    }

    /**
     * Prepare for activation, a one-time thing per shim instance.
     */
    void initActivation()
    throws VRDException {
        if (!checkedDriverId) {
            try {
                subscriber.checkDriverId();
                checkedDriverId = true;
            } catch (VRDException e) {
                // A non-retry failure marks the check done and requests shutdown so it is not
                // repeated. A retryable failure leaves the check pending and waits 30 before the
                // next try.
                if (!e.isRetry()) {
                    // fatal error, don't retry
                    checkedDriverId = true;
                    killDriver();
                } else {
                    // set delay and re-try later
                    driverEntry.setRetryDelay(30);
                }
                throw e;
            }
        }
    }

    /**
     * Submit a transaction of events.
     * Send any data to the driver shim.
     */
    void submitTransaction(Transaction transaction)
    throws VRDException {
        try {
            tracer.trace(START_TRANSACTION, messageSource);

            // optimize the transaction before processing
            transaction.optimize();
            if (!transaction.isEmpty()) {
                ndInput = NdsDtd.createDoc("input");
                ndsDoc = ndInput.getOwnerDocument();
                if (buildDocument(transaction)) {
                    // doc should always be filled in here
                    tracer.trace(PROCESSING_TRANSACTION_EVENTS, messageSource);

                    subscriber.processEvents(ndsDoc);
                    tracer.trace(END_TRANSACTION, messageSource);
                } else {
                    tracer.trace(DISCARDING_TRANSACTION_DISABLED, messageSource);
                }
            } else {
                tracer.trace(DISCARDING_TRANSACTION_OPTIMIZE, messageSource);
            }

        } catch (VRDException e) {
            // Error 9154 means the end entry was deleted; the transaction is dropped quietly and
            // its pending replicated move is cleared.
            if (e.getErrorCode() == 9154) {
                // end transaction entry was deleted, ignore transaction
                tracer.trace(DISCARDING_TRANSACTION_DELETED, messageSource);
                long entryID = transaction.getEndTransaction().getObjectID().getEntryID();
                workManager.removeReplicatedMove(entryID);
                return;
            } else {
                // On a fatal or retry error the move ID is reset before finally runs, so the
                // pending move stays in the work manager for the retried transaction.
                if (e.isFatal() || e.isRetry()) {
                    replicatedMoveID = -1;
                }
                // If we had an error, don't re-try to process move
                throw e;
            }
        } catch (Throwable e) {
            throw new VRDException(9080, e);
        } finally {
            // The per-transaction document is released on every path so it is never reused by the
            // next transaction.
            ndInput = null;
            ndsDoc = null;
            if (replicatedMoveID != -1) {
                workManager.removeReplicatedMove(replicatedMoveID);
                replicatedMoveID = -1;
            }
        }
    }

    /**
     * Submit an action for the driver.
     */
    Document submitAction(Document inDoc) {

        // Status starts at the info level and becomes the error level on any failure; whatever the
        // outcome, the event is recorded in the persistent log.
        int status = Events.LOG_INFO;
        int errorCode = 0;
        try {
            tracer.trace(INJECTING_USER_AGENT_DOC, messageSource);
            return subscriber.execute(inDoc, true, true, true);
        } catch (VRDException e) {
            Document statusDoc = NdsDtd.createStatusDocument(e, null);
            status = Events.LOG_ERROR;
            errorCode = e.getErrorCode();
            return statusDoc;
        } catch (Throwable t) {
            Document statusDoc = NdsDtd.createStatusDocument(t, null);
            status = Events.LOG_ERROR;
            errorCode = 9010;
            return statusDoc;
        } finally {
            PersistentLog.logEvent(
                31, status, null, 0L, null,
                null, null, null, 0L,
                errorCode, inDoc.getDocumentElement()
            );
        }
    }

    /**
     * Shutdown the driver, so we can kill this thread.
     * @throws VRDException on error
     */
    void shutdown()
    throws VRDException {
        // make sure we're running before trying to shutdown
        waitForDriverUp();
        String driverDN = (String)ThreadGroupVars.get(driverGroup, "vrDriverDN");
        tracer.trace(SHUTTING_DOWN_DRIVER, messageSource, driverDN);
        synchronized (sdGate) {
            shuttingDown = true;
        }
        if (driverShim != null) {
            XmlDocument status = null;
            // status is always null here, so neither this trace runs nor does the shim get a
            // status document.
            if (status != null && tracer.getLevel() > 1) {
                tracer.trace(status);
            }
            XmlDocument out = driverShim.shutdown(status);
            if (tracer.getLevel() > 1) {
                // dump driver-state
                tracer.trace(SHIM_SHUTDOWN_RETURNED, messageSource);
                tracer.trace(out);
            }

            // save driver state from output
            if (out != null)  {
                try {
                    registry.writeDriverState(out.getDocumentNS(), "output");
                } catch (Exception e) {
                    StatusLog.log(e);
                }
            }
            if (subscriber != null) {
                subscriber.shutdown();
                subscriber = null;
            }
            if (publisher != null) {
                tracer.trace(WAITING_FOR_PUBLISHER_TERMINATION, messageSource);
                // If the publisher thread does not end within 30 seconds, shuttingDown is cleared
                // so a later reset is still possible; the publisher is shut down and released
                // either way.
                if (!publisher.waitForThreadEnd(30000)) {
                    tracer.trace(PUBLISHER_THREAD_NO_TERMINATE, messageSource);
                    // thread is still running, allow reset to occur later
                    shuttingDown = false;
                } else {
                    tracer.trace(PUBLISHER_THREAD_TERMINATED, messageSource);
                }
                publisher.shutdown();
                publisher = null;
            }
            driverShim = null;
            registry.setAppSchema(null);

            ThreadGroupVars.remove("subscriber");
            ThreadGroupVars.remove("publisher");
            ThreadGroupVars.remove("default-tracer");

            if (context != null) {
                context.free();
                context = null;
            }
        }
        if (workManager != null) {
            workManager.cleanup();
            workManager = null;
        }
        // Setting the state to DOWN last releases any waitForDriverUp callers only after cleanup
        // has finished.
        synchronized (sdGate) {
            initState = INIT_STATE_DOWN;
        }
    }

    /**
     * are we shutting down?
     */
    protected boolean isShuttingDown() {
        synchronized (sdGate) {
            return shuttingDown;
        }
    }

    /**
     * get init state.
     */
    protected int getInitState() {
        synchronized (sdGate) {
            return initState;
        }
    }

    /**
     * set init state bits.
     * @param state state bits to set
     */
    void setInitState(int state) {
        synchronized (sdGate) {
            // Bits are only ever ORed in; only shutdown resets the state to DOWN.
            this.initState |= state;
        }
    }


    /**
     * have we started the driver?
     */
    protected boolean isStarted() {
        synchronized (sdGate) {
            return initState != INIT_STATE_DOWN;
        }
    }
    /**
     * are we up and running?
     */
    protected boolean isUp() {
        synchronized (sdGate) {
            return (initState & INIT_STATE_UP) == INIT_STATE_UP;
        }
    }

    /**
     * Check for driver shim error
     * @return highest status level found in the document
     * @throws VRDException on fatal or retry error
     */
    public static int checkShimError(XmlDocument doc, boolean log)
    throws VRDException {
        if (doc != null) {
            return checkShimError(doc.getDocumentNS(), log);
        }
        return 0;
    }

    /**
     * Check the status elements of a document for driver shim errors
     */
    public static int checkShimError(Document doc, boolean log)
    throws VRDException {
        if (doc == null) {
            return 0;
        }

        NodeList nl = doc.getElementsByTagNameNS(null, "status");
        if (nl.item(0) == null) {
            return 0;
        }
        int i = 0;
        Element status;
        int statusLevel;
        int highestStatusLevel = 0;
        // Every status element is scanned. Level 4 and level 1 throw at once with codes 9005 and
        // 9006; otherwise the highest level seen is returned. Logging happens before the throw, so
        // the failing status is also logged.
        while ((status = (Element)nl.item(i++)) != null) {
            statusLevel = NdsDtd.getStatusLevel(status);
            if (log && statusLevel != 0) {
                StatusLog.log(status);
            }
            if (statusLevel == 4) {
                throw new VRDException(9005, StatusLog.getStatusMessage(status));
            } else if (statusLevel == 1) {
                throw new VRDException(9006, StatusLog.getStatusMessage(status));
            }
            if (highestStatusLevel < statusLevel) {
                highestStatusLevel = statusLevel;
            }
        }
        return highestStatusLevel;
    }

    /**
     * Kill this driver after current event, and make it disabled.
     */
    protected void killDriver() {
        driverEntry.setRequestShutdown();
    }

    /**
     * Set retry delay time
     */
    protected void setDriverRetryDelay() {
        driverEntry.setRetryDelay(registry.getECVs().getRetryInterval());
    }

    /**
     * write a driver id
     * @param uuid id string
     * @param keyThis key value
     */
    protected void writeDriverId(String uuid, int keyThis) {
        driverEntry.writeDriverID(keyThis, uuid);
    }

    /**
     * Add work that previously was saved from publisher calls.
     */
    synchronized void addWork(int type, Document doc) {
        try {
            workManager.addWork(type, doc);
        } catch (VRDException e) {
            StatusLog.log(e);
        }
    }

    /**
     * Check for previously saved work and process it.
     * @throws VRDException only for an error with the work manager
     */
    void processWork()
    throws VRDException {
        // No work is taken while the driver is in its retry delay.
        if (driverEntry.inRetryDelay()) {
            return;
        }
        WorkManager.WorkEntry work = null;
        if ((work = workManager.getWork()) != null) {
            try {
                subscriber.processWork(work);
            } catch (Throwable t) {
                if (t instanceof VRDException) {
                    VRDException e = (VRDException)t;
                    // log all exceptions
                    StatusLog.log(e);
                    // On a retryable error the entry is left queued and retried after the delay.
                    // Any other failure, or success, removes it, so a non-retry error discards the
                    // work.
                    if (e.isRetry()) {
                        // set delay and re-try later
                        setDriverRetryDelay();

                        // so we don't remove and discard it now.
                        // try again for this entry later
                        return;
                    }
                } else {
                    StatusLog.log(t);
                }
            }

            workManager.removeWork();
        }
    }

    /**
     * Load (construct) a driver shim.
     */
    protected DriverShim loadShim()
    throws Exception {
        DriverShim shim = null;
        driverName = registry.getJavaDriverName();
        if (driverName != null) {
            tracer.trace(LOADING_JAVA_SHIM, messageSource, driverName);

            shim =
                (DriverShim)OurLoader
                .getLoader()
                .loadClass(driverName)
                .getDeclaredConstructor()
                .newInstance();

            // only these java drivers are trusted
            isTrustedDriver =
                driverName.equals("com.novell.nds.dirxml.driver.nds.DriverShimImpl")
                || driverName.equals("com.novell.nds.dirxml.driver.legacynds.LegacyNDSDriverShim");
        } else {
            driverName = registry.getCDriverName();

            if (driverName == null) {
                throw new VRDException(9003);
            }

            tracer.trace(LOADING_NATIVE_SHIM, messageSource, driverName);

            shim = new NativeDriverShim(driverName, tracer);
        }

        // generate out key if the shim is trusted
        if (isTrustedDriver) {
            outKey = createOutKey();
        }

        return shim;
    }

    /**
     * Start the shim.
     * @throws VRDException on error
     */
    protected void startShim()
    throws Exception {
        Element appSchema = null;
        DriverShim newDriverShim = null;

        tracer.trace(INIT_DRIVER_SHIM, messageSource);
        Element appSchemaDef = appSchema = registry.loadAppSchemaDef();
        try {
            // The shim is asked for a schema only when none is stored or the stored one has no
            // class-def; failures are ignored and the stored schema is used instead.
            if (
                appSchemaDef == null
                   || appSchemaDef.getElementsByTagNameNS(null, "class-def").item(0) == null
            ) {
                try {
                    appSchemaDef = getShimSchema(appSchemaDef);
                } catch (Exception e) {
                    // ignore
                }
            }
            if (appSchemaDef == null) {
                StatusLog.logWarning(8001);
                appSchemaDef = appSchema;
            } else if (appSchemaDef.getElementsByTagNameNS(null, "class-def").item(0) == null) {
                StatusLog.logWarning(8001);
            }

            // driverShim is set before init so failure cleanup can find it.
            driverShim = newDriverShim = loadShim();
            startTime = new Date();
            XmlDocument params =
                new XmlDocument(registry.getInitParams("driver-options", "driver-state"));

            tracer.trace(params);

            XmlDocument out = newDriverShim.init(params);
            if (tracer.getLevel() > 1) {
                tracer.trace(DRIVER_SHIM_INIT_RETURNED, messageSource);
                tracer.trace(out);
            }
            if (out != null) {
                // save driver state
                Document outDoc = out.getDocumentNS();
                if (outDoc != null) {
                    registry.writeDriverState(outDoc, "output");
                }

                // Driver state is written before the error check, so it is saved even when init
                // reports an error.
                checkShimError(outDoc, true);
                out = null;
            }
            setInitState(INIT_STATE_DRIVER_INIT);
        } catch (Exception e) {
            // Only native shims are destroyed explicitly; a failed Java shim is left for the
            // garbage collector.
            if (newDriverShim != null && newDriverShim instanceof NativeDriverShim) {
                ((NativeDriverShim)newDriverShim).destroy();
                driverShim = null;
            }
            throw e;
        }

        try {
            workManager = new WorkManager(driverEntry.getEntryID());
            subscriber = new Subscriber(this, registry, newDriverShim.getSubscriptionShim(), tracer);

            // The stored schema passes through the subscriber's input mapping rules before it
            // becomes the app schema.
            if (appSchemaDef != null && subscriber.inputMapper != null) {
                Document doc = subscriber.inputMapper.applyRules(
                    appSchemaDef.getOwnerDocument(),
                    subscriber.nullDynamicContext
                );
                appSchemaDef =
                    XdsUtil.getFirstElementByTagNameNS(doc, null, "schema-def");
            }

            if (appSchemaDef != null) {
                registry.setAppSchema(new AppSchema(appSchemaDef));
            }

            // Delims are set after the app schema, because schema delims take priority over
            // name-based defaults.
            initAppDNDelims();

            publisher = new Publisher(this, registry, newDriverShim.getPublicationShim(), tracer);

            ThreadGroupVars.put("subscriber", subscriber);
            ThreadGroupVars.put("publisher", publisher);

            registry.setContext(true);

            // The publisher thread starts last, after the subscriber and publisher are registered
            // in the thread-group variables.
            publisher.start();
        } catch (Exception e) {
            // Failure after init shuts the shim down before rethrowing.
            newDriverShim.shutdown(null);
            if (newDriverShim instanceof NativeDriverShim) {
                ((NativeDriverShim)newDriverShim).destroy();
                driverShim = null;
            }
            throw e;
        }
    }

    /**
     * Call driver shim to get schema.
     *
     * @param appSchema  Existing schema, or null.  If the driver schema
     *    has no dn format or dn delims, they are copied from it.
     * @return the schema-def from the driver, or null
     */
    protected Element getShimSchema(Element appSchema)
    throws Exception {
        XmlDocument out = null;

        DriverShim shim = loadShim();
        try {
            tracer.trace(CALLING_GET_SCHEMA, messageSource);
            XmlDocument params = new XmlDocument(registry.getInitParams("", ""));

            tracer.trace(params);

            out = shim.getSchema(params);
            if (tracer.getLevel() > 1) {
                tracer.trace(GET_SCHEMA_RETURNED, messageSource);
                tracer.trace(out);
            }

            checkShimError(out, true);
            if (out != null) {
                Document nsDoc = out.getDocumentNS();
                if (nsDoc != null) {
                    Element firstSchema =
                        XdsUtil.getFirstElementByTagNameNS(
                            nsDoc, null, "schema-def"
                        );

                    if (firstSchema != null) {
                        // The earlier dn-format and dn-delims are carried over only when the
                        // driver's schema gives neither.
                        if (
                            firstSchema.getAttributeNS(null, "dn-format").length() == 0
                                && firstSchema.getAttributeNS(null, "dn-delims").length() == 0
                                && appSchema != null
                        ) {
                            // preserve previous dn format
                            XdsUtil.copyAttributeNS(
                                appSchema,
                                null,
                                "dn-format",
                                firstSchema
                            );
                            XdsUtil.copyAttributeNS(
                                appSchema,
                                null,
                                "dn-delims",
                                firstSchema
                            );
                        }
                        // The returned schema is written into the driver object's
                        // DirXML-ApplicationSchema attribute as indented UTF-8 XML with a
                        // declaration.
                        OutputStream ostream =
                            new NDSStreamAttributeOutputStream(
                                registry.getContext(),
                                registry.getDriverDN(),
                                "DirXML-ApplicationSchema"
                            );
                        DOMWriter writer = new DOMWriter(firstSchema, ostream, "UTF-8");
                        writer.setWriteDeclaration(true);
                        writer.setIndent(true);
                        writer.write();
                        ostream.close();
                        return firstSchema;
                    }
                }
            }
        } catch (Throwable e) {
            if (shim != null && shim instanceof NativeDriverShim) {
                ((NativeDriverShim)shim).destroy();
            }
            if (e instanceof Exception) {
                throw (Exception)e;
            }
            throw new VRDException(e);
        }
        return null;
    }

    /**
     * Is this a sensitive data value?
     */
    static boolean isSensitiveData(String attrName) {
        if (attrName != null) {
            for (int i = 0; i < sensitiveAttrs.length; i++) {
                if (attrName.equals(sensitiveAttrs[i])) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * See if the attr is nspm data (in the sense of
     * being a password or associated data).
     */
    static boolean isSensitiveNSPMData(String attrName) {
        if (attrName != null) {
            for (int i = 0; i < nspmSensitiveAttrs.length; i++) {
                if (attrName.equals(nspmSensitiveAttrs[i])) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * See if the attr is either sensitive data or nspm data.
     */
    public static boolean isSensitiveAttr(String attrName) {
        return isSensitiveData(attrName) || isSensitiveNSPMData(attrName);
    }

    public boolean isTrustedDriver() {
        return isTrustedDriver;
    }

    byte[] getInKey() {
        return inKey;
    }

    void setInKey(byte[] inKey1) {
        inKey = inKey1;
    }

    byte[] getOutKey() {
        return outKey;
    }

    private byte[] createOutKey()
    throws VRDException {
        UID uid = new UID();
        InetAddress addr = null;
        try {
            addr = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new VRDException(e);
        }

        byte[] uidBytes = uid.toString().getBytes();
        byte[] addrBytes = addr.getAddress();

        // Key length is twice the combined UID-string and address length, for example (20 + 4) * 2
        // = 48 bytes for an IPv4 host with a 20-character UID string. The UID and address
        // contribute only this length; the key bytes themselves come from SecureRandom.
        byte[] key = new byte[(uidBytes.length + addrBytes.length) * 2];

        // initialize the first half of the key with random bytes
        byte[] seed = new byte[uidBytes.length + addrBytes.length];
        new SecureRandom().nextBytes(seed);
        System.arraycopy(seed, 0, key, 0, seed.length);

        int end = key.length;
        int mid = key.length/2;
        int low = key.length/2 - 1;
        int high = 0;

        // fill in the second half of the array with
        // the bytes of the 1st half xor'd with each other
        // and  rotated right ...
        while (mid < end) {
            // Second half of the key is derived from the first: each byte is the XOR of a pair
            // mirrored around the midpoint, rotated right by the low three bits of the upper-index
            // byte. With a 10-byte key, key[5] comes from key[4]^key[0], key[6] from
            // key[3]^key[1], and so on until key[9] from key[0]^key[4].
            key[mid] = rotateRight(key[low] ^ key[high], key[high]);
            mid++;
            low--;
            high++;
        }

        return key;
    }

    /**
     * i is an int because callers pass the XOR of two bytes, which Java promotes to int.
     */
    private static byte rotateRight(int i, int n) {
        // Only the low three bits of n count, so the rotation is 0 to 7 places and a negative
        // shift byte cannot loop forever.
        n = n & 0x07;
        while (n-- > 0) {
            // Rotates within 8 bits: the low bit moves to bit 7. The input should already be
            // within a byte's range for the result to be a true 8-bit rotation; a sign-extended
            // negative int keeps its high bits through the arithmetic shift, and the final byte
            // cast drops them.
            i = i >> 1 | ((i & 0x01) != 0 ? 0x80 : 0);
        }
        return (byte)i;
    }

    // Forms for rule static context -------------------------------------------

    RuleStaticContext getStaticContext(boolean isFromNDS) {
        // Each context is built once, on first use, and cached; later delim changes reach it
        // through setAppDNDelims.
        if (isFromNDS) {
            if (fromNDSStaticContext == null) {
                fromNDSStaticContext =
                    new RuleStaticContext(
                        registry.getDriverDN(),
                        ndsDNDelims, appDNDelims,
                        true,
                        OurLoader.getLoader(),
                        tracer,
                        registry.getGCVs(),
                        this
                    );
            }
            return fromNDSStaticContext;
        } else {
            if (fromAppStaticContext == null) {
                fromAppStaticContext =
                    new RuleStaticContext(
                        registry.getDriverDN(),
                        appDNDelims, ndsDNDelims,
                        false,
                        OurLoader.getLoader(),
                        tracer,
                        registry.getGCVs(),
                        this
                    );
            }
            return fromAppStaticContext;
        }
    }

    /** priority of the current application dn delims */
    protected int appDNDelimsPriority = -1;

    /** dn delims for application dn format */
    protected char[] appDNDelims = null;

    /** dn delims for nds dn format */
    protected char[] ndsDNDelims = NdsConstants.SLASH_DELIMS_ARRAY;


    /**
     * Set the dn delims associated with the app format.  The delims are set
     * if the priority passed in is higher than the previous priority.
     */
    void setAppDNDelims(char[] dnDelims, int priority) {
        // Higher priority wins: 2 comes from the schema, 1 from a recognized driver type, 0 is the
        // slash default. An equal priority never replaces the current delims.
        if (priority > appDNDelimsPriority) {
            appDNDelimsPriority = priority;
            appDNDelims = dnDelims;

            // update static context if exists
            if (fromNDSStaticContext != null) {
                // Existing static contexts are updated in place, so their direction matters: app
                // delims are the destination for NDS-origin rules and the source for app-origin
                // rules.
                fromNDSStaticContext.destDelims = dnDelims;
            }
            if (fromAppStaticContext != null) {
                fromAppStaticContext.srcDelims = dnDelims;
            }
            if (tracer.getLevel() > 1) {
                String form = XdsDN.getFormString(dnDelims);
                tracer.trace(APP_DN_FORM, messageSource, form);
            }
        }
    }

    /** Init the app dn delims from schema or use defaults */
    void initAppDNDelims()
    throws VRDException {
        char[] dnDelims = null;
        int priority = 0;

        AppSchema appSchema = registry.getAppSchema();
        if (appSchema != null && (dnDelims = appSchema.getDNDelims()) != null) {
            // from schema
            priority = 2;
        } else {
            String driverIdentName = registry.getDriverIdentityName();
            if (driverIdentName == null) {
                driverIdentName = "";
            }
            // Matches if the Java class name starts with "addriver" or is the JDBC or LDAP shim,
            // or if the identity name is JDBC, LDAP or AD.
            if (driverName != null &&
                   (StringUtil.startsWithIgnoreCase(driverName, "addriver")
                       || driverName.equals("com.novell.nds.dirxml.driver.jdbc.JDBCDriverShim")
                       || driverName.equals("com.novell.nds.dirxml.driver.ldap.LDAPDriverShim")
                   )
                   || driverIdentName.equals("JDBC")
                   || driverIdentName.equals("LDAP")
                   || driverIdentName.equals("AD")
            ) {
                // if driver is recognized as one that typically has a non-slash
                // attribute format then default to comma delims
                dnDelims = "10,,+=*\\\r<>#;\"".toCharArray();
                priority = 1;
            } else if (
                   StringUtil.startsWithIgnoreCase(driverName, "exch")
                       || driverIdentName.equals("EXCHANGE")
            ) {
                // default for Exchange drivers
                dnDelims = "10./+=*\\".toCharArray();
                priority = 1;
            } else {
                // no delims will default to slash
                dnDelims = NdsConstants.SLASH_DELIMS_ARRAY;
                priority = 0;
            }
        }
        setAppDNDelims(dnDelims, priority);
    }


    /**
     * Change the DN from qualified slash form to slash form,
     *  unless qualified DN values are configured.
     */
    public static String changeDNForm(String dn) {
        ConfigAbstraction cfg = (ConfigAbstraction)ThreadGroupVars.get("registry");

        // The DN is returned unchanged without a registry, when it is empty, or when qualified DN
        // values are configured.
        if (
            cfg == null
                || dn == null
                || dn.length() == 0
                || cfg.getECVs().getQualifiedDNValues()
        ) {
            return dn;
        } else {
            return new XdsDN(dn, NdsConstants.QSLASH_DELIMS_ARRAY)
                        .getDN(NdsConstants.SLASH_DELIMS_ARRAY);
        }
    }
}
