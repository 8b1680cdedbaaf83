/*
 * Gathers and keeps the directory configuration of one driver entry. At construction it
 * authenticates a base context, finds the driver's parent driver set and its single subscriber and
 * publisher children, and sets up logging, tracing, named passwords, control values and global
 * configuration values (GCVs) in that order, so each step can use what the earlier ones built.
 * Most later calls duplicate the base context, work on the copy and free it, and the base context
 * stays open until shutdown frees it. XML kept in stream attributes is parsed to DOM, has its GCV
 * references replaced and feeds the init-params document built for the shim, while driver state is
 * merged back into the driver's storage attribute. A use-counted remote context saves and restores
 * the driver's key pair around driver logins, and static members share the driver-set log settings
 * and redirect System.out and System.err for XSL tracing across all instances.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.engine.controls.ControlValues;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;
import com.novell.nds.dirxml.engine.gcv.GCStringValue;
import com.novell.nds.dirxml.engine.gcv.GCVException;
import com.novell.nds.dirxml.engine.gcv.GCValue;
import com.novell.nds.dirxml.engine.gcv.GCValueNotFoundException;
import com.novell.nds.dirxml.engine.gcv.ShimParams;
import com.novell.nds.dirxml.engine.rules.Filter;
import com.novell.nds.dirxml.engine.rules.util.FilterUpgrader;
import com.novell.nds.dirxml.io.SplitterOutputStream;
import com.novell.nds.dirxml.io.TimestampedOutputStream;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.nds.io.NDSStreamAttributeInputStream;
import com.novell.nds.io.NDSStreamAttributeOutputStream;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DOMWriter;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.XmlHook;
import com.novell.xsl.debug.Trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import novell.jclient.JCCIstringValue;
import novell.jclient.JCContext;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoCB;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCException;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCListFilter;
import novell.jclient.JCOctetlistValue;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * ConfigAbstraction represents the local static information about an engine instance; for instance,
 * the distinguished name of the driver record in the directory.
 */
public class ConfigAbstraction implements XmlHook {

    private static final int NATIVE_DRIVER = 1;
    private static final int JAVA_DRIVER = 2;
    /**
     * Starts at 0, which matches neither constant, so isNativeDriver and isJavaDriver both return
     * false until setIsNative or setIsJava has run.
     */
    private int iDriverType;

    /*
     * A driver is either native or Java; setting one clears the other.
     */
    boolean isNativeDriver() {
        return (iDriverType == NATIVE_DRIVER);
    }

    void setIsNative() {
        iDriverType = NATIVE_DRIVER;
    }

    boolean isJavaDriver() {
        return (iDriverType == JAVA_DRIVER);
    }

    void setIsJava() {
        iDriverType = JAVA_DRIVER;
    }

    boolean hasSubscriber() {
        return subscriber != null;
    }

    boolean hasPublisher() {
        return publisher != null;
    }

    /**
     * Returns an empty string instead of null when there is no subscriber; getInitParams passes
     * that value on as the src-dn when the subscriber-options query mode is used.
     */
    String getSubscriberDN() {
        if (subscriber != null) {
            return subscriber.getDN();
        }
        return "";
    }

    Entry getSubscriber() {
        return subscriber;
    }

    long getSubscriberID() {
        // -1 stands for a missing channel, the same value driverID holds before construction and
        // after shutdown; getPublisherID follows the same rule.
        return subscriber == null ? -1L : subscriber.getEntryID();
    }

    String getPublisherDN() {
        if (publisher != null) {
            return publisher.getDN();
        }
        return "";
    }

    Entry getPublisher() {
        return publisher;
    }

    long getPublisherID() {
        return publisher == null ? -1L : publisher.getEntryID();
    }

    /**
     * Base authenticated local context set up by setContext. Most methods duplicate it, position
     * only the copy and free the copy in a finally block; shutdown frees it and sets it to null,
     * so those methods belong between construction and shutdown.
     */
    private JCContext context = null;

    // Common inputs
    private Entry driver = null;
    /**
     * Found by the child listings in commonConstruct; null means the driver has no such child, and
     * construction fails unless at least one of subscriber and publisher is set.
     */
    private Entry subscriber = null;
    private Entry publisher = null;
    /**
     * Parent entry of the driver, built from the parent ID read in commonConstruct; initGCVs and
     * the trace getters read fallback values from it.
     */
    private Entry driverSet = null;

    /**
     * Created by initTracer during construction; initNamedPasswords, initECVs, initGCVs and the
     * subscriber and publisher callbacks use it, so it must exist before they run, and
     * cleanupTracer closes it and sets it to null.
     */
    private EngineTrace tracer;
    /**
     * One handler instance per driver, passed to every registerForChange in initTracer and every
     * unregisterForChange in cleanupTracer, so the unregistering calls name the same handler that
     * was registered.
     */
    private TraceChange traceChangeHandler = new TraceChange();

    /**
     * Cached by getDriverObjectName on first use; shutdown does not clear it.
     */
    private String driverName = null;

    /**
     * Static and shared by all instances; resolves the message keys declared below into trace text
     * for the tracer.
     */
    private static LocalizedMessageSource messageSource = new LocalizedMessageSource(
    "com.novell.nds.dirxml.engine.ConfigAbstraction");

    private String driverGUID = null;

    /**
     * Reacts to a change of a watched attribute by re-reading the matching setting through the
     * getters below, which apply the driver-then-driver-set fallback again, and pushing it into
     * the tracer. Any failure is logged as error 9134 against the changed entry instead of
     * reaching DriverEventMonitor.
     */
    private class TraceChange implements DriverEventMonitor.ChangeHandler {
        public void reportChange(long entryID, long attributeID, Object eventObject) {
            try {
                // The event only carries the attribute ID, so its local schema name is looked up
                // to choose the setting to refresh.
                String attributeName = DDSServ.getLocalSchemaName(attributeID);

                // The driver's DirXML-TraceLevel and the driver set's DirXML-DriverTraceLevel both
                // lead to getDriverTraceLevel, since a change to either can alter which value
                // wins.
                if (attributeName.equals("DirXML-TraceLevel") || attributeName.equals("DirXML-DriverTraceLevel")) {
                    tracer.setLevel(getDriverTraceLevel());
                } else if (attributeName.equals("DirXML-TraceFile") || attributeName.equals("DirXML-JavaTraceFile")) {
                    tracer.setTraceFile(getDriverTraceFilename());
                } else if (attributeName.equals("DirXML-TraceName")) {
                    tracer.setShortName(getDriverTraceName());
                } else if (attributeName.equals("DirXML-TraceSizeLimit")) {
                    tracer.setMaxTraceFileSize(getDriverTraceSizeLimit());
                }
            } catch (Throwable t) {
                StatusLog.logError(9134, MiscDS.getEntryDN(entryID), t);
            }
        }
    }

    /**
     * A field rather than a local so the anonymous callbacks in commonConstruct can increment it;
     * it is reset to 0 before each of the two listings.
     */
    private int subPubCount;

    private String tree = null;

    /**
     * One-element arrays used directly as read filters; the shim authentication arrays also hand
     * their single name to replaceGCVRefs, so a missing-GCV error names the attribute.
     */
    private static String[] shimAuthIDAttrNames = { "DirXML-ShimAuthID" };

    private static String[] shimAuthServerAttrNames = { "DirXML-ShimAuthServer" };

    private static String[] jdriverAttrNames = { "DirXML-JavaModule" };

    private static String[] cdriverAttrNames = { "DirXML-NativeModule" };

    private static final int MIN_TTL = 30;

    /**
     * -1 until commonConstruct reads the driver's entry ID, and set back to -1 by shutdown.
     */
    private long driverID = -1;

    // Log settings
    private LogSettings logSettings;

    /**
     * Static lock for driverSetLogSettings, which is shared by every instance in the process;
     * getDriverSetLogSettings, initDriverSetLog and resetDriverSetLogSettings take it.
     */
    private static Object settingsGate = new Object();
    /**
     * null means not loaded; getDriverSetLogSettings loads it on demand and
     * resetDriverSetLogSettings forces the next call to read the driver set again.
     */
    private static LogSettings driverSetLogSettings = null;
    /**
     * Filter used by the engine.
     * 
     * @see com.novell.nds.dirxml.engine.ConfigAbstraction#getFilter()
     * @see com.novell.nds.dirxml.engine.ConfigAbstraction#reloadFilter()
     */
    private Filter filter = null;

    /*
     * Global configuration values (GCVs).
     */
    private GCDefinitions gcvDefs = null;

    /*
     * Control values read from the driver.
     */
    private ControlValues ecvDefs = null;

    /**
     * Maps each password name, decoded from UTF-8, to its stored bytes; filled by
     * initNamedPasswords and read by replaceNamedPasswords and getNamedPassword, which hand the
     * bytes to c23.
     */
    private Map namedPasswords = null;

    /**
     * Console streams captured by updateXSLTrace before any redirection; non-null while captured,
     * and resetXSLTrace puts them back with System.setOut and System.setErr and sets them to null.
     */
    private static PrintStream originalOut = null;

    private static PrintStream originalErr = null;

    /**
     * Timestamped file stream shared by the two splitter streams that replace System.out and
     * System.err; resetXSLTrace closes it.
     */
    private static OutputStream xslOutputStream = null;

    /**
     * Static lock for all of the XSL trace statics; the XSL methods nest it, which works because
     * Java monitors are reentrant.
     */
    private static Object xslGate = new Object();

    /**
     * Single handler for the whole process, created by initializeXSLTrace and cleared by
     * cleanupXSLTrace.
     */
    private static XslTraceChange xslTraceChangeHandler = null;

    /**
     * Rebuilds XSL tracing from scratch on any watched driver-set change: resetXSLTrace restores
     * the console and closes the old file, then updateXSLTrace reads the current level and file
     * again.
     */
    private static class XslTraceChange implements DriverEventMonitor.ChangeHandler {
        public void reportChange(long entryID, long attributeID, Object eventObject) {
            try {
                resetXSLTrace();
                updateXSLTrace();
            } catch (Throwable t) {
                // Unfortunately there is not much that can be done here since this has
                // global scope.
            }
        }
    }

    static final boolean loginAsDriver = true;

    // Remote context information...
    private JCContext remoteContext = null;
    /**
     * Serves as the monitor for all remote-context and key-pair state; element 0 counts
     * lockBaseKeyPair holders, and getRemoteContext waits while it is non-zero.
     */
    private int[] remoteContextGate = new int[] { 0 };
    /**
     * Number of getRemoteContext calls not yet matched by releaseRemoteContext; the remote context
     * is freed when it drops below 1.
     */
    private int remoteContextUseCount = 0;
    /**
     * The driver's Public Key and Private Key values read by getKeyPair before the driver login;
     * non-null while a remote context is open, then written back and set to null by
     * releaseRemoteContext, which is what lockBaseKeyPair waits for.
     */
    protected byte[][] keyPair = null;

    // Application schema information...
    private AppSchema appSchema = null;

    // DriverIdentity name and version
    private String driverIdentityName = null;
    private String driverIdentityVersion = null;

    // Message keys...
    protected static final String FOUND_PUBLISHER = "ct_fndpub";
    protected static final String FOUND_SUBSCRIBER = "ct_fndsub";
    protected static final String READING_DRIVER_INFO = "ct_rddinfo";
    protected static final String READING_XML_ATTR = "ct_rdxmlat";
    protected static final String WRITING_XML_ATTR = "ct_wtxmlat";
    protected static final String WRITING_DRIVER_STATE = "ct_wtdrvst";
    protected static final String LOADED_FILTER = "ct_ldflter";
    protected static final String GCV_REPLACEMENTS_MADE = "ct_gcvrepl";
    protected static final String GCV_TRACE_HEADER = "ct_gcvhdr";
    protected static final String GCV_TRACE_VALUE = "ct_gcvdump";
    protected static final String GCV_ATTR_REPLACEMENT_MADE = "ct_gcvrstr";
    protected static final String READING_NAMED_PASSWORDS = "ct_rkeypwd";
    protected static final String USING_NAMED_PASSWORD = "ct_skeypwd";
    protected static final String GETTING_NAMED_PASSWORD = "ct_gkeypwd";
    protected static final String ERROR_WRITING_DRIVER_ID = "vt_errdrvid";
    protected static final String NO_NAMED_PASSWORD = "ct_errnmpwd";

    // Lock guarding writes of the driver state.
    private Object stateGate = new Object();

    // Returns the driver's DN.
    String getDriverDN() {
        return driver.getDN();
    }

    /**
     * Synchronized so concurrent first calls resolve the RDN once and share the cached name.
     */
    synchronized String getDriverObjectName() {
        if (driverName == null) {
            driverName = MiscDS.getEntryRDN(getDriverID());
        }
        return driverName;
    }

    long getDriverID() {
        return driverID;
    }

    long getDriverSetID() {
        return driverSet.getEntryID();
    }

    String getDriverSetDN() {
        return driverSet.getDN();
    }

    Entry getDriver() {
        return driver;
    }

    // Returns the tree name for the engine instance.
    public String getTreeName() {
        return tree;
    }

    EngineTrace getTracer() {
        return tracer;
    }

    // Re-creates and authenticates the base context for the tree, optionally as a local context.
    protected void setContext(boolean local) throws VRDException {
        try {
            if (context != null) {
                // Reentrance is possible...
                context.free();
            }

            // The context is authenticated in the tree named by the constructor, and made local when
            // local is true.
            context = new JCContext(0, tree, "00.\\+=*'");
            if (local == true) {
                context.setLocal(0);
            }

            context.authenticate();
        } catch (JCException e) {
            throw new VRDException(e);
        }
    }

    // Looks up the driver by its entry ID; the tree name is taken from the driver's full DN.
    ConfigAbstraction(long driverID) throws VRDException {
        try {
            // Temporary context used only to turn the entry ID into a DN; the finally below frees
            // it whether or not construction succeeds.
            JCContext localContext = new JCContext();
            try {
                localContext.setFlags(4, 128);
                localContext.setBaseDN("\\", "00.\\+=*'");
                localContext.setLocal(0);
                // Positions the context by entry ID, so getEntryInfo reads the driver itself.
                localContext.setEntryID(driverID);
                JCEntryInfo info = JClient.getEntryInfo(localContext, 10240);
                String dn = info.getEntryDN().toString();
                /* Must be a fully distinguished name. */
                char[] schema_separator = ("00.\\+=*'").toCharArray();
                XdsDN XdsDN = new XdsDN(dn, schema_separator);
                // Without a tree part the tree name can't be taken from the DN, so construction
                // stops with error 9012 naming both the DN and the ID.
                if (!XdsDN.hasTreeName()) {
                    throw new VRDException(9012, dn, Long.toString(driverID));
                }
                // Takes the DN fragment from index 0 to 1 as the tree; commonConstruct removes a
                // leading T= from it when present.
                String baseDN = XdsDN.getDNFragment(schema_separator, 0, 1, false);

                commonConstruct(baseDN, dn);
            } finally {
                localContext.free();
            }
        } catch (JCEntryInfoEmptyFieldException e) {
            throw new VRDException(e);
        } catch (JCException e) {
            throw new VRDException(e);
        }
    }

    // Builds the configuration for the driver with the given DN in the given tree.
    ConfigAbstraction(String tree, String dn) throws VRDException {
        commonConstruct(tree, dn);
    }

    /**
     * Sets the tree and driver, authenticates the base context, then, on a duplicate positioned at
     * the driver, reads the IDs, runs the init steps and finds the subscriber and publisher.
     * Directory errors surface as VRDException, and the duplicate is freed in the finally on every
     * path after it was created.
     */
    private void commonConstruct(String tree, String driverDN) throws VRDException {
        try {
            this.tree = tree;
            // The prefix check is case-insensitive, so "T=CORP" and "t=CORP" both become "CORP",
            // while the rest keeps its case.
            if (this.tree.toUpperCase().startsWith("T=")) {
                this.tree = this.tree.substring(2);
            }

            driver = new Entry(driverDN);
            // A local context, created before anything else here because the steps below work on
            // duplicates of it.
            setContext(true);

            JCContext c2 = context.duplicate();
            // We don't yet have subscriber and publisher, but soon we will.
            try {
                driver.goTo(c2);
                // driver.goTo leaves c2 on the driver entry, so its entry ID is the driver's ID
                // used by the trace, log and control-value setup.
                driverID = c2.getEntryID();

                // The entry info supplies the parent ID; the parent is the driver set, whose DN is
                // then resolved through c2.
                JCEntryInfo ei = JClient.getEntryInfo(c2, 256);
                driverSet = new Entry(ei.getParentID());
                driverSet.initDN(c2);

                // The listings below run against c2, so it is placed on the driver again after
                // initDN used it.
                driver.goTo(c2);

                // Logging and tracing are set up first so that the following steps can trace.
                initLog();
                initTracer();

                // Read the named passwords.
                initNamedPasswords();

                // Control values...
                initECVs();

                // Global values...
                initGCVs();

                // Lists children of the driver whose class is DirXML-Subscriber; the publisher
                // listing below repeats the same pattern with DirXML-Publisher.
                JCListFilter lf = new JCListFilter(false, true, false, false, "DirXML-Subscriber", "", new JCTimestamp());

                subPubCount = 0;

                // Each callback increments subPubCount and overwrites subscriber, so afterwards
                // subscriber holds the last child reported and the count tells how many there
                // were; a child whose DN field is empty makes the callback return 9004 instead of
                // 0.
                JClient.listToCB(c2, lf, 8194, new JCEntryInfoCB() {
                    public int entryInfoCallback(JCContext context, JCEntryInfo entryInfo) {

                        try {
                            ++subPubCount;
                            subscriber = new Entry(entryInfo.getEntryDN().toString(), entryInfo.getEntryID());
                            tracer.trace(FOUND_SUBSCRIBER, messageSource, entryInfo.getEntryDN());
                            return 0;
                        } catch (JCEntryInfoEmptyFieldException jceife) {
                            return 9004;
                        }
                    }
                });

                // Two or more subscribers end construction with error 9007; none is allowed, as
                // long as a publisher exists.
                if (subPubCount > 1) {
                    throw new VRDException(9007);
                }

                lf = new JCListFilter(false, true, false, false, "DirXML-Publisher", "", new JCTimestamp());

                subPubCount = 0;
                JClient.listToCB(c2, lf, 8194, new JCEntryInfoCB() {
                    public int entryInfoCallback(JCContext context, JCEntryInfo entryInfo) {

                        try {
                            ++subPubCount;
                            publisher = new Entry(entryInfo.getEntryDN().toString(), entryInfo.getEntryID());
                            tracer.trace(FOUND_PUBLISHER, messageSource, entryInfo.getEntryDN());
                            return 0;
                        } catch (JCEntryInfoEmptyFieldException jceife) {
                            return 9004;
                        }
                    }
                });

                // Same rule for publishers, with error 9008.
                if (subPubCount > 1) {
                    throw new VRDException(9008);
                }

                // A driver needs at least one channel; with neither child found construction ends
                // with error 9009.
                if ((subscriber == null) && (publisher == null)) {
                    throw new VRDException(9009);
                }

            } finally {
                // Frees the duplicate; the base context stays open for later calls.
                c2.free();
            }
        } catch (JCEntryInfoEmptyFieldException e) {
            throw new VRDException(e);
        } catch (JCException e) {
            throw new VRDException(e);
        }
    }

    /**
     * Releases what construction set up, in an order that matters: cleanupTracer runs first
     * because it needs getDriverID and getDriverSetID, which rely on driverID and driverSet before
     * they are cleared below.
     */
    protected void shutdown() {
        cleanupTracer();

        try {
            // Forcing the count to 0 makes the following release drop it to -1, so the remote
            // context is freed and any saved key pair written back even while callers still hold
            // uses of it.
            remoteContextUseCount = 0;
            releaseRemoteContext();
        } catch (VRDException vrde) {
            // Ignored during shutdown.
        }

        if (context != null) {
            context.free();
        }

        context = null;
        driver = null;
        subscriber = null;
        publisher = null;
        driverSet = null;
        tree = null;
        driverID = -1;
        filter = null;
    }

    /**
     * Builds the tracer from the resolved name, level, file and size, then registers
     * traceChangeHandler so later edits of those attributes on the driver or the driver set update
     * the running tracer; a registration failure is logged as error 9135.
     */
    protected void initTracer() {
        tracer = new EngineTrace(getDriverID(), getDriverTraceName());
        tracer.setLevel(getDriverTraceLevel());
        tracer.setTraceFile(getDriverTraceFilename());
        tracer.setMaxTraceFileSize(getDriverTraceSizeLimit());

        try {
            DriverEventMonitor.registerForChange(getDriverID(), "DirXML-TraceLevel", traceChangeHandler, null);
            DriverEventMonitor.registerForChange(getDriverID(), "DirXML-TraceFile", traceChangeHandler, null);
            DriverEventMonitor.registerForChange(getDriverID(), "DirXML-TraceName", traceChangeHandler, null);
            DriverEventMonitor.registerForChange(getDriverID(), "DirXML-TraceSizeLimit", traceChangeHandler, null);

            // These driver-set attributes are the fallbacks read by getDriverTraceLevel,
            // getDriverTraceFilename and getDriverTraceSizeLimit, so they are watched too.
            DriverEventMonitor.registerForChange(getDriverSetID(), "DirXML-DriverTraceLevel", traceChangeHandler, null);
            DriverEventMonitor.registerForChange(getDriverSetID(), "DirXML-JavaTraceFile", traceChangeHandler, null);
            DriverEventMonitor.registerForChange(getDriverSetID(), "DirXML-TraceSizeLimit", traceChangeHandler, null);
        } catch (Throwable t) {
            // Tracing continues without change notifications.
            StatusLog.logError(9135, MiscDS.getEntryDN(getDriverID()), t);
        }
    }

    /**
     * Unregisters in the reverse order of initTracer using the same handler, then closes the
     * tracer; any failure is logged as error 9136 and not thrown, and shutdown continues after it.
     */
    protected void cleanupTracer() {
        try {
            DriverEventMonitor.unregisterForChange(getDriverSetID(), "DirXML-TraceSizeLimit", traceChangeHandler, null);
            DriverEventMonitor.unregisterForChange(getDriverSetID(), "DirXML-JavaTraceFile", traceChangeHandler, null);
            DriverEventMonitor.unregisterForChange(getDriverSetID(), "DirXML-DriverTraceLevel", traceChangeHandler, null);

            DriverEventMonitor.unregisterForChange(getDriverID(), "DirXML-TraceSizeLimit", traceChangeHandler, null);
            DriverEventMonitor.unregisterForChange(getDriverID(), "DirXML-TraceName", traceChangeHandler, null);
            DriverEventMonitor.unregisterForChange(getDriverID(), "DirXML-TraceFile", traceChangeHandler, null);
            DriverEventMonitor.unregisterForChange(getDriverID(), "DirXML-TraceLevel", traceChangeHandler, null);

            if (tracer != null) {
                tracer.close();
                tracer = null;
            }
        } catch (Throwable t) {
            // Can't do anything about that now.
            StatusLog.logError(9136, MiscDS.getEntryDN(getDriverID()), t);
        }
    }

    /**
     * Needs the tracer, so it runs after initTracer in commonConstruct; the values come from the
     * driver entry named by driverID.
     */
    protected void initECVs() throws VRDException {
        ecvDefs = new ControlValues(tracer);
        ecvDefs.readFromDriver(getDriverID());
    }

    public ControlValues getECVs() {
        return ecvDefs;
    }

    /**
     * Prepares the global configuration values stored on the driver and the driver set, merging the driver set's values into the
     * driver's.
     */
    protected void initGCVs() throws VRDException {
        // The result depends on which documents exist: neither gives an empty GCDefinitions, only
        // the driver set's gives those, and the driver's gives its own set with the driver set's
        // merged in.
        gcvDefs = null;
        GCDefinitions driverSetGCVs = null;

        Document docGCVs = null;
        Document driverSetGCVsDoc = null;

        try {
            // An IOException while reading, which includes directory errors that
            // getAttributeStream converts, is treated as no driver-set values; the driver read
            // below is handled the same way.
            driverSetGCVsDoc = getAttributeXML(driverSet, "DirXML-ConfigValues");
        } catch (IOException ioe) {
        }

        if (driverSetGCVsDoc != null) {
            try {
                driverSetGCVs = GCDefinitions.construct(driverSetGCVsDoc);
            } catch (GCVException gcvex) {
                // Parse failures are reported as 9029 for the driver set and 9030 for the driver,
                // so the message shows which entry holds the bad XML.
                throw new VRDException(9029, gcvex.getMessage());
            }
        }

        try {
            docGCVs = getAttributeXML(driver, "DirXML-ConfigValues");
        } catch (IOException ioe) {
        }

        if (docGCVs == null) {
            if (driverSetGCVs != null) {
                gcvDefs = driverSetGCVs;
            } else {
                gcvDefs = new GCDefinitions();
            }
        } else {
            try {
                gcvDefs = GCDefinitions.construct(docGCVs);
            } catch (GCVException gcvex) {
                throw new VRDException(9030, gcvex.getMessage());
            }

            if (driverSetGCVs != null) {
                gcvDefs.merge(driverSetGCVs);
            }
        }

        // Append the automatic GCVs.
        try {
            // Three automatic values are appended after the merge, carrying the tree name, the
            // driver DN and the driver GUID; getDriverGUID reads the directory here, and any
            // failure stops construction.
            GCStringValue value = new GCStringValue("dirxml.auto.treename");
            value.setValue(getTreeName());
            gcvDefs.appendValue(value);

            value = new GCStringValue("dirxml.auto.driverdn");
            value.setValue(getDriverDN());
            gcvDefs.appendValue(value);

            value = new GCStringValue("dirxml.auto.driverguid");
            value.setValue(getDriverGUID());
            gcvDefs.appendValue(value);
        } catch (Exception e) {
            throw new VRDException(e);
        }

        // Print the values, if necessary...
        if (tracer.getLevel() > 0) {
            tracer.trace(GCV_TRACE_HEADER, messageSource);
            tracer.pushIndent(1);
            for (Iterator i = gcvDefs.iterator(); i.hasNext();) {
                GCValue gcv = (GCValue) i.next();
                tracer.trace(GCV_TRACE_VALUE, messageSource, gcv.getName(), gcv.getValue());
            }
            tracer.popIndent();
        }
    }

    /**
     * Substitutes GCV references in one attribute value. gcvDefs.apply works on the one-element
     * array in place and returns true only when something changed, which is when the result is
     * copied back and traced. A null value comes back unchanged; a missing GCV becomes error 9032
     * naming the GCV and the attribute.
     */
    private String replaceGCVRefs(String value, String attributeName) throws VRDException {
        if (value != null) {
            String[] substitute = new String[] { value };

            try {
                if (gcvDefs.apply(substitute)) {
                    value = substitute[0];

                    if (tracer.getLevel() > 0) {
                        tracer.trace(GCV_ATTR_REPLACEMENT_MADE, messageSource, attributeName, value);
                    }
                }
            } catch (GCValueNotFoundException e) {
                throw new VRDException(9032, e.getValueName(), attributeName);
            }
        }
        return value;
    }

    /**
     * Returns the global configuration values available to this driver.
     */
    GCDefinitions getGCVs() {
        return gcvDefs;
    }

    /**
     * Reads the single attribute named in attrs from the driver entry as a string; the -603 case
     * returns null and other directory errors become VRDException. getCDriverName and
     * getJavaDriverName call this with the native and Java module attributes.
     */
    String getDriverName(String[] attrs) throws VRDException {
        String driverName = null;
        JCContext c2 = null;

        try {
            tracer.trace(READING_DRIVER_INFO, messageSource, driver.getDN());
            c2 = context.duplicate();
            driver.goTo(c2);

            JCReadFilter rf = new JCReadFilter();
            rf.attributeNames = attrs;

            // Only element 0 of the read result is used.
            driverName = ((JCCIstringValue) JClient.readEntry(c2, 1L, rf)[0]).getString();
        } catch (JCException jce) {
            if (jce.getErrorCode() == -603) {
                // Assume it is not present and return NULL -- let the callers figure out
                // if that's an issue or not.
                return null;
            }

            throw new VRDException(jce);
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return driverName;
    }

    String getCDriverName() throws VRDException {
        return getDriverName(cdriverAttrNames);
    }

    String getJavaDriverName() throws VRDException {
        return getDriverName(jdriverAttrNames);
    }

    /**
     * Reads the driver and driver set log parameters from eDirectory, and then uses those values to initialize this driver's
     * LogSettings.
     */
    synchronized void initLog() {
        // This local shadows the context field; the field is reached as this.context below, and
        // the local duplicate is freed in the finally.
        JCContext context = null;
        int level = 0;
        int limit = LogSettings.DEFAULT_LOG_LIMIT;
        int eventID = 0;
        boolean clearEvents = true;

        // Prime the driver set log settings; in practice this only
        // happens once.
        getDriverSetLogSettings();

        // Set limit and level to default values, then override with
        // those from the driver set
        logSettings = new LogSettings();
        // Settings are layered: LogSettings defaults, then the driver set's limit, level and event
        // list, then the driver attributes read below.
        if (driverSetLogSettings != null) {
            logSettings.setLimit(driverSetLogSettings.getLimit());
            logSettings.setLevel(driverSetLogSettings.getLevel());
            logSettings.setEventList(driverSetLogSettings.getEventList());
        }

        // Get overrides from the driver.
        try {
            context = this.context.duplicate();
            this.driver.goTo(context);

            // Reads all three attributes in one call; the loop handles each returned value by its
            // attribute name, so several DirXML-LogEvents values are seen one at a time.
            String[] attrs = new String[] { "DirXML-DriverTraceLevel", "DirXML-LogLimit", "DirXML-LogEvents" };

            JCReadFilter filter = new JCReadFilter(false, new JCTimestamp(), attrs);
            // If the read throws JCException, the catch below keeps whatever had been applied so
            // far, which on a failed read is the driver-set layer.
            JCValue[] values = JClient.readEntry(context, 1L, filter);

            for (int i = 0; i < values.length; ++i) {
                if (values[i].attributeName.equalsIgnoreCase("DirXML-DriverTraceLevel")) {
                    // The driver's DirXML-DriverTraceLevel value sets the log level here,
                    // overriding the level copied from the driver set.
                    level = (int) ((JCIntegerValue) values[i]).getInteger();
                    logSettings.setLevel(level);
                } else if (values[i].attributeName.equalsIgnoreCase("DirXML-LogLimit")) {
                    int tmpLimit = (int) ((JCIntegerValue) values[i]).getInteger();
                    // The limit has a floor of 50 and a ceiling of LogSettings.MAX_LOG_LIMIT: 10
                    // becomes 50, while 200 stays 200 as long as the ceiling is at least 200.
                    limit = Math.max(tmpLimit, 50);

                    // Clamp to the allowed log limits.
                    limit = Math.min(limit, LogSettings.MAX_LOG_LIMIT);
                    logSettings.setLimit(limit);
                } else if (values[i].attributeName.equalsIgnoreCase("DirXML-LogEvents")) {
                    // The first driver event clears the list inherited from the driver set, and
                    // later ones add to it; for events 5 and 7 the list ends as just 5 and 7. With
                    // no driver events the inherited list stays.
                    if (clearEvents) {
                        logSettings.clearEventList();
                        clearEvents = false;
                    }
                    eventID = (int) ((JCIntegerValue) values[i]).getInteger();
                    logSettings.addEvent(eventID);
                }
            }
        } catch (JCException jce) {
            /* Do nothing: */
        } finally {
            if (context != null) {
                context.free();
            }
        }
    }

    /** Gets the LogSettings object for this driver instance. */
    LogSettings getLogSettings() {
        return logSettings;
    }

    /**
     * Reads the log limit and log events from the driver set and builds the driver set's LogSettings from them.
     */
    static void initDriverSetLog() {
        // synchronized access.
        synchronized (settingsGate) {
            // Starts from level LOG_ERRORS and the default limit, which stay in force when the
            // driver set has neither attribute or the read fails.
            int limit = LogSettings.DEFAULT_LOG_LIMIT;
            int event = 0;
            JCContext context = null;

            driverSetLogSettings = new LogSettings();
            driverSetLogSettings.setLevel(LogSettings.LOG_ERRORS);
            driverSetLogSettings.setLimit(limit);
            try {
                // Static, so no instance context is available; a fresh local context is created
                // and pointed at the driver set's entry ID.
                context = MiscDS.createLocalContext();
                context.setEntryID(MiscDS.getDriverSetID(context));

                String[] attrs = new String[] { "DirXML-LogLimit", "DirXML-LogEvents" };

                JCReadFilter filter = new JCReadFilter(false, new JCTimestamp(), attrs);
                JCValue[] values = JClient.readEntry(context, 1L, filter);
                for (int i = 0; i < values.length; ++i) {
                    if (values[i].attributeName.equalsIgnoreCase("DirXML-LogLimit")) {
                        int tmpLimit = (int) ((JCIntegerValue) values[i]).getInteger();
                        // Same clamp as initLog: a stored 10 becomes 50.
                        limit = Math.max(tmpLimit, 50);

                        // Clamp to the allowed log limits.
                        limit = Math.min(limit, LogSettings.MAX_LOG_LIMIT);
                        driverSetLogSettings.setLimit(limit);
                    } else if (values[i].attributeName.equalsIgnoreCase("DirXML-LogEvents")) {
                        // Any DirXML-LogEvents value sets the specific-events level; an event of 0
                        // then turns logging off and -1 sets time-only, so the last value read
                        // decides the level.
                        driverSetLogSettings.setLevel(LogSettings.LOG_SPECIFIC_EVENTS);
                        // Events read before a 0 or -1 stay in the event list even though the
                        // level has switched; with values 5 then 0 the level ends as
                        // LOG_TURNED_OFF and 5 is still listed.
                        event = (int) ((JCIntegerValue) values[i]).getInteger();
                        if (event == 0) {
                            driverSetLogSettings.setLevel(LogSettings.LOG_TURNED_OFF);
                        } else if (event == -1) {
                            driverSetLogSettings.setLevel(LogSettings.LOG_TIME_ONLY);
                        } else {
                            driverSetLogSettings.addEvent(event);
                        }
                    }
                }
            } catch (Throwable t) {
                /* Do nothing: */
            } finally {
                if (context != null) {
                    context.free();
                }
            }
        } // close synchronized access.
    }

    /**
     * Loads the shared settings on first use under settingsGate; initDriverSetLog takes the same
     * lock again, which is allowed because monitors are reentrant. The reference is taken inside
     * the lock, so a concurrent reset does not change the value returned.
     */
    static LogSettings getDriverSetLogSettings() {
        LogSettings settings;
        synchronized (settingsGate) {
            if (driverSetLogSettings == null) {
                initDriverSetLog();
            }
            settings = driverSetLogSettings;
        }
        return settings;
    }

    /**
     * Only drops the shared object; instances that already ran initLog keep the limit and level
     * they copied, and the next getDriverSetLogSettings call reads the driver set again.
     */
    static void resetDriverSetLogSettings() {
        synchronized (settingsGate) {
            driverSetLogSettings = null;
        }
    }

    /**
     * Gets an InputStream for the value of a specified stream attribute of a specified entry.
     * 
     * @param context context to use for stream access
     * @param entry entry containing the attribute
     * @param attributeName stream attribute to read
     */
    static InputStream getAttributeStream(JCContext context, Entry entry, String attributeName) throws IOException {
        InputStream ret = null;
        JCContext c2 = null;

        // Opens the stream on a duplicate positioned at the entry, then frees the duplicate in the
        // finally. A JCException is turned into an IOException carrying its text, so callers that
        // ignore IOException also ignore directory errors here.
        try {
            c2 = context.duplicate();
            entry.goTo(c2);
            ret = new NDSStreamAttributeInputStream(c2, attributeName);
        } catch (JCException jce) {
            throw new IOException(jce.toString());
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return ret;
    }

    /**
     * Gets an OutputStream for the value of a specified stream attribute of a specified entry.
     * 
     * @param context context to use for stream access
     * @param entry entry containing the attribute
     * @param attributeName stream attribute to write
     */
    static OutputStream setAttributeStream(JCContext context, Entry entry, String attributeName) throws IOException {
        OutputStream ret = null;
        JCContext c2 = null;

        // Same pattern as getAttributeStream, opening a writing stream; a JCException becomes
        // IOException.
        try {
            c2 = context.duplicate();
            entry.goTo(c2);

            ret = new NDSStreamAttributeOutputStream(c2, attributeName);
        } catch (JCException jce) {
            throw new IOException(jce.toString());
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return ret;
    }

    /**
     * Builds the URI naming the source of parsed XML in traces and as the document base: the
     * standardized DN is parsed with the first delimiter set and written with the second, whose
     * fourth character is '/' instead of '\\', then placed between vnd.nds.stream:/ and '#' plus
     * the attribute name. When the entry has no DN yet, it is resolved on a temporary duplicate
     * first.
     */
    private static String getAttributeURI(JCContext context, Entry entry, String attributeName) throws JCException {
        if (entry.getDN() == null) {
            JCContext temporaryContext = context.duplicate();
            try {
                entry.initDN(temporaryContext);
                entry.getDN();
            } finally {
                temporaryContext.free();
            }
        }

        String uri = context.standardizeDN(entry.getDN(), null);
        char[] slashDelims = new char[] { '0', '0', '.', '\\', '+', '=', '*', '\'' };
        char[] fslashDelims = new char[] { '0', '0', '.', '/', '+', '=', '*', '\\' };
        XdsDN dn = new XdsDN(uri, slashDelims);

        StringBuffer uriBuf = new StringBuffer(128);
        uriBuf.append("vnd.nds.stream:/");
        uriBuf.append(dn.getDN(fslashDelims));
        uriBuf.append('#');
        uriBuf.append(attributeName);

        return uriBuf.toString();
    }

    /**
     * Gets a DOM Document representation of the XML stored in a specified stream attribute of a specified entry.
     * 
     * @param entry Object containing the attribute
     * @param attributeName Attribute containing the XML
     */
    Document getAttributeXML(Entry entry, String attributeName) throws VRDException, IOException {
        return getAttributeXML(context, entry, attributeName, tracer);
    }

    public static Document getAttributeXML(JCContext context, Entry entry, String attributeName, EngineTrace tracer)
            throws VRDException, IOException {
        XmlDocument xmlDoc = new XmlDocument();
        Document ret = null;
        InputStream in = null;

        in = getAttributeStream(context, entry, attributeName);

        // An empty stream stops here with EmptyStreamAttributeException before any parsing; the
        // cast holds because getAttributeStream returns an NDSStreamAttributeInputStream.
        if (((NDSStreamAttributeInputStream) in).available() == 0) {
            in.close();
            throw new EmptyStreamAttributeException();
        }

        try {
            // The URI is traced, passed to the parser and set as the document's base URI, so
            // processDocument can name the source when a GCV is missing.
            String attributeURI = getAttributeURI(context, entry, attributeName);

            tracer.trace(READING_XML_ATTR, messageSource, attributeURI);

            xmlDoc.readDocument(in, attributeURI);
            ret = xmlDoc.getDocumentNS();
            in.close();

            // The parser reports failure by returning null, which becomes error 9013 with the
            // parser's message.
            if (ret == null) {
                throw new VRDException(9013, xmlDoc.getParserErrorMsgString());
            }

            // Set the base URI of the document.
            if (ret instanceof NodeImpl) {
                ((NodeImpl) ret).setBaseURI(attributeURI);
            }
        } catch (Exception e) {
            in.close();
            throw new VRDException(e);
        }

        return ret;
    }

    /**
     * Gets a DOM Document representation of the XML stored in a specified stream attribute of a specified entry, with GCV
     * references replaced.
     * 
     * @param entry Object containing the attribute
     * @param attributeName Attribute containing the XML
     * @throws VRDException
     *             if something goes wrong
     * @throws IOException
     *             if the stream can't be accessed
     */
    Document getXMLwithReplacement(Entry entry, String attributeName) throws VRDException, IOException {
        // Load the data value, then perform the replacements.
        Document doc = getAttributeXML(entry, attributeName);

        // processDocument changes the document in place and returns it; a VRDException such as a
        // missing GCV passes through unchanged, while any other exception is wrapped. An
        // IOException from loading is not caught, so callers can tell an absent or empty attribute
        // apart.
        try {
            doc = processDocument(doc);
        } catch (VRDException vrde) {
            throw vrde;
        } catch (Exception e) {
            throw new VRDException(e);
        }
        return doc;
    }

    /**
     * Writes a DOM representation of XML into a stream attribute of an object as the attribute value.
     */
    void setAttributeXML(Entry entry, String attributeName, Node node) throws VRDException, IOException {
        setAttributeXML(context, entry, attributeName, node, tracer);
    }

    public static void setAttributeXML(JCContext context, Entry entry, String attributeName, Node node, EngineTrace tracer)
            throws VRDException, IOException {
        try {
            // A null node writes nothing. The URI is only computed when tracing is on, since
            // building it may need a directory lookup.
            if (node != null) {
                if (tracer.getLevel() > 0) {
                    tracer.trace(WRITING_XML_ATTR, messageSource, getAttributeURI(context, entry, attributeName));
                }

                OutputStream os = setAttributeStream(context, entry, attributeName);
                // Writes UTF-8 with an XML declaration and no added indentation.
                DOMWriter s = new DOMWriter(node, os, "UTF-8");
                s.setWriteDeclaration(true);
                s.setIndent(false);
                s.write();
                os.close();
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new VRDException(e);
        }
    }

    /**
     * Reads the DN stored in the given attribute of the entry and returns the XML held in the XmlData attribute of the referenced
     * entry, with GCV references replaced.
     * 
     * @param entry entry containing the reference attribute
     * @param attributeName attribute holding the DN of the referenced entry
     * @param oid receives the entry ID of the referenced entry, if non-empty
     * @return the parsed XML document, or <code>null</code> if the reference attribute is not present
     * @throws VRDException
     *             if something goes wrong
     */
    Document getRule(Entry entry, String attributeName, long[] oid) throws VRDException {
        return getReferencedXML(entry, attributeName, "XmlData", oid);
    }

    /**
     * Follows a DN-valued attribute of entry to another entry and loads one of its stream
     * attributes as XML with GCVs replaced. Returns null when the DN attribute is absent; when oid
     * has room, the referenced entry's ID is written to oid[0].
     */
    Document getReferencedXML(Entry entry, String attributeName, String referencedAttributeName, long[] oid) throws VRDException {
        JCContext c2 = null;
        Document ret = null;

        try {
            c2 = context.duplicate();
            entry.goTo(c2);

            String[] attrNames = new String[] { attributeName };
            JCReadFilter rf = new JCReadFilter(false, null, attributeName);
            JCValue[] values;
            String subEntryDN = null;

            try {
                values = JClient.readEntry(c2, 1L, rf);
                subEntryDN = (((JCDistnameValue) values[0]).getDistname());
            } catch (JCException jce) {
                if (jce.getErrorCode() == -603) { // no such attribute
                    return null;
                } else {
                    throw jce;
                }
            }

            Entry entry2 = new Entry(subEntryDN);
            // Positioning on the referenced entry is only done when the caller wants its ID.
            if (oid != null && oid.length > 0) {
                entry2.goTo(c2);
                oid[0] = entry2.getEntryID();
            }
            // Unlike the DN attribute, a missing or empty referenced stream is not turned into
            // null: its IOException is caught below and becomes a VRDException.
            ret = getXMLwithReplacement(entry2, referencedAttributeName);
        } catch (Exception e) {
            if (!(e instanceof VRDException)) {
                e = new VRDException(e);
            }
            throw (VRDException) e;
        } finally {
            // Also runs on the early null return above, so the duplicate is freed on that path
            // too.
            c2.free();
        }

        return ret;
    }

    /**
     * Builds the init-params document for the driver, optionally including the configuration options, state, filter and
     * config-object data.
     */
    Document getInitParams(String queryMode, String stateMode) throws VRDException {
        String szHttpUserName = null;
        String szHttpPassword = null;
        String szHttpServer = null;
        Document out = null;
        Element root;
        JCContext c2 = null;
        Element[] ruleElements = null;
        Element[] stateElements = null;

        // queryMode and stateMode work alike: null leaves that part out, an empty string takes the
        // driver, subscriber and publisher sections, and any other value names the one element to
        // take. The shim authentication ID and server come from driver attributes with GCVs
        // replaced, and the password from getDriverPassword.
        try {
            c2 = context.duplicate();
            driver.goTo(c2);

            JCReadFilter rf = new JCReadFilter();
            rf.attributeNames = shimAuthIDAttrNames;

            try {
                // A missing attribute (-603) leaves the value null, which replaceGCVRefs passes
                // through and which keeps that child out of authentication-info.
                szHttpUserName = ((JCCIstringValue) JClient.readEntry(c2, 1L, rf)[0]).getString();
            } catch (JCException jce) {
                if (jce.getErrorCode() != -603) {
                    throw jce;
                }
            }

            szHttpUserName = replaceGCVRefs(szHttpUserName, shimAuthIDAttrNames[0]);

            szHttpPassword = getDriverPassword();

            rf.attributeNames = shimAuthServerAttrNames;

            try {
                szHttpServer = ((JCCIstringValue) JClient.readEntry(c2, 1L, rf)[0]).getString();
            } catch (JCException jce) {
                if (jce.getErrorCode() != -603) {
                    throw jce;
                }
            }

            szHttpServer = replaceGCVRefs(szHttpServer, shimAuthServerAttrNames[0]);

            String dn = driver.getDN();
            if (queryMode != null) {
                try {
                    Document doc = getAttributeXML(driver, "DirXML-ShimConfigInfo");
                    if (doc != null) {
                        // For queryMode "" the array holds driver-options, subscriber-options and
                        // publisher-options; for "subscriber-options" it holds just that element.
                        // A null slot, as from a missing section, is skipped by every later step.
                        ruleElements = new Element[(queryMode.equals("")) ? 3 : 1];
                        if (queryMode.equals("")) {
                            ruleElements[0] = XdsUtil.getFirstElementByTagNameNS(doc, null,
                            "driver-options");
                            ruleElements[1] = XdsUtil.getFirstElementByTagNameNS(doc, null,
                            "subscriber-options");
                            ruleElements[2] = XdsUtil.getFirstElementByTagNameNS(doc, null,
                            "publisher-options");
                        } else {
                            ruleElements[0] = XdsUtil.getFirstElementByTagNameNS(doc, null, queryMode);

                        }
                        // The order matters: gcvToConfig first turns configuration-values into
                        // plain elements, some tagged as password-ref, and processDocument then
                        // replaces GCV references across the whole document.
                        gcvToConfig(ruleElements);
                        processDocument(doc);

                        // After the GCV replacement there may be password references
                        // which need to be filled in.
                        replaceNamedPasswords(ruleElements);
                    }
                } catch (IOException ioe) {
                    // Fine, it must have been empty...
                } catch (Exception exc) {
                    throw new VRDException(exc);
                }

                // For a channel query the src-dn becomes that channel's DN; for "" or
                // driver-options it stays the driver DN.
                if (queryMode.equals("subscriber-options")) {
                    dn = getSubscriberDN();
                } else if (queryMode.equals("publisher-options")) {
                    dn = getPublisherDN();
                }
            }

            // Replaces config-object elements in the chosen sections with directory query results;
            // it does nothing when ruleElements is null, such as when queryMode is null or the
            // config document is absent.
            getConfigObjects(ruleElements);

            if (stateMode != null) {
                try {
                    Document doc = getAttributeXML(driver, "DirXML-DriverStorage");
                    if (doc != null) {
                        // Same selection as the options, but state sections get no GCV or password
                        // processing.
                        stateElements = new Element[(stateMode.equals("")) ? 3 : 1];
                        if (stateMode.equals("")) {
                            stateElements[0] = XdsUtil.getFirstElementByTagNameNS(doc, null,
                            "driver-state");
                            stateElements[1] = XdsUtil.getFirstElementByTagNameNS(doc, null,
                            "subscriber-state");
                            stateElements[2] = XdsUtil.getFirstElementByTagNameNS(doc, null,
                            "publisher-state");
                        } else {
                            stateElements[0] = XdsUtil.getFirstElementByTagNameNS(doc, null, stateMode);
                        }
                    }
                } catch (IOException ioe) {
                    // This is fine, nothing exists yet...
                }
            }

            // The returned document's root is the input element made by NdsDtd, with init-params
            // as its child.
            Element input = NdsDtd.createDoc("input");
            out = input.getOwnerDocument();
            root = out.createElementNS(null, "init-params");
            input.appendChild(root);

            if (dn != null) {
                // The DN is standardized through c2 before it becomes src-dn.
                dn = c2.standardizeDN(dn, null);
                root.setAttributeNS(null, "src-dn", dn);
            }

            // authentication-info appears only when at least one of server, user and password
            // exists, with those children in that order and absent ones left out.
            if ((szHttpServer != null) || (szHttpUserName != null) || (szHttpPassword != null)) {
                Element authInfo = out.createElementNS(null, "authentication-info");
                root.appendChild(authInfo);

                Element child;

                if (szHttpServer != null) {
                    child = out.createElementNS(null, "server");
                    authInfo.appendChild(child);
                    XdsUtil.setNodeText(child, szHttpServer);
                }

                if (szHttpUserName != null) {
                    child = out.createElementNS(null, "user");
                    authInfo.appendChild(child);
                    XdsUtil.setNodeText(child, szHttpUserName);
                }

                if (szHttpPassword != null) {
                    child = out.createElementNS(null, "password");
                    authInfo.appendChild(child);
                    XdsUtil.setNodeText(child, szHttpPassword);
                }
            }

            // Only channel queries carry a filter, written by toV1FilterXML with 0 for subscriber
            // and 1 for publisher; getFilter may load the filter here.
            if ("subscriber-options".equals(queryMode)) {
                getFilter().toV1FilterXML(root, 0);
            } else if ("publisher-options".equals(queryMode)) {
                getFilter().toV1FilterXML(root, 1);
            }

            // Option sections are grafted after the filter and before the state sections, in the
            // driver, subscriber, publisher order of the arrays.
            if (ruleElements != null) {
                for (int i = 0; i < ruleElements.length; ++i) {
                    if (ruleElements[i] != null) {
                        XdsUtil.graftSubtree(root, ruleElements[i]);
                    }
                }
            }

            if (stateElements != null) {
                for (int i = 0; i < stateElements.length; ++i) {
                    if (stateElements[i] != null) {
                        XdsUtil.graftSubtree(root, stateElements[i]);
                    }
                }
            }
        } catch (JCException jce) {
            throw new VRDException(jce);
        } finally {
            c2.free();
        }

        return out;
    }

    /**
     * Handles the child elements marked type password-ref in each section; their text is a
     * password name. An empty name is error 9149, an unknown name is only traced and leaves the
     * element as it was, and a known name has its stored bytes passed to c23, whose result
     * replaces the element's text and gets is-sensitive="true". A DSErr from c23 becomes error
     * 9151.
     */
    void replaceNamedPasswords(Element[] ruleElements) throws VRDException {
        if (ruleElements == null) {
            return;
        }

        for (int i = 0; i < ruleElements.length; ++i) {
            if (ruleElements[i] == null) {
                continue;
            }

            Element[] passwords = XdsUtil.getChildElementsByTagNameWithAttrValueIgnoreCaseNS(ruleElements[i], "*", "*", null, "type",
                    "password-ref");

            for (int j = 0; j < passwords.length; ++j) {
                String namedPassword = XPathUtil.getNodeValue(passwords[j]);

                if (namedPassword == null || namedPassword.length() == 0) {
                    throw new VRDException(9149, passwords[j].getAttributeNS(null, "display-name"), passwords[j].getLocalName());
                }

                byte[] encryptedPassword = (byte[]) namedPasswords.get(namedPassword);

                if (encryptedPassword == null) {
                    tracer.trace(NO_NAMED_PASSWORD, messageSource, passwords[j].getAttributeNS(null, "display-name"), passwords[j]
                            .getLocalName(), namedPassword);
                    continue;
                }

                String clearPassword;
                try {
                    clearPassword = c23(encryptedPassword);
                } catch (DSErr ddse) {
                    // Decryption of password failed...
                    throw new VRDException(9151, namedPassword, ddse.toString());
                }

                tracer.trace(USING_NAMED_PASSWORD, messageSource, namedPassword);
                Text clearTextNode = passwords[j].getOwnerDocument().createTextNode(clearPassword);
                XdsUtil.removeAllChildren(passwords[j]);
                passwords[j].appendChild(clearTextNode);
                passwords[j].setAttributeNS(null, "is-sensitive", "true");
            }
        }
    }

    /**
     * Rewrites each section whose first element child is configuration-values: that element is
     * copied into a new document with namespace declarations added for ShimParams, the section is
     * emptied, and every parsed value becomes an element named after it with its value as text and
     * a display-name attribute. A section whose first element is anything else is left as it is.
     */
    void gcvToConfig(Element ruleElements[]) throws VRDException {
        try {
            for (int i = 0; i < ruleElements.length; ++i) {
                if (ruleElements[i] != null) {
                    // Pull out each of the names and values and create the GCValue objects and then append
                    // those as children of the various */option element.
                    Node child = ruleElements[i].getFirstChild();

                    // Skip superfluous whitespace...
                    while ((child != null) && (child.getNodeType() != Node.ELEMENT_NODE)) {
                        child = child.getNextSibling();
                    }

                    // For example, a driver-options section holding a configuration-values
                    // definition named port ends as driver-options containing a port element with
                    // its display-name attribute and the value as text.
                    if ((child != null) && child.getNodeName().equals("configuration-values")) {
                        // We need to give it to the ShimParams in a proper document...
                        Document doc = DocumentFactory.newDocument();
                        Element root = (Element) XdsUtil.cloneSubtree(doc, child);
                        doc.appendChild(root);
                        DOMUtil.addNamespaceDecls(root);

                        // Remove all of the stuff in the destination element...
                        while (ruleElements[i].hasChildNodes()) {
                            ruleElements[i].removeChild(ruleElements[i].getFirstChild());
                        }

                        ShimParams params = ShimParams.constructShimParams(doc);
                        Document destDoc = ruleElements[i].getOwnerDocument();

                        for (Iterator j = params.iterator(); j.hasNext();) {
                            GCValue nextValue = (GCValue) j.next();
                            GCValue replacedValue;
                            Element nextElement;

                            // Check to see if it is a reference...
                            if (nextValue.getType() == GCValue.TYPE_GCV_REF) {
                                // A GCV reference is resolved by its name against the global
                                // values; a missing one is error 9031 with the section's base URI,
                                // read by casting the element to NodeImpl.
                                String gcvName = nextValue.getName();
                                replacedValue = getGCVs().getValue(nextValue.getName());

                                if (replacedValue == null) {
                                    throw new VRDException(9031, gcvName, ((NodeImpl) ruleElements[i]).getBaseURI(), "");
                                }
                            } else {
                                replacedValue = nextValue;
                            }

                            // A named password reference is tagged password-ref so that
                            // replaceNamedPasswords can later replace its text with the clear
                            // value.
                            if (replacedValue.getType() == GCValue.TYPE_PASSWORD_REF) {
                                // Named password reference.
                                nextElement = destDoc.createElementNS(null, replacedValue.getName());
                                nextElement.appendChild(destDoc.createTextNode(replacedValue.getValue()));
                                nextElement.setAttributeNS(null, "display-name", replacedValue.getDisplayName());
                                nextElement.setAttributeNS(null, "type", "password-ref");
                            } else {
                                nextElement = destDoc.createElementNS(null, replacedValue.getName());
                                nextElement.appendChild(destDoc.createTextNode(replacedValue.getValue()));
                                nextElement.setAttributeNS(null, "display-name", replacedValue.getDisplayName());
                            }

                            ruleElements[i].appendChild(nextElement);
                        }

                    }
                }
            }
        } catch (DOMException domEx) {
            // DOM and GCV parse errors both become error 9175; the 9031 VRDException thrown above
            // is not caught here.
            throw new VRDException(9175, domEx.getMessage());
        } catch (GCVException gcvex) {
            throw new VRDException(9175, gcvex.getMessage());
        }
    }

    /**
     * Each config-object child of a section is replaced by the instances its query returns: the
     * query is wrapped in a new input document and run through an XmlInputProcessor on a context
     * from getContext, with the driver DN set.
     */
    void getConfigObjects(Element[] ruleElements) throws VRDException {
        if (ruleElements == null) {
            return;
        }

        for (int i = 0; i < ruleElements.length; ++i) {
            if (ruleElements[i] == null) {
                continue;
            }

            Element[] rules = XdsUtil.getChildElementsByTagNameNS(ruleElements[i], null,
            "config-object");

            if (rules != null && rules.length > 0) {
                XmlInputProcessor xmlDriver = new XmlInputProcessor(getContext(), null, tracer);
                xmlDriver.setDriverDN(getDriverDN());

                for (int j = 0; j < rules.length; ++j) {
                    // Pull out the query document.
                    Element rule = XdsUtil.getFirstChildElementByTagNameNS(rules[j], null, "query");

                    // Build the query document.
                    Element driverInput = NdsDtd.createDoc("input");
                    Document doc = driverInput.getOwnerDocument();
                    driverInput.appendChild((Element) XdsUtil.cloneSubtree(doc, rule));

                    doc = xmlDriver.process(doc);
                    Element xmlElement = XdsUtil.getFirstChildElementByTagNameNS(doc, null, "nds");

                    // The response must hold nds and then output, otherwise error 9015.
                    if (xmlElement == null) {
                        throw new VRDException(9015);
                    }

                    xmlElement = XdsUtil.getFirstChildElementByTagNameNS(xmlElement, null, "output");
                    if (xmlElement == null) {
                        throw new VRDException(9015);
                    }

                    Element[] errorElements = XdsUtil.getChildElementsByTagNameNS(xmlElement, null, "status");

                    if (errorElements != null) {
                        for (int k = 0; k < errorElements.length; ++k) {
                            int level = NdsDtd.getStatusLevel(errorElements[k]);

                            // A status of level 3 or 4 in the output stops processing with error
                            // 9016 and the status message; other levels do not stop it.
                            if (level == 3 || level == 4) {
                                throw new VRDException(9016, StatusLog.getStatusMessage(errorElements[k]));
                            }
                        }
                    }

                    Element instance;
                    NodeList instances = doc.getElementsByTagNameNS(null, "instance");
                    int index = 0;

                    Node ruleNode = rules[j].getParentNode();
                    // Instances come from the response document, which is not changed here, so
                    // indexing the NodeList until the first null is stable. Clones go into the
                    // section's document before the config-object, keeping response order, and
                    // then the config-object is removed; a query with no instances just removes
                    // it.
                    while ((instance = (Element) instances.item(index++)) != null) {
                        // Graft the instance into the place where the rule is, then remove the rule.
                        ruleNode.insertBefore((Element) XdsUtil.cloneSubtree(ruleNode.getOwnerDocument(), instance), rules[j]);
                    }

                    ruleNode.removeChild(rules[j]);
                }
            }
        }
    }

    /**
     * Saves state elements from a driver response into the driver's DirXML-DriverStorage
     * attribute. The element named source must have an init-params child; its driver-state,
     * subscriber-state and publisher-state children fill slots 0, 1 and 2, and a later duplicate
     * replaces an earlier one. With no such children nothing is written.
     */
    void writeDriverState(Document doc, String source) throws VRDException {
        if (doc == null) {
            return;
        }

        Element stateElement = (Element) doc.getElementsByTagNameNS(null, source).item(0);
        if (stateElement == null) {
            return;
        }

        Element params = XdsUtil.getFirstChildElementByTagNameNS(stateElement, null, "init-params");
        if (params == null) {
            return;
        }

        Element stateValues[] = null;

        for (Node n = params.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Element.ELEMENT_NODE) {
                String nodeName = n.getNodeName();
                int ndx = -1;

                if (nodeName.equals("driver-state")) {
                    ndx = 0;
                } else if (nodeName.equals("subscriber-state")) {
                    ndx = 1;
                } else if (nodeName.equals("publisher-state")) {
                    ndx = 2;
                }

                if (ndx != -1) {
                    if (stateValues == null) {
                        stateValues = new Element[3];
                        stateValues[2] = stateValues[1] = stateValues[0] = null;
                    }
                    stateValues[ndx] = (Element) n;
                }
            }
        }

        if (stateValues == null) {
            return;
        }

        Document state = null;

        // Read, merge and write all happen under stateGate, so two calls on this instance cannot
        // interleave and lose each other's update.
        synchronized (stateGate) {
            // When some state is missing from the response, the stored document is merged: each
            // supplied element is added and its old copy removed, and states not supplied are
            // kept. For example, stored driver-state and subscriber-state plus a new
            // subscriber-state leave the old driver-state and the new subscriber-state.
            if (stateValues[0] == null || stateValues[1] == null || stateValues[2] == null) {
                try {
                    state = getAttributeXML(driver, "DirXML-DriverStorage");
                } catch (IOException ioe) {
                    // It must be empty...
                }

                if (state != null) {
                    Element initParams = XdsUtil.getFirstChildElementByTagNameNS(state, null,
                    "init-params");
                    if (initParams != null) {
                        for (int i = 0; i < stateValues.length; ++i) {
                            if (stateValues[i] != null) {
                                Element oldElement = XdsUtil.getFirstChildElementByTagNameNS(initParams, null,
                                        stateValues[i].getNodeName());

                                XdsUtil.graftSubtree(initParams, stateValues[i]);
                                if (oldElement != null) {
                                    initParams.removeChild(oldElement);
                                }
                            }
                        }
                    } else {
                        // A stored document whose root is not init-params is discarded and rebuilt
                        // below from the supplied states only.
                        state = null;
                    }
                }
            }

            // Reached when all three states were supplied or nothing usable was stored: a fresh
            // init-params document holding just the supplied states replaces the attribute.
            if (state == null) {
                state = DocumentFactory.newDocument();
                Element initParams = state.createElementNS(null, "init-params");
                state.appendChild(initParams);

                for (int i = 0; i < stateValues.length; ++i) {
                    if (stateValues[i] != null) {
                        XdsUtil.graftSubtree(initParams, stateValues[i]);
                    }
                }
            }

            tracer.trace(WRITING_DRIVER_STATE, messageSource);

            try {
                setAttributeXML(driver, "DirXML-DriverStorage", state);
            } catch (IOException ioe) {
                // A write failure becomes VRDException; setAttributeXML's own VRDException passes
                // through.
                throw new VRDException(ioe);
            }
        }
    }

    // Returns a new authenticated local context positioned at the tree root; the caller frees it.
    JCContext getContext() throws VRDException {
        JCContext c2 = new JCContext(0, tree, "00.\\+=*'");
        try {
            c2.setLocal(0);
            c2.nameToID(1, "\\");
            c2.authenticate();
            return c2;
        } catch (JCException jce) {
            // On failure the new context is freed before the error is wrapped, so only a
            // successful call hands the caller something to free.
            c2.free();
            throw new VRDException(jce);
        }
    }

    /**
     * Logs in as the driver: a new context is connected to the server referral of a fresh local
     * context, both are placed on the driver, a key pair is generated through the local context
     * using a new UID string, and the new context logs in with that same string. getRemoteContext
     * saves the driver's Public Key and Private Key beforehand and releaseRemoteContext writes
     * them back.
     */
    JCContext getDriverAuthenticatedContext() throws VRDException {
        JCContext retContext = new JCContext(8388608, tree, "00.\\+=*'");
        JCContext localContext = getContext();

        try {
            String pubKey = new UID().toString();

            retContext.connect(0L, localContext.getServerReferral());

            // Generate the keypair and log in with it...
            driver.goTo(localContext);
            driver.goTo(retContext);

            // Retry while the key pair generation reports -684.
            while (true) {
                // Each attempt generates the key pair again before the login; any code other than
                // -684 leaves through the outer catch, which frees the new context.
                try {
                    localContext.generateKeyPair(pubKey);
                    retContext.login(pubKey);
                    retContext.authenticate();
                    break;
                } catch (JCException j2) {
                    if (j2.getErrorCode() == -684)
                        continue;
                    throw j2;
                }
            }
        } catch (JCException j) {
            retContext.free();
            throw new VRDException(j);
        } finally {
            // The local context is freed on both paths; on success the caller owns and frees the
            // returned one.
            localContext.free();
        }
        return retContext;
    }

    /**
     * Returns {public, private} as read from the entry under regContext; a value not returned
     * stays null, and codes -602 and -603 leave both null instead of failing.
     */
    static byte[][] getKeyPair(JCContext regContext) throws JCException {
        byte[][] ret = new byte[][] { null, null };

        try {
            JCReadFilter rf = new JCReadFilter();
            rf.attributeNames = new String[] { "Public Key", "Private Key" };
            JCValue[] keys = JClient.readEntry(regContext, 1L, rf);

            for (int i = 0; i < keys.length; ++i) {
                if (keys[i].attributeName.equalsIgnoreCase("Public Key")) {
                    ret[0] = ((JCOctetstringValue) keys[i]).getOctets();
                } else if (keys[i].attributeName.equalsIgnoreCase("Private Key")) {
                    ret[1] = ((JCOctetstringValue) keys[i]).getOctets();
                }
            }
        } catch (JCException jce) {
            int errorNumber = jce.getErrorCode();

            switch (errorNumber) {
            case -602:
            case -603:
                break;

            default:
                throw jce;
            }
        }
        return ret;
    }

    /**
     * Writes both halves back in one modify; a null half has its operation changed to 6 from the 5
     * given at construction.
     */
    static void setKeyPair(JCContext regContext, byte[][] keyPair) throws JCException {
        JCValue[] values = new JCValue[] { null, null };

        values[0] = new JCOctetstringValue("Public Key", 5, 0L, new JCTimestamp(),
                keyPair[0]);
        values[1] = new JCOctetstringValue("Private Key", 5, 0L, new JCTimestamp(),
                keyPair[1]);

        if (keyPair[0] == null) {
            values[0].operation = 6;
        }

        if (keyPair[1] == null) {
            values[1].operation = 6;
        }

        JClient.modifyEntry(regContext, values);
    }

    /**
     * Logs in with the server's identity rather than the driver's; the caller frees the returned
     * context, and a failure frees it before wrapping.
     */
    JCContext getServerAuthenticatedContext() throws VRDException {
        JCContext retContext = new JCContext(8388608, tree, "00.\\+=*'");
        try {
            retContext.loginAsServer();
            retContext.authenticate();
            return retContext;
        } catch (JCException jce) {
            retContext.free();
            throw new VRDException(jce);
        }
    }

    /**
     * Returns a basic private authenticated context.
     */
    protected JCContext getRemoteContext() throws VRDException {
        // Waits while lockBaseKeyPair holders exist, then creates the shared context on first use.
        synchronized (remoteContextGate) {
            while (remoteContextGate[0] != 0) {
                try {
                    remoteContextGate.wait();
                } catch (InterruptedException ex) {
                }
            }

            // On first use the driver's key pair is saved in keyPair before
            // getDriverAuthenticatedContext generates one for the driver. If anything fails,
            // releaseRemoteContext takes the count from 0 to -1, which writes back any saved pair
            // and frees any context.
            if (remoteContext == null) {
                remoteContextUseCount = 0;
                JCContext regContext = null;

                try {
                    regContext = context.duplicate();
                    getDriver().goTo(regContext);

                    keyPair = ConfigAbstraction.getKeyPair(regContext);
                    remoteContext = getDriverAuthenticatedContext();
                } catch (Throwable t) {
                    releaseRemoteContext();
                    throw new VRDException(t);
                } finally {
                    if (regContext != null) {
                        regContext.free();
                    }
                }
            }

            // The count is raised inside the gate; each call
            // must be matched by one releaseRemoteContext.
            ++remoteContextUseCount;
            return remoteContext;
        }
    }

    /**
     * Releases the remote authenticated context, freeing it if its use count goes to 0.
     */
    protected void releaseRemoteContext() throws VRDException {
        // Example: two getRemoteContext calls make the count 2; the first release leaves 1 and
        // changes nothing, the second reaches 0, restores keyPair to the driver, wakes waiting
        // lockBaseKeyPair callers and frees the context.
        synchronized (remoteContextGate) {
            --remoteContextUseCount;

            if (remoteContextUseCount < 1) {
                remoteContextUseCount = 0;

                JCContext regContext = null;

                try {
                    if (keyPair != null) {
                        regContext = context.duplicate();
                        getDriver().goTo(regContext);

                        ConfigAbstraction.setKeyPair(regContext, keyPair);
                        keyPair = null;
                        // notifyAll runs only when a key pair was restored, which is the condition
                        // lockBaseKeyPair waits on.
                        remoteContextGate.notifyAll();
                    }

                    if (remoteContext != null) {
                        remoteContext.free();
                        remoteContext = null;
                    }
                } catch (JCException j) {
                    throw new VRDException(j);
                } finally {
                    if (regContext != null) {
                        regContext.free();
                    }
                }
            }
        }
    }

    protected void lockBaseKeyPair() {
        synchronized (remoteContextGate) {
            // The counter goes up before waiting, so new getRemoteContext calls block at once, and
            // the wait lasts until the current remote context has been released and keyPair is
            // null. Each call must be matched by unlockBaseKeyPair.
            ++remoteContextGate[0];

            while (keyPair != null) {
                try {
                    remoteContextGate.wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    protected void unlockBaseKeyPair() {
        synchronized (remoteContextGate) {
            --remoteContextGate[0];
            // Waking all waiters lets blocked getRemoteContext calls recheck the counter once it
            // reaches 0.
            remoteContextGate.notifyAll();
        }
    }

    /**
     * Retries only on -632, waiting one second between tries. With attempts 3, the fourth failure
     * raises i to 4 and throws error 9011; with attempts 0 a single failure throws. Any other code
     * throws at once.
     */
    protected static void stubbornAuthenticate(JCContext context, int attempts) throws VRDException {
        int i = 0;
        while (true) {
            try {
                context.authenticate();

                // Successful
                break;
            } catch (JCException jce) {
                ++i;
                if ((i > attempts) || (jce.getErrorCode() != -632)) {
                    throw new VRDException(9011, jce);
                } else {
                    // Retry...
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    /**
     * Returns all of the driver filters.
     * 
     * @throws VRDException
     *             if something goes wrong
     * @see com.novell.nds.dirxml.engine.rules.Filter
     */
    synchronized Filter getFilter() throws VRDException {
        // Built once from the filter document and cached; reloadFilter clears the cache so the
        // next call reads the directory again. Both are synchronized on this instance.
        if (filter == null) {
            Document doc = getFilterDocument();
            filter = new Filter(doc, tracer);

            tracer.trace(LOADED_FILTER, messageSource);
            tracer.trace(doc);
        }
        return filter;
    }

    synchronized void reloadFilter() {
        filter = null;
    }

    /**
     * Takes the driver's DirXML-TraceLevel, falling back to the driver set's
     * DirXML-DriverTraceLevel when the driver has none (-603). Any failure gives 0.
     */
    int getDriverTraceLevel() {
        int result = 0;
        JCContext c2 = null;
        JCValue[] values = null;

        try {
            c2 = context.duplicate();
            driver.goTo(c2);

            // See if the driver specifies a trace level
            JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-TraceLevel" });
            try {
                values = JClient.readEntry(c2, 1L, rf);
            } catch (JCException jce) {
                if (jce.getErrorCode() != -603) {
                    throw jce;
                }
            }

            if (values == null || values.length == 0) {
                // Not specified in driver, see if specified in the DriverSet
                driverSet.goTo(c2);
                rf.attributeNames = new String[] { "DirXML-DriverTraceLevel" };
                values = JClient.readEntry(c2, 1L, rf);
            }

            if (values == null || values.length == 0) {
                // Not set anywhere, not a lot we can do
                result = 0;
            } else {
                result = (int) ((JCIntegerValue) values[0]).getInteger();
            }
        } catch (Throwable t) {
            // Not our primary job to check so proceed.
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return result;
    }

    /**
     * Same fallback order with DirXML-TraceSizeLimit on both entries. The stored integer is read
     * as unsigned kilobytes: 100 gives 102400 bytes, and -1 becomes 4294967295, giving
     * 4398046510080. Failures give 0.
     */
    long getDriverTraceSizeLimit() {
        long result = 0, tmp;
        JCContext c2 = null;
        JCValue[] values = null;

        try {
            c2 = context.duplicate();
            driver.goTo(c2);

            // See if the driver specifies a size limit
            JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-TraceSizeLimit" });
            try {
                values = JClient.readEntry(c2, 1L, rf);
            } catch (JCException jce) {
                if (jce.getErrorCode() != -603) {
                    throw jce;
                }
            }

            if (values == null || values.length == 0) {
                // Not specified in driver, see if specified in the DriverSet
                driverSet.goTo(c2);
                rf.attributeNames = new String[] { "DirXML-TraceSizeLimit" };
                values = JClient.readEntry(c2, 1L, rf);
            }

            if (values == null || values.length == 0) {
                // Not set anywhere, not a lot we can do
                result = 0;
            } else {
                tmp = ((JCIntegerValue) values[0]).getInteger();
                tmp &= 0xFFFFFFFFL; // Make unsigned
                result = tmp * 1024;
            }
        } catch (Throwable t) {
            // Not our primary job to check so proceed.
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return result;
    }

    /**
     * The driver's DirXML-TraceFile first, then the driver set's DirXML-JavaTraceFile; any failure
     * gives null.
     */
    String getDriverTraceFilename() {
        String result = null;
        JCContext c2 = null;
        JCValue[] values = null;

        try {
            c2 = context.duplicate();
            driver.goTo(c2);

            // See if the driver specifies a trace file
            JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-TraceFile" });
            try {
                values = JClient.readEntry(c2, 1L, rf);
            } catch (JCException jce) {
                if (jce.getErrorCode() != -603) {
                    throw jce;
                }
            }

            if (values == null || values.length == 0) {
                // Not specified in driver, see if specified in the DriverSet
                driverSet.goTo(c2);
                rf.attributeNames = new String[] { "DirXML-JavaTraceFile" };
                values = JClient.readEntry(c2, 1L, rf);
            }

            if (values == null || values.length == 0) {
                // Not set anywhere, not a lot we can do
                result = null;
            } else {
                result = ((JCCIstringValue) values[0]).getString();
            }
        } catch (Throwable t) {
            // Not our primary job to check so proceed.
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return result;
    }

    /**
     * No driver-set fallback: a missing or empty DirXML-TraceName, or any other failure, leads to
     * the driver's RDN, and to null only if that lookup fails too.
     */
    String getDriverTraceName() {
        String result = null;
        JCContext c2 = null;
        JCValue[] values = null;

        try {
            c2 = context.duplicate();
            driver.goTo(c2);

            // Use the name specified in the driver trace name attribute
            JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-TraceName" });
            values = JClient.readEntry(c2, 1L, rf);

            if (values == null || values.length == 0) {
                // Thrown only to reach the fallback in the catch.
                throw new Exception();
            } else {
                result = ((JCCIstringValue) values[0]).getString();
            }
        } catch (Throwable t) {
            // Not set in the driver object. Use the driver name.
            try {
                result = MiscDS.getEntryRDN(getDriverID());
            } catch (Throwable t2) {
                // We have no choice
                result = null;
            }
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return result;
    }

    /**
     * The static getters read the driver set of a new local context directly, with no driver
     * layer; failures give 0, 0 and null.
     */
    static int getGlobalTraceLevel() {
        int result = 0;
        JCContext c2 = null;
        JCValue[] values = null;

        try {
            c2 = MiscDS.createLocalContext();

            JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-DriverTraceLevel" });
            c2.setEntryID(MiscDS.getDriverSetID(c2));

            rf.attributeNames = new String[] { "DirXML-DriverTraceLevel" };
            values = JClient.readEntry(c2, 1L, rf);

            if (values == null || values.length == 0) {
                // Not set anywhere, not a lot we can do
                result = 0;
            } else {
                result = (int) ((JCIntegerValue) values[0]).getInteger();
            }
        } catch (Throwable t) {
            // Not our primary job to check so proceed.
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return result;
    }

    /**
     * Same unsigned-kilobyte conversion as getDriverTraceSizeLimit.
     */
    static long getGlobalTraceSizeLimit() {
        long result = 0, tmp;
        JCContext c2 = null;
        JCValue[] values = null;

        try {
            c2 = MiscDS.createLocalContext();

            JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-TraceSizeLimit" });
            c2.setEntryID(MiscDS.getDriverSetID(c2));

            rf.attributeNames = new String[] { "DirXML-TraceSizeLimit" };
            values = JClient.readEntry(c2, 1L, rf);

            if (values == null || values.length == 0) {
                // Not set anywhere, not a lot we can do
                result = 0;
            } else {
                tmp = ((JCIntegerValue) values[0]).getInteger();
                tmp &= 0xFFFFFFFFL; // Make unsigned
                result = tmp * 1024;
            }
        } catch (Throwable t) {
            // Not our primary job to check so proceed.
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return result;
    }

    /**
     * Read by updateXSLTrace to choose the XSL trace file.
     */
    static String getGlobalTraceFilename() {
        String result = null;
        JCContext c2 = null;
        JCValue[] values = null;

        try {
            c2 = MiscDS.createLocalContext();

            JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-JavaTraceFile" });
            c2.setEntryID(MiscDS.getDriverSetID(c2));

            rf.attributeNames = new String[] { "DirXML-JavaTraceFile" };
            values = JClient.readEntry(c2, 1L, rf);

            if (values == null || values.length == 0) {
                // Not set anywhere, not a lot we can do
                result = null;
            } else {
                result = ((JCCIstringValue) values[0]).getString();
            }
        } catch (Throwable t) {
            // Not our primary job to check so proceed.
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }

        return result;
    }

    /**
     * Initializes XSL tracing.
     * <p>
     * The XSL trace level and the trace file are read from the driver set. Output goes to System.out and System.err, and is also
     * copied to the trace file when one is configured. Changes to these driver set attributes re-apply the settings.
     * </p>
     */
    static void initializeXSLTrace() {
        // Starts by cleaning up, so a repeat call neither stacks redirections nor keeps a second
        // handler registered, then applies the current settings and watches the driver set's
        // DirXML-XSLTraceLevel and DirXML-JavaTraceFile. Any failure cleans up again, leaving the
        // console streams restored.
        synchronized (xslGate) {
            cleanupXSLTrace();

            try {
                updateXSLTrace();
                JCContext c2 = null;
                try {
                    c2 = MiscDS.createLocalContext();
                    xslTraceChangeHandler = new XslTraceChange();
                    long driverSetID = MiscDS.getDriverSetID(c2);

                    // Register on the XSL items that impact global tracing.
                    DriverEventMonitor.registerForChange(driverSetID, "DirXML-XSLTraceLevel", xslTraceChangeHandler, null);
                    DriverEventMonitor.registerForChange(driverSetID, "DirXML-JavaTraceFile", xslTraceChangeHandler, null);
                } finally {
                    if (c2 != null) {
                        c2.free();
                    }
                }
            } catch (Throwable t) {
                cleanupXSLTrace();
            }
        }
    }

    static void cleanupXSLTrace() {
        synchronized (xslGate) {
            resetXSLTrace();

            JCContext c2 = null;

            try {
                c2 = MiscDS.createLocalContext();
                long driverSetID = MiscDS.getDriverSetID(c2);

                DriverEventMonitor.unregisterForChange(driverSetID, "DirXML-JavaTraceFile", xslTraceChangeHandler, null);
                DriverEventMonitor.unregisterForChange(driverSetID, "DirXML-XSLTraceLevel", xslTraceChangeHandler, null);
            } catch (Throwable t) {
                // Nothing else can be done if it is a failure.
            } finally {
                if (c2 != null) {
                    c2.free();
                }
            }
            // Cleared after unregistering so the next initializeXSLTrace creates a new handler.
            xslTraceChangeHandler = null;
        }
    }

    private static void resetXSLTrace() {
        synchronized (xslGate) {
            // Closes the file before the console is restored; the XSL trace writer is then pointed
            // back at the original System.out and its level set to 0. Nothing is restored when no
            // originals were captured.
            if (xslOutputStream != null) {
                try {
                    xslOutputStream.close();
                } catch (Throwable t) {
                    // Just throw it away.
                }
                xslOutputStream = null;
            }

            if (originalOut != null) {
                System.setOut(originalOut);
                com.novell.xsl.debug.Trace.setPrintWriter(new PrintWriter(originalOut, true));
                try {
                    com.novell.xsl.debug.Trace.setTraceLevel(0);
                } catch (Throwable t) {
                    // Ignored.
                }
                originalOut = null;
            }

            if (originalErr != null) {
                System.setErr(originalErr);
                originalErr = null;
            }
        }
    }

    private static void updateXSLTrace() {
        synchronized (xslGate) {
            // Originals are captured only when none are held, so a repeated update wraps the real
            // console streams rather than a previous splitter.
            if (originalOut == null) {
                originalOut = System.out;
                originalErr = System.err;
            }

            // Start from the original streams; if a trace file is configured, both are
            // replaced by streams that also copy to the file.
            PrintStream outStream = originalOut;
            PrintStream errStream = originalErr;
            SplitterOutputStream splitStream;

            JCContext c2 = null;

            try {
                c2 = MiscDS.createLocalContext();

                JCReadFilter rf = new JCReadFilter(false, null, new String[] { "DirXML-XSLTraceLevel" });
                c2.setEntryID(MiscDS.getDriverSetID(c2));

                JCValue[] values = JClient.readEntry(c2, 1L, rf);

                // An empty result returns early and leaves the streams as they are.
                if ((values == null) || (values.length == 0)) {
                    return;
                }

                int traceLevel = (int) ((JCIntegerValue) values[0]).getInteger();

                // Get the correct filename...
                String fileName = getGlobalTraceFilename();

                // XSL tracing supports splitting to a file -- open it here.
                if (fileName != null) {
                    try {
                        // Opened for appending; a failure is logged as error 9066 and tracing
                        // continues on the console only.
                        xslOutputStream = new FileOutputStream(fileName, true);
                    } catch (Throwable t) {
                        // Not much can be done.
                        StatusLog.logError(9066, fileName, t);
                    }
                }

                // With a file, System.out and System.err are replaced by streams that write both
                // to the original console stream and to the shared timestamped file.
                if (xslOutputStream != null) {
                    xslOutputStream = new TimestampedOutputStream(xslOutputStream);

                    splitStream = new SplitterOutputStream(originalOut, xslOutputStream);
                    outStream = new PrintStream(splitStream, true);

                    splitStream = new SplitterOutputStream(originalErr, xslOutputStream);
                    errStream = new PrintStream(splitStream, true);

                    System.setErr(errStream);
                    System.setOut(outStream);
                }

                // Align the XSL trace with the output PrintStream.
                com.novell.xsl.debug.Trace.setPrintWriter(new PrintWriter(outStream, true));
                // The trace level is applied even without a file; a failure anywhere in this
                // method restores everything through resetXSLTrace.
                com.novell.xsl.debug.Trace.setTraceLevel(traceLevel);

            } catch (Throwable t) {
                // Not our primary job to check so proceed.
                resetXSLTrace();
            } finally {
                if (c2 != null) {
                    c2.free();
                }
            }
        }
    }

    /**
     * Returns a DOM Element representation of the schema-def tree contained in the 'DirXML-ApplicationSchema' attribute of the driver
     * object, or <code>null</code> if there is no such stream attribute info.
     * 
     * @return An Element representing the schema-def tree, or <code>null</code> if there is no 'DirXML-ApplicationSchema' stream
     *         attribute.
     * @throws VRDException
     *             if something goes wrong
     */
    Element loadAppSchemaDef() throws VRDException {
        Element ret = null;

        // A missing or empty DirXML-ApplicationSchema comes through as IOException and yields
        // null; otherwise the first schema-def element found is returned.
        try {
            final Document doc = getAttributeXML(driver, "DirXML-ApplicationSchema");
            ret = XdsUtil.getFirstElementByTagNameNS(doc, null, "schema-def");
        } catch (IOException ioe) {
            ret = null;
        } catch (Exception e) {
            // Any other exception is made a VRDException unless it already is one.
            if (!(e instanceof VRDException)) {
                e = new VRDException(e);
            }
            throw (VRDException) e;
        }

        return ret;
    }

    /**
     * Sets the AppSchema object for this driver to remember, and use to service schema requests.
     * 
     * @param appSchema the AppSchema object with which to provide schema information
     */
    void setAppSchema(AppSchema appSchema) {
        this.appSchema = appSchema;
    }

    /**
     * Gets the AppSchema object being used by this driver, or <code>null</code> if there is none.
     */
    AppSchema getAppSchema() {
        return appSchema;
    }

    /**
     * Reads the driver's GUID octets and converts them with StringUtil.GUIDToString; any failure,
     * including an empty result, becomes VRDException. initGCVs calls this during construction for
     * dirxml.auto.driverguid.
     */
    String getDriverGUID() throws VRDException {
        if (driverGUID == null) {
            JCContext c2 = null;

            try {
                String[] attrs = new String[] { "GUID" };

                c2 = context.duplicate();
                driver.goTo(c2);
                JCReadFilter rf = new JCReadFilter();
                rf.attributeNames = attrs;

                return StringUtil
                        .GUIDToString(((JCOctetstringValue) JClient.readEntry(c2, 1L, rf)[0]).getOctets());
            } catch (Exception jce) {
                throw new VRDException(jce);
            } finally {
                if (c2 != null) {
                    c2.free();
                }
            }
        }
        return driverGUID;
    }

    /**
     * Associates the current thread with a driver ID.
     * 
     * @param driverID the driver ID to associate with the thread.
     * @param clear true to clear the association, false to set the association.
     */
    native void setDriverThreadID(long driverID, boolean clear);

    /**
     * Associates the current thread with a message event ID.
     * 
     * @param eventID string identifying the message which caused the events; the null string clears the association.
     */
    static native void setThreadEventID(String eventID) throws DSErr;

    /**
     * Gets the password of the driver object in clear text.
     * 
     * @return The password in clear text.
     */
    protected String getDriverPassword() {
        return getDriverPassword(getDriverID());
    }

    private native String getDriverPassword(long driverID);

    /**
     * Initializes namedPasswords from the DirXML Driver object. Most callers should call getNamedPassword() in place of accessing
     * passwords once initialized.
     */
    private void initNamedPasswords() throws VRDException {
        // Starts with an empty map, so a driver without the attribute (-603 or -602) ends with no
        // named passwords rather than an error.
        namedPasswords = new HashMap();
        JCContext c2 = null;

        try {
            tracer.trace(READING_NAMED_PASSWORDS, messageSource);

            c2 = context.duplicate();
            driver.goTo(c2);

            JCReadFilter rf = new JCReadFilter();
            rf.attributeNames = new String[] { "DirXML-NamedPasswords" };

            JCValue[] value = JClient.readEntry(c2, 1L, rf);

            for (int i = 0; i < value.length; ++i) {
                // Each value is a list of byte strings: the first, decoded as UTF-8, is the name
                // and the second the stored password bytes. Lists shorter than two are skipped,
                // and a repeated name keeps the last one read.
                byte[][] nameAndValue = ((JCOctetlistValue) value[i]).getOctetstrings();
                if (nameAndValue.length >= 2) {
                    String name = new String(nameAndValue[0], "UTF-8");
                    namedPasswords.put(name, nameAndValue[1]);
                }
            }
        } catch (JCException j) {
            if ((j.getErrorCode() != -603) && (j.getErrorCode() != -602)) {
                throw new VRDException(9148, j);
            }
        } catch (Throwable t) {
            // Any other failure, including a decoding error, is error 9148.
            throw new VRDException(9148, t);
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }
    }

    /**
     * Unlike replaceNamedPasswords, which only traces an unknown name, this throws error 9153; a
     * DSErr from c23 becomes 9151.
     */
    public String getNamedPassword(String passwordName) throws VRDException {

        String value = null;
        byte[] encryptedPassword;

        encryptedPassword = (byte[]) namedPasswords.get(passwordName);

        if (encryptedPassword == null) {
            throw new VRDException(9153, passwordName);
        } else {
            try {
                tracer.trace(GETTING_NAMED_PASSWORD, messageSource, passwordName);
                value = c23(encryptedPassword);
            } catch (DSErr ddse) {
                // Decryption of password failed...
                throw new VRDException(9151, passwordName, ddse.toString());
            }
        }

        return value;
    }

    // Decrypts a stored named password value.
    private native String c23(byte[] encryptedPassword) throws DSErr;

    /**
     * Prefers the driver's DirXML-DriverFilter with GCVs replaced. When that yields nothing, the
     * DirXML-DriverFilter streams on the subscriber and publisher are read as raw bytes and passed
     * to FilterUpgrader, which builds one document from them.
     */
    private Document getFilterDocument() throws VRDException {
        Document docFilter = null;
        JCContext c2 = null;

        try {
            try {
                docFilter = getXMLwithReplacement(driver, "DirXML-DriverFilter");
            } catch (IOException ioe) {
                // It must be missing or empty.
            }
        } catch (VRDException vrdex) {
            throw vrdex;
        } catch (Exception exc) {
            throw new VRDException(9028, exc, driver.getDN());
        }

        // The driver may be unfiltered while only the pub/sub channels had filters.

        if (docFilter == null) {
            // Now we need to try to load the old filters and setup the driver filter
            // based on what we find.

            try {
                // Slot 0 is the subscriber and slot 1 the publisher; a missing channel or stream
                // leaves its slot null, so with only a publisher filter the upgrader gets null and
                // the publisher bytes.
                Entry[] entries = new Entry[] { subscriber, publisher };
                byte[][] values = new byte[][] { null, null };

                c2 = context.duplicate();

                for (int i = 0; i < entries.length; ++i) {
                    if (entries[i] == null) {
                        continue;
                    }

                    entries[i].goTo(c2);

                    boolean opened = false;

                    try {
                        // openStream returns the stream length, which sizes the buffer filled by
                        // one readStream call; the stream is closed only if it was opened.
                        long len = JClient.openStream(c2, "DirXML-DriverFilter", 1);
                        opened = true;
                        values[i] = new byte[(int) len];
                        JClient.readStream(c2, 0L, len, values[i]);
                    } catch (JCException jce) {
                        switch (jce.getErrorCode()) {
                        // No such attribute, value or entry
                        case -603:
                        case -602:
                        case -601:
                            break;

                        default:
                            // Other codes are error 9028 with the channel's DN.
                            throw new VRDException(9028, jce, entries[i].getDN());
                        }
                    } finally {
                        if (opened) {
                            try {
                                JClient.closeStream(c2);
                            } catch (JCException jce) {
                                // Ignored.
                            }
                        }
                    }
                }

                FilterUpgrader upgrader = new FilterUpgrader();
                docFilter = upgrader.upgradeFilters(values[0], values[1]);
            } catch (VRDException vrdex) {
                throw vrdex;
            } catch (Exception exc) {
                // Failures that are not VRDException are reported as error 9028 against the driver
                // DN.
                throw new VRDException(9028, exc, driver.getDN());
            } finally {
                if (c2 != null) {
                    c2.free();
                }
            }
        }

        return docFilter;
    }

    void setDriverIdentity(String name, String version) throws VRDException {
        // The fields are set before the write, so getDriverIdentityName and
        // getDriverIdentityVersion return these values even if the directory update fails.
        driverIdentityName = name;
        driverIdentityVersion = version;

        JCContext c2 = null;

        try {
            c2 = context.duplicate();
            getDriver().goTo(c2);

            JCTimestamp ts = new JCTimestamp();
            // Both attributes share one timestamp and go in one modifyEntry.
            JCValue[] values = new JCValue[] { new JCCIstringValue("DirXML-DriverId", 5, 0L, ts,
                    name), new JCCIstringValue("DirXML-DriverVersion", 5, 0L, ts, version), };

            JClient.modifyEntry(c2, values);
        } catch (Exception e) {
            VRDException vrde = new VRDException(e);

            // Only a retryable failure reaches the caller; any other is traced as
            // ERROR_WRITING_DRIVER_ID and dropped.
            if (vrde.isRetry()) {
                throw vrde;
            }

            tracer.trace(ERROR_WRITING_DRIVER_ID, messageSource);
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }
    }

    String getDriverIdentityName() {
        // Loads from the directory while the field is null; if the attribute is absent, every call
        // tries again.
        if (driverIdentityName == null) {
            loadDriverIdentity();
        }
        return driverIdentityName;
    }

    String getDriverIdentityVersion() {
        if (driverIdentityVersion == null) {
            loadDriverIdentity();
        }
        return driverIdentityVersion;
    }

    /**
     * Fills both fields from one read; any failure leaves them unchanged.
     */
    private void loadDriverIdentity() {
        String[] attrs = new String[] { "DirXML-DriverId", "DirXML-DriverVersion" };

        JCContext c2 = null;

        try {
            c2 = context.duplicate();
            getDriver().goTo(c2);

            JCReadFilter rf = new JCReadFilter();
            rf.attributeNames = attrs;
            JCValue[] values = JClient.readEntry(c2, 1L, rf);

            if (values == null || values.length == 0) {
                // Empty attribute, nothing we can do
                return;
            } else {
                for (int i = 0; i < values.length; ++i) {
                    if (values[i].attributeName.equalsIgnoreCase("DirXML-DriverId")) {
                        driverIdentityName = ((JCCIstringValue) values[i]).getString();
                    } else if (values[i].attributeName.equalsIgnoreCase("DirXML-DriverVersion")) {
                        driverIdentityVersion = ((JCCIstringValue) values[i]).getString();
                    }
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            if (c2 != null) {
                c2.free();
            }
        }
    }

    // ---------
    // XmlHook for GCV replacement.

    /**
     * Processes the Document to replace GCV references with their values.
     * 
     * @param document the Document to process
     * @return the document, modified to include the GCV values in place of the references.
     * @throws Exception if something goes wrong
     */
    public Document processDocument(Document document) throws Exception {
        // Implements XmlHook: GCV references in the document are replaced in place. A null
        // document, or a call before initGCVs has built gcvDefs, returns the document unchanged.
        if ((document != null) && (gcvDefs != null)) {
            try {
                if (gcvDefs.apply(document)) {
                    // Replacements are traced with the document's base URI when available; above
                    // level 3 the whole document is traced as well.
                    if (tracer.getLevel() > 0) {
                        if (document instanceof NodeImpl) {
                            tracer.trace(GCV_REPLACEMENTS_MADE, messageSource, ((NodeImpl) document).getBaseURI());
                        } else {
                            tracer.trace(GCV_REPLACEMENTS_MADE, messageSource, "");
                        }

                        if (tracer.getLevel() > 3) {
                            tracer.trace(document);
                        }
                    }
                }
            } catch (GCValueNotFoundException gcvnfex) {
                // A missing value becomes error 9031 with its name, the document URI and the line
                // number.
                throw new VRDException(9031, gcvnfex.getValueName(), gcvnfex.getDocumentURI(), Integer.toString(gcvnfex.getLineNumber()));
            }
        }

        return document;
    }
}
