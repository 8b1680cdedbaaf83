/*
 * Executes the XDS commands found under an input element against the directory through JClient
 * contexts, and builds an output document of status elements and query results. process walks each
 * child operation element and maps its name to an operation code through nameToOpMap.
 * processOperationElement then finds the target entries from dest-dn or the association table,
 * creates one OperationProcessor subclass for the operation and runs it once per target. Most
 * processors reset the shared fields in OperationProcessor.process, turn value elements into
 * JCValue objects, and call makeCall, which duplicates context into the shared tempContext field,
 * runs doJClientCall and frees the duplicate. Warnings and log events that processors collect in
 * the outer warnings and logEvents lists become status elements and persistent log entries once
 * each operation ends, and both lists are emptied before the next operation starts.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dhutil.NMASSimplePwd;
import com.novell.nds.dhutil.SPMAgent;
import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.engine.event.DSEObjectACL;
import com.novell.nds.dirxml.engine.event.DSEPath;
import com.novell.nds.dirxml.engine.event.DSEStream;
import com.novell.nds.dirxml.engine.rules.Filter;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.xml.dom.DOMQuery;
import com.novell.xml.xpath.NodeSet;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import novell.jclient.JCAclValue;
import novell.jclient.JCBooleanValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCClassnameValue;
import novell.jclient.JCContext;
import novell.jclient.JCCounterValue;
import novell.jclient.JCDistnameValue;
import novell.jclient.JCEntryInfo;
import novell.jclient.JCEntryInfoEmptyFieldException;
import novell.jclient.JCException;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCLong;
import novell.jclient.JCPathValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCStreamValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;
import novell.jclient.NWFile;
import novell.jclient.NWFileRestriction;
import novell.jclient.NWFileTrustee;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that processes XML directory services (XDS) input documents
 * for the DirXML engine.
 */
public class XmlInputProcessor
{
    /**
     * Base directory context. Most directory work runs on duplicates of it (makeCall, setDriverDN,
     * template reads, moves), so its own position is not moved by an operation. Association
     * lookups and writes use it directly, and shutdown frees it.
     */
    private JCContext context;
    private JCContext orig_context;
    /**
     * Duplicate of context that exists only while makeCall runs doJClientCall. writeStreamValues,
     * writeSimplePasswordValue, processLinkBack, addTemplateRights and addTemplateMember all read
     * this field, so they only work when called from inside doJClientCall. makeCall frees it in
     * its finally block.
     */
    private JCContext tempContext;
    private JCLong lConstraint = new JCLong();
    private JCLong lLowerLimit = new JCLong();
    private JCLong lUpperLimit = new JCLong();
    /** The distinguished name of the driver this processor is working for */
    private String driverDN = "";
    /**
     * The driver's distinguished name in LDAP format, if it has been computed by
     * {@link #setDriverDN}.  Null otherwise.
     */
    private String ldapDriverDN = null;
    /** The driver this engine thread is executing on behalf of */
    private Driver driver;
    /** An object used to issue trace events */
    protected EngineTrace tracer;
    /** Holds localized messages for this class */
    protected static LocalizedMessageSource messageSource =
                         new LocalizedMessageSource("com.novell.nds.dirxml.engine.XmlInputProcessor");
    /** Indicates that the input processor should ignore non-query operations */
    private boolean queryOnly = false;
    /** A list of warnings that were generated during an operation */
    private ArrayList warnings = new ArrayList();
    /** A list of LogEvent objects for the operation currently being processed */
    private ArrayList logEvents = new ArrayList();

    /**
     * Maps operation element names to operation codes. It is filled once in the static block and
     * afterwards only read by getOperationFromString.
     */
    private static Map nameToOpMap;

    /**
     * Maximum number of retries while waiting for replication to finish.
     */
    private int replicationWaitMax = 180;

    /**
     * These constants are message keys. They are passed with messageSource to tracer.trace, and to
     * getMessageString when a log event needs the same text as the trace.
     */
    protected static final String PUMPING_XDS = "xit_pump";
    protected static final String PERFORMING_OP_FOR = "xit_pfmopf";
    protected static final String SKIPPING_REMOVE_ALL_OC = "xit_skraoc";
    protected static final String SKIPPING_REMOVE_NAMING = "xit_skrnma";
    protected static final String FIXING_LINK_FROM = "xit_fixlnk";
    protected static final String IGNORING_EXTRA_PASSWORDS = "xit_igxpwe";
    protected static final String ADDING_ENTRY = "xit_addent";
    protected static final String CREATING_RDN = "xit_crdn";
    protected static final String SETTING_INITIAL_PASSWORD = "xit_sipwd";
    protected static final String USING_TEMPLATE = "xit_utmpl";
    protected static final String CREATING_HOME_DIRECTORY = "xit_crthd";
    protected static final String GRANTING_DIRECTORY_RIGHTS = "xit_grhdr";
    protected static final String RETRYING_DIRECTORY_RIGHTS = "xit_rgrhdr";
    protected static final String TIMED_OUT_DIRECTORY_RIGHTS = "xit_tgrhdr";
    protected static final String GRANTING_RIGHTS_TO = "xit_grrght";
    protected static final String RETRYING_GRANTING_RIGHTS_TO = "xit_rgrrght";
    protected static final String TIMED_OUT_GRANTING_RIGHTS_TO = "xit_tgrrght";
    protected static final String SETTING_VOLUME_SPACE_RESTRICTION = "xit_svsres";
    protected static final String RETRYING_VOLUME_SPACE_RESTRICTION = "xit_rvsres";
    protected static final String TIMED_OUT_VOLUME_SPACE_RESTRICTION = "xit_tvsres";
    protected static final String REMOVING_ENTRY = "xit_rmvent";
    protected static final String MODIFYING_ENTRY = "xit_modent";
    protected static final String RENAME_NOT_NEEDED = "xit_rennn";
    protected static final String RENAMING_ENTRY = "xit_renent";
    protected static final String MODIFYING_PASSWORD_FOR_ENTRY = "xit_modpwd";
    protected static final String MOVE_NOT_NEEDED = "xit_movnn";
    protected static final String MOVING_ENTRY = "xit_movent";
    protected static final String WAITING_SYNCED_TO_MASTER = "xit_wastm";
    protected static final String WAITING_SYNCED_FROM_MASTER = "xit_wamvr";
    protected static final String OPTIMIZE_PASSWORD = "xit_oppwd";

    // Attribute names
    private static final String HOME_DIRECTORY = "Home Directory";
    /**
     * Left out of the second template read in addAttributesFromTemplate. When the class entry asks
     * for template tracking, addTemplateMember writes the new entry's DN into this attribute on
     * the template.
     */
    private static final String MEMBERS_OF_TEMPLATE = "Members Of Template";
    private static final String UNIQUE_ID = "uniqueID";
    /**
     * This key, the next two and HOME_DIR_RIGHTS and VOLUME_SPACE_RESTRICTIONS name template
     * attributes that are never copied onto the new entry. addAttributesFromTemplate moves them to
     * specialTemplateValues, and AddProcessor.processSpecialValues applies them once the entry
     * exists.
     */
    private static final String NEW_OBJECTS_DS_RIGHTS = "New Object's DS Rights";
    private static final String NEW_OBJECTS_FS_RIGHTS = "New Object's FS Rights";
    private static final String NEW_OBJECTS_SELF_RIGHTS = "New Object's Self Rights";
    /**
     * addAttributesFromTemplate renames template values of this attribute to ACL in place. After
     * that they pass the same eligibility checks as any other template value.
     */
    private static final String TRUSTEES_OF_NEW_OBJECT = "Trustees Of New Object";
    private static final String HOME_DIR_RIGHTS = "Home Directory Rights";
    private static final String VOLUME_SPACE_RESTRICTIONS = "Volume Space Restrictions";
    /**
     * Excluded from the filtered template read. As a result, ACL values can only reach a new entry
     * from a template through renamed Trustees Of New Object values.
     */
    private static final String ACL = "ACL";

    /**
     * addAttributesFromTemplate records both of these while copying. It uses Login Grace Limit to
     * seed Login Grace Remaining when the template supplies only the limit.
     */
    private static final String LOGIN_GRACE_LIMIT = "Login Grace Limit";
    private static final String LOGIN_GRACE_REMAINING = "Login Grace Remaining";

    /**
     * getVolumeNameAndConnectToServer reads these from a volume object. The first gives the server
     * to connect to, and the second gives the name used as the volume prefix of file paths.
     */
    private static final String HOST_SERVER = "Host Server";
    private static final String HOST_RESOURCE_NAME = "Host Resource Name";

    private static final String PRIVATE_KEY = "Private Key";

    /**
     * Read by CheckObjectPasswordProcessor.objectCanLogin. A true value makes the object password
     * check fail before the password is tried.
     */
    private static final String LOGIN_DISABLED = "Login Disabled";
    private static final String LOCKED_BY_INTRUDER = "Locked By Intruder";

    private static final String GUID = "GUID";
    private static final String CREATORS_NAME = "creatorsName";
    private static final String MODIFIERS_NAME = "modifiersName";

    /**
     * Delimiter set used for every XdsDN parse and render in this class. setDriverDN passes a
     * second, different set when it produces the LDAP form of the driver DN.
     */
    private static final char[] delims = "10.\\+=*'".toCharArray();

    /**
     * Attributes that addAttributesFromTemplate removes from the eligible set after the explicit
     * values, so they are never taken from a template even when the class allows them.
     */
    private static final CaseIgnoreStringKey[] templateIgnoreAttrs = new CaseIgnoreStringKey[]
    {
        new CaseIgnoreStringKey("Object Class"),
        new CaseIgnoreStringKey("DirXML-Associations"),
        new CaseIgnoreStringKey(UNIQUE_ID),
        new CaseIgnoreStringKey(MEMBERS_OF_TEMPLATE)
    };

    /** Operations that are processed in query-only mode */
    static final int[] QUERY_ALLOWED = {NdsConstants.DSV_SEARCH, NdsConstants.DSV_CHECK_OBJECT_PASSWORD,
                                        NdsConstants.DSV_GET_NAMED_PASSWORD, NdsConstants.DSV_QUERY_SCHEMA};

    /**
     * An element name missing from this map makes getOperationFromString throw, so an unknown
     * operation produces an error status and is not silently skipped. init-params maps to
     * IGNORE_ELEMENT: processOperationElement returns at once for it, and only the success status
     * remains.
     */
    static
    {
        nameToOpMap = new HashMap();
        nameToOpMap.put("query", new Integer(NdsConstants.DSV_SEARCH));
        nameToOpMap.put("add", new Integer(NdsConstants.DSV_ADD_ENTRY));
        nameToOpMap.put("delete", new Integer(NdsConstants.DSV_REMOVE_ENTRY));
        nameToOpMap.put("modify", new Integer(NdsConstants.DSV_MODIFY_ENTRY));
        nameToOpMap.put("rename", new Integer(NdsConstants.DSV_RENAME));
        nameToOpMap.put("move", new Integer(NdsConstants.DSV_MOVE));
        nameToOpMap.put("add-association", new Integer(NdsConstants.DSV_ADD_ASSOCIATION));
        nameToOpMap.put("remove-association", new Integer(NdsConstants.DSV_REMOVE_ASSOCIATION));
        nameToOpMap.put("modify-association", new Integer(NdsConstants.DSV_MODIFY_ASSOCIATION));
        nameToOpMap.put("status", new Integer(NdsConstants.DSV_STATUS));
        nameToOpMap.put("query-schema", new Integer(NdsConstants.DSV_QUERY_SCHEMA));
        nameToOpMap.put("check-password", new Integer(NdsConstants.DSV_CHECK_PASSWORD));
        nameToOpMap.put("check-object-password", new Integer(NdsConstants.DSV_CHECK_OBJECT_PASSWORD));
        nameToOpMap.put("get-named-password", new Integer(NdsConstants.DSV_GET_NAMED_PASSWORD));
        nameToOpMap.put("init-params", new Integer(NdsConstants.IGNORE_ELEMENT));
        nameToOpMap.put("modify-password", new Integer(NdsConstants.DSV_CHANGE_PASSWORD));
    }

    /**
     * Constructs a XML Input processor
     */
    public XmlInputProcessor(Driver driver, EngineTrace tracer)
    {
        this.context = null;
        this.orig_context = null;

        this.driver = driver;
        this.tracer = tracer;

        // With a driver, the driver's configured replication wait replaces the default of 180.
        // That limit bounds every retry and polling loop used for rights grants, restrictions and
        // moves. With this constructor, context stays null.
        if (driver != null)
            this.replicationWaitMax = driver.registry.getECVs().getReplicationWait();
    }

    /**
     * Constructs a XML Input processor given a directory context.
     */
    public XmlInputProcessor(JCContext context, Driver driver, EngineTrace tracer)
    {
        // The given context is stored as is, not duplicated. Because shutdown frees it, the caller
        // hands its ownership to this processor.
        this.context = context;
        this.orig_context = null;

        this.driver = driver;
        this.tracer = tracer;

        if (driver != null)
            this.replicationWaitMax = driver.registry.getECVs().getReplicationWait();
    }

    /**
     * Frees the JCContext contained by this XmlInputProcessor
     */
    protected void shutdown()
    {
        // Frees only the base context. Every temporary duplicate is freed by the method that made
        // it.
        if(context != null)
        {
            context.free();
        }
    }

    /** Sets whether or not this input processor processes all input types or only queries */
    public void setQueryOnly(boolean queryOnly)
    {
        this.queryOnly = queryOnly;
    }

    /** Retrieves whether or not this input processor processes all input types or only queries */
    public boolean getQueryOnly()
    {
        return queryOnly;
    }

    /** Set the distinguished name of the driver this processor is working for */
    public void setDriverDN(String driverDN)
    {
        // Any earlier LDAP form is dropped first, so a failed conversion leaves ldapDriverDN null
        // rather than stale. AddProcessor then does not write creatorsName. A null or empty DN
        // skips the conversion entirely.
        this.driverDN = driverDN;
        ldapDriverDN = null;
        if ((this.driverDN != null) && (this.driverDN.length() != 0))
        {
            JCContext nameToIDContext = null;

            try
            {
                // Works on a duplicate so that the base context's position and base DN are left as
                // they were. The duplicate is freed in finally whether or not the conversion
                // succeeds.
                nameToIDContext = context.duplicate();

                // Convert the driver DN to LDAP notation
                nameToIDContext.setBaseDN(null, "10.\\+=*'");
                // Resolves the driver object, reads its entry info and standardizes its DN. XdsDN
                // then strips the tree name and re-renders the DN with the second delimiter set,
                // and the result becomes ldapDriverDN. Any exception on the way is swallowed.
                nameToIDContext.nameToID(1, driverDN);
                JCEntryInfo enInfo = JClient.getEntryInfo(nameToIDContext, 8192);
                String temp = nameToIDContext.standardizeDN(
                                  enInfo.getEntryDN().toString(), null);
                XdsDN name = new XdsDN(temp, delims);
                name.removeTreeName();
                ldapDriverDN = name.getDN("10,,+=*\\\r<>#;\"".toCharArray());
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (nameToIDContext != null)
                {
                    nameToIDContext.free();
                }
            }
        }
    }

    /** Retrieve the distinguished name of the driver this processor is working for */
    public String getDriverDN()
    {
        return driverDN;
    }

    /**
     * Processes an input document containing XML directory services (XDS) commands.
     * @param inputDoc A document containing XDS commands
     * @return An output document containing the results of the processed XDS commands
     */
    public Document process(Document inputDoc)
    {
        // The output root is created up front. Each operation appends its status elements here,
        // and search, schema and named-password processors append their results to the same
        // document.
        Element outDoc = NdsDtd.createDoc("output");

        int operation;
        int eventID = 0;
        int sev = 0;
        tracer.trace(PUMPING_XDS, messageSource);
        Element iDoc =
            XdsUtil.getFirstElementByTagNameNS(inputDoc, null, "input");

        // Without an input element, one status with level argument 2 and message 8020 is returned
        // and no operation runs.
        if (iDoc == null)
        {
            NdsDtd.addStatusElement(outDoc, 2, null,
                                    Warnings.getMessage(8020, "input"));
            return outDoc.getOwnerDocument();
        }

        // Child nodes are walked in document order. Text, comments and other non-element nodes are
        // skipped, and each element child is handled as one operation with its own status.
        Node opNode = iDoc.getFirstChild();

        while (opNode != null)
        {
            if (opNode.getNodeType() == Node.ELEMENT_NODE)
            {
                // OperationData is built before the name lookup, so even the error status for an
                // unknown operation can carry the element's identifying data.
                OperationData opData = new OperationData((Element) opNode);
                operation = 0;

                try
                {
                    // Throws VRDException for an unknown operation
                    String opName = opNode.getNodeName();
                    operation = getOperationFromString(opName);
                    // warnings and logEvents are shared by every processor. They are emptied
                    // before each operation so one operation's items never show up in the next
                    // one's status or log.
                    warnings.clear();
                    logEvents.clear();

                    String strStatus = null;
                    // Only a status element passes its level attribute to the event ID lookup.
                    // Every other operation passes null.
                    if (opName.equals("status"))
                        strStatus =
                           ((Element) opNode).getAttributeNS(null, "level");

                    Events.getEventIDFromOperation(opName, strStatus);
                    eventID = 0;
                    sev = 0;

                    // Set thread-local variable for event ID
                    setThreadEventID(opData);

                    // Process the operation
                    try
                    {
                        processOperationElement(outDoc,
                                                (Element) opNode, operation);
                    }
                    finally
                    {
                        // Runs even when the operation throws, so a failed operation does not
                        // leave its event ID attached to the thread for the next element.
                        resetThreadEventID();
                    }

                    // Format operation status and add warnings if any
                    NdsDtd.addStatusElement(outDoc, 0, opData, null);

                    // A success status with level argument 0 comes first, then one level 2 status
                    // per warning. A modify with two dropped values therefore yields three status
                    // elements. For modify-password, each warning status is also given type
                    // password-set-operation.
                    for (int i = 0; i < warnings.size(); i++)
                    {
                        NdsDtd.addStatusElement(outDoc, 2,
                                                opData, (String) warnings.get(i));

                        if (operation == NdsConstants.DSV_CHANGE_PASSWORD)
                        {
                            Element status =
                                (Element) outDoc.getLastChild();
                            status.setAttributeNS(null, "type",
                                                  "password-set-operation");
                        }
                    }
                }
                catch (VRDException ex)
                {
                    // A VRDException ends only the current operation. Its code and severity are
                    // kept for the finally block, the failure is logged against the thread's
                    // currentObject, and an error status is written instead of the success status.
                    // Processing then moves on to the next sibling. Other exceptions are not
                    // caught and leave process.
                    eventID = ex.getErrorCode();
                    sev = ex.getSeverity();
                    String currentObject = (String) ThreadVars.get("currentObject");
                    PersistentLog.logEvent(38, Events.convertLevel(sev), currentObject,
                                           0L, null, ex.getMessage(), null, null, eventID, 0L, "");
                    NdsDtd.addStatusElement(outDoc, ex, opData);

                    if (operation == NdsConstants.DSV_CHANGE_PASSWORD)
                    {
                        Element status = (Element) outDoc.getLastChild();
                        status.setAttributeNS(null, "type",
                                              "password-set-operation");
                    }
                }
                finally
                {
                    // Runs after success and after a VRDException alike. Collected log events are
                    // written only when a driver is present, with the failure's code and severity,
                    // or with 0 and 0 after success.
                    warnings.clear();
                    if (driver != null && logEvents.size() > 0)
                    {
                        PersistentLog.logEvents(logEvents, Events.convertLevel(sev), eventID);
                        logEvents.clear();
                    }
                }
            }

            opNode = opNode.getNextSibling();
        }

        return outDoc.getOwnerDocument();
    }

    /** Set thread-local variable for event ID */
    protected void setThreadEventID(OperationData opData)
    {
        // Only runs with a driver. IDs made only of digits, and missing or empty IDs, are prefixed
        // with the driver RDN from ThreadGroupVars and the channel name. For example, with RDN D
        // on channel Sub, ID 42 becomes D#Sub#42, and a missing ID becomes D#Sub# followed by the
        // current time in milliseconds. An ID with any other character, such as abc-1, is used
        // unchanged.
        if (driver != null)
        {
            try
            {
                String eventID = opData.getOperationID();

                boolean numericID = true;
                if (eventID != null && eventID.length() > 0)
                {
                    for (int i = 0; i < eventID.length(); i++)
                    {
                        char ev = eventID.charAt(i);
                        if (ev > '9' || ev < '0')
                        {
                            numericID = false;
                            break;
                        }
                    }
                }

                // Qualify numeric or missing IDs with the driver and channel names
                if (numericID)
                {
                    Transformer chan = (Transformer)ThreadVars.get("channel");
                    String channelName = "";
                    // Without a channel in ThreadVars, the channel part and its separator are
                    // omitted, so ID 42 with RDN D becomes D#42.
                    if (chan != null)
                        channelName = chan.getChannelName() + '#';
                    if (eventID == null || eventID.length() == 0)
                        eventID = Long.toString((new Date()).getTime());
                    eventID = (String) ThreadGroupVars.get("vrDriverRDN") + '#' + channelName + eventID;
                }

                ConfigAbstraction.setThreadEventID(eventID);
            }
            catch (DSErr ex)
            {
                // A failure to set the ID only logs warning 8027. The operation still runs without
                // a thread event ID.
                StatusLog.logWarning(8027);
            }
        }
    }

    /** Clears thread-local variable for event ID */
    protected void resetThreadEventID()
    {
        // Mirrors setThreadEventID: nothing happens without a driver, and an error while clearing
        // is ignored.
        if (driver != null)
        {
            try
            {
                ConfigAbstraction.setThreadEventID(null);
            }
            catch (DSErr ex) {}
        }
    }

    /**
     * Gets the integer representing an operation.
     * @param opName The name of the operation
     * @return The integer representing an operation
     */
    protected int getOperationFromString(String opName)
        throws VRDException
    {
        // For an unknown name, get returns null and unboxing it throws NullPointerException. That
        // exception is turned into error 9038 naming the element and the input context, so an
        // unrecognised element such as frobnicate becomes an error status.
        try
        {
            return ((Integer) nameToOpMap.get(opName)).intValue();
        }
        catch (NullPointerException e)
        {
            throw new VRDException(9038, opName, "input");
        }
    }

    /**
     * Given an operation element, creates the OperationProcessor for the
     * operation and runs it for each destination entry.
     */
    protected void processOperationElement(Element outDoc, Node opNode, int operation)
        throws VRDException
    {
        Element opElem = (Element) opNode;

        if (operation == NdsConstants.IGNORE_ELEMENT)
        {
            // init-params is ignored
            return;
        }

        // dest-dn is read before the query-only check, here only for tracing. Rename, move,
        // search, remove and modify fall back to the association table when it is absent.
        Entry dstEntry = XdsUtil.getDestEntry(opElem);
        String className = opElem.getAttributeNS(null, "class-name");
        if (tracer.getLevel() > 0)
        {
            tracer.trace(PERFORMING_OP_FOR, messageSource, opElem.getNodeName(), (dstEntry != null)
                ? dstEntry.getDN() : "");
        }

        Entry[] dstEntries = null;

        // In query-only mode, any operation missing from QUERY_ALLOWED returns here without work.
        // process still adds a success status for it, so a skipped add looks the same as a
        // completed one in the output.
        if (queryOnly)
        {
            // Check to see if operation is one of the types that
            // is allowed in a "query"-mode context.
            int i;
            for (i = 0; i < QUERY_ALLOWED.length; i++)
            {
                if (QUERY_ALLOWED[i] == operation)
                    break;
            }

            if (i >= QUERY_ALLOWED.length)
            {
                // Operation not found in list of operation
                // allowed in "query" context.
                return;
            }
        }

        // These five operations need a real target. dest-dn wins; otherwise every entry the
        // association maps to is processed, and no match gives error 9039. A query with no
        // association value runs from the root entry instead, so a query with neither dest-dn nor
        // association searches from the root.
        switch (operation)
        {
        case NdsConstants.DSV_RENAME:
        case NdsConstants.DSV_MOVE:
        case NdsConstants.DSV_SEARCH:
        case NdsConstants.DSV_REMOVE_ENTRY:
        case NdsConstants.DSV_MODIFY_ENTRY:
            if (dstEntry != null)
            {
                dstEntries = new Entry[1];
                dstEntries[0] = dstEntry;
            }
            else
            {
                dstEntries = lookupAssociation(opElem);

                if (dstEntries == null || dstEntries.length == 0)
                {
                    // A query with an empty association is run against the root entry
                    if (operation == NdsConstants.DSV_SEARCH)
                    {
                        String association = XdsUtil.getAssociationValue(opElem);
                        if (association.length() == 0)
                        {
                            dstEntries = new Entry[1];
                            dstEntries[0] = new Entry("\\");
                            break;
                        }
                    }

                    // Error if we can't find the entry with a valid association
                    throw new VRDException(9039, opElem.getNodeName());
                }
            }
            break;
        // Add, association, status, schema and password operations get a one-element array holding
        // the dest-dn entry, which may be null. AddProcessor, AddAssociationProcessor and
        // CheckObjectPasswordProcessor reject null themselves, while the others ignore the entry
        // or tolerate null.
        default:
            dstEntries = new Entry[1];
            dstEntries[0] = dstEntry;
            break;
        }

        // Create processor object
        OperationProcessor processor = null;

        // One processor instance is made per operation and reused for every target entry, which is
        // why OperationProcessor.process resets fields instead of relying on a fresh object. A
        // code without a processor returns without work.
        switch (operation)
        {
        case NdsConstants.DSV_ADD_ASSOCIATION:
            processor = new AddAssociationProcessor();
            break;

        case NdsConstants.DSV_REMOVE_ASSOCIATION:
            processor = new RemoveAssociationProcessor();
            break;

        case NdsConstants.DSV_MODIFY_ASSOCIATION:
            processor = new ModifyAssociationProcessor();
            break;

        case NdsConstants.DSV_ADD_ENTRY:
            processor = new AddProcessor();
            break;

        case NdsConstants.DSV_REMOVE_ENTRY:
            processor = new DeleteProcessor();
            break;

        case NdsConstants.DSV_MODIFY_ENTRY:
            processor = new ModifyProcessor();
            break;

        case NdsConstants.DSV_RENAME:
            processor = new RenameProcessor();
            break;

        case NdsConstants.DSV_MOVE:
            processor = new MoveProcessor();
            break;

        case NdsConstants.DSV_SEARCH:
            processor = new SearchProcessor();
            break;

        case NdsConstants.DSV_STATUS:
            processor = new StatusProcessor();
            break;

        case NdsConstants.DSV_QUERY_SCHEMA:
            processor = new QuerySchemaProcessor();
            break;

        case NdsConstants.DSV_CHECK_PASSWORD:
            processor = new CheckPasswordProcessor();
            break;

        case NdsConstants.DSV_CHECK_OBJECT_PASSWORD:
            processor = new CheckObjectPasswordProcessor();
            break;

        case NdsConstants.DSV_CHANGE_PASSWORD:
            processor = new ModifyPasswordProcessor();
            break;

        case NdsConstants.DSV_GET_NAMED_PASSWORD:
            processor = new GetNamedPasswordProcessor();
            break;

        default:
            return;
        }

        // Targets run in order. A VRDException from one target stops the loop, so later entries
        // found for the same association are not processed, and process reports the whole
        // operation as failed.
        for (int i = 0; i < dstEntries.length; i++)
        {
            processor.process(outDoc, opElem, dstEntries[i], className);
        }
    }

    /**
     * Lookup entry in the association table if the operation specified an
     * association vs a source entry DN.
     */
    Entry[] lookupAssociation(Element opElement)
        throws VRDException
    {
        // Look in association table to get source DN if present
        String association = XdsUtil.getAssociationValue(opElement);

        // Returns null rather than an empty array when the operation carries no association value.
        // Callers check for both null and an empty array.
        if (association.length() == 0)
            return null;

        Entry[] dstList =
            Association.lookupEntry(context, driverDN, association);
        return dstList;
    }

    /**
     * Abstract class that should be subclassed by classes implementing a specific operation.
     */
    abstract class OperationProcessor
    {
        // Shared data
        protected ArrayList values = null;
        /**
         * Stream values with operations 2 or 5 are queued here and written by writeStreamValues
         * after the main JClient call. AddProcessor also sends them in createEntry, while stream
         * removals go only into values.
         */
        protected ArrayList streamValues = null;
        /**
         * Target DN, or null without an entry. AddProcessor.doJClientCall replaces it with a
         * cleaned form, and later password and membership writes see that form.
         */
        protected String strDN = null;
        protected Entry entry = null;
        protected String strClass = null;
        protected Element output = null;
        protected Element ndOp = null;
        /**
         * Name component of strDN as XdsDN extracts it with delims. RenameProcessor compares it
         * with the new name, and template home directory paths get it appended.
         */
        protected String name = null;
        /**
         * Latest nspmDistributionPassword and SAS:Login Configuration values seen in the
         * operation. They bypass values and are written separately after the main call, and a
         * later value in the same operation replaces an earlier one.
         */
        protected SPMAgent.PasswordInfo distPassword = null;
        protected SPMAgent.PasswordInfo simplePassword = null;
        /**
         * Fetched lazily by getRemoteContext and given back by cleanupRemoteContext. process only
         * forgets the reference, so each processor that gets one must clean it up itself.
         */
        protected JCContext remoteContext = null;

        /**
         * Subclasses call this first to bind the output, operation and entry and to empty state
         * left from the previous target. AddProcessor and CheckObjectPasswordProcessor call it
         * only after their null check, and GetNamedPasswordProcessor does not call it.
         */
        protected void process(Element output, Element ndOp,
                               Entry dstEntry, String strClass)
            throws VRDException
        {
            this.output = output;
            this.ndOp = ndOp;

            if (dstEntry != null)
            {
                strDN = dstEntry.getDN();
                if (strDN != null)
                {
                    // A null DN gives a null name. Code that compares or appends name must allow
                    // for that.
                    name = new XdsDN(strDN, delims).getName(delims);
                }
                else
                {
                    name = null;
                }
            }
            else
            {
                strDN = null;
                name = null;
            }

            this.strClass = strClass;
            entry = dstEntry;

            if (values == null)
            {
                values = new ArrayList();
            }
            else
            {
                this.values.clear();
            }

            // Both password holders are cleared for every target, so one entry's password is never
            // written to the next entry of the same association.
            if (distPassword != null)
                distPassword = null;

            if (simplePassword != null)
                simplePassword = null;

            if (streamValues == null)
            {
                streamValues = new ArrayList();
            }
            else
            {
                streamValues.clear();
            }

            remoteContext = null;
        }

        /**
         * Returns a JCValue[] array containing the values in values.
         */
        protected JCValue[] getValuesArray()
        {
            // Values are copied in list order. The order built by fillValueSlot, the template code
            // and ModifyProcessor's counter insertion is therefore the order JClient receives.
            JCValue[] array = new JCValue[values.size()];
            values.toArray(array);
            return array;
        }

        /** Given a value node gets the attribute node that should be used for the attr-name */
        protected Element doGetAttrNodeFromValue(Element value)
        {
            return (Element) value.getParentNode();
        }

        /**
         * Set the operation for the JCValue based on the value's element type.
         * Defaults to no operation.
         */
        protected int doSetValueOperation(Element valueElement, String attrName)
        {
            // Subclasses choose the operation per value. SearchProcessor returns a search
            // operator, AddProcessor returns 5, ModifyProcessor returns 5, 7 or 0 by parent
            // element, and the other processors keep 0.
            return 0;
        }

        /** Executes the JCLIENT call necessary to implement this operation */
        protected abstract void doJClientCall()
            throws JCException, VRDException;

        /**
         * Sets the lifetime of tempContext: it is made here, used only by doJClientCall and the
         * helpers it calls, and freed in finally even after an error. JClient errors are wrapped
         * in VRDException so process can turn them into an error status.
         */
        protected void makeCall()
            throws VRDException
        {
            try
            {
                tempContext = context.duplicate();

                doJClientCall();
            }
            catch (JCException ex)
            {
                throw new VRDException(ex);
            }
            finally
            {
                if(tempContext != null)
                {
                    tempContext.free();
                }
            }
        }

        /**
         * Both overloads pass each element to fillValueSlot in order. The NodeList form serves
         * search and add, and the NodeSet form serves ModifyProcessor's XPath result.
         */
        protected void fillValueArray(NodeList valueList)
            throws VRDException
        {
            int i;

            for (i = 0; i < valueList.getLength(); i++)
                fillValueSlot((Element) valueList.item(i));
        }

        protected void fillValueArray(NodeSet valueSet)
            throws VRDException
        {
            for (Node node = valueSet.first(); node != null;
                    node = valueSet.next())
            {
                fillValueSlot((Element) node);
            }
        }

        /** Reads an individual value, string or binary. */
        protected void fillValueSlot(Element value)
            throws VRDException
        {
            DSEAttributeValue dseValue;
            JCValue jcValue;

            // Get the appropriate JCValue object
            try
            {
                // The factory builds an object that is both a DSE value and a JCValue, so one
                // instance serves the XML side (decrypt, toXML) and the JClient side (operation,
                // attributeName).
                dseValue = DSEAttributeValueFactory.createValue(value);
                jcValue = (JCValue) dseValue;

                // Sensitive attributes need a trusted driver; without one the value is dropped
                // with warning 8000 and the operation goes on. With a trusted driver, the value is
                // decrypted with the driver's input key before use. remove-all-values elements are
                // exempt from this check.
                if (!value.getNodeName().equals("remove-all-values") &&
                        Driver.isSensitiveData(jcValue.attributeName))
                {
                    if ((driver == null) || !driver.isTrustedDriver() )
                    {
                        warnings.add(Warnings.getMessage(8000,
                                                         jcValue.attributeName));
                        return;
                    }
                    dseValue.decrypt(driver.getInKey());
                }
            }
            catch (VRDException e)
            {
                // If exception occurred find ancestor for attribute
                // with attr-name in order to log a more useful warning.
                // If none is found then log original warning.
                Element attr = XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(value, "*", "*", null, "attr-name");
                // A value that cannot be built or decrypted becomes warning 8009, naming the
                // nearest ancestor with an attr-name attribute, or the bare exception text when
                // none exists. The value is dropped but the operation continues, except in
                // SearchProcessor, where any warning aborts the query.
                if (attr != null)
                    warnings.add(Warnings.getMessage(8009, attr.getNodeName(), e.toString()));
                else
                    warnings.add(e.toString());
                return;
            }

            // remove-all-values on Object Class is never sent: it is traced, logged as a notice
            // and dropped. Any other remove-all-values gets operation 6, which later code treats
            // as the remove-all marker.
            if (value.getNodeName().equals("remove-all-values"))
            {
                if (jcValue.attributeName.equalsIgnoreCase("Object Class"))
                {
                    if (driver != null)
                    {
                        Events.LogEvent ev = new Events.LogEvent(39, Events.LOG_NOTICE, "Object Class",
                                                                 messageSource.getMessageString(SKIPPING_REMOVE_ALL_OC));
                        logEvents.add(ev);
                    }
                    tracer.trace(SKIPPING_REMOVE_ALL_OC, messageSource);
                    return;
                }

                jcValue.operation = 6;
            }
            else
            {
                jcValue.operation = doSetValueOperation(value, jcValue.attributeName);
            }

            // A value marked naming under a remove-value is dropped with a notice, so a modify
            // never removes the entry's naming value.
            if (value.getAttributeNS(null, "naming").equals("true") &&
                    value.getParentNode().getNodeName().equals("remove-value"))
            {
                if (driver != null)
                {
                    Events.LogEvent ev = new Events.LogEvent(39, Events.LOG_NOTICE, jcValue.attributeName,
                            messageSource.getMessageString(SKIPPING_REMOVE_NAMING));
                    logEvents.add(ev);
                }

                tracer.trace(SKIPPING_REMOVE_NAMING, messageSource);
                return;
            }

            // Treat the password attributes special
            if (jcValue.attributeName.equalsIgnoreCase("nspmDistributionPassword"))
            {
                // Both password attributes leave the normal path here and never enter values.
                // writePasswordValue and writeSimplePasswordValue write them later through their
                // own calls.
                distPassword = new SPMAgent.PasswordInfo(value, jcValue.operation);
                return;
            }
            else if (jcValue.attributeName.equalsIgnoreCase("SAS:Login Configuration"))
            {
                simplePassword = new SPMAgent.PasswordInfo(value, jcValue.operation);
                return;
            }
            else if (jcValue.syntax == 17)
            {
                // Throw a warning if an ACL value refers to an unknown attribute
                JCAclValue aclValue = (JCAclValue) jcValue;
                // Syntax 17 values are cast to JCAclValue. One that names an attribute SchemaCache
                // does not know, other than the two pseudo names [All Attributes Rights] and
                // [Entry Rights], is dropped with warning 8028.
                String attr = aclValue.getAttributeName();
                if (attr != null && SchemaCache.getAttributeDef(attr) == null &&
                        !attr.equals("[All Attributes Rights]") &&
                        !attr.equals("[Entry Rights]"))
                {
                    warnings.add(Warnings.getMessage(8028,
                                                     attr, strDN, aclValue.attributeName));
                    return;
                }
            }

            // Special case for value-stream
            if (jcValue instanceof DSEStream)
            {
                // For stream values, operations 2 and 5 are queued for writeStreamValues and, on
                // add only, are also sent with createEntry. Operations 6 and 7 are both sent as
                // operation 6 in the main call. Any other operation drops the value silently.
                switch (jcValue.operation)
                {
                case 2:
                case 5:
                    if (this instanceof AddProcessor)
                        values.add(jcValue);

                    streamValues.add(jcValue);
                    break;

                case 6:
                case 7:
                    jcValue.operation = 6;
                    values.add(jcValue);
                    break;

                default: break;
                }
            }
            else
                values.add(jcValue);
        }

        /** Build a password write-back document for nspmDistributionPassword */
        void doPasswordWriteBack(String treeName, String strDN)
        {
            // Builds a modify input document pointing back at the source: the stored source DN
            // goes into dest-dn and the stored destination DN into src-dn. Under a modify-attr
            // marked failed-sync, it removes the password just sent and adds the value read back
            // from the password store for strDN. The document is then parked in ThreadVars under
            // pwdWriteBack.
            Element template = NdsDtd.createDoc("input");
            Document doc = template.getOwnerDocument();
            Element opElem = doc.createElementNS(null, "modify");
            if (distPassword.getSrcDN() != null)
                opElem.setAttributeNS(null, "dest-dn", distPassword.getSrcDN());
            if (distPassword.getDestDN() != null)
                opElem.setAttributeNS(null, "src-dn", distPassword.getDestDN());
            if (distPassword.getClassName() != null)
                opElem.setAttributeNS(null, "class-name", distPassword.getClassName());
            template.appendChild(opElem);
            if (distPassword.getAssociation() != null)
            {
                Element assocElem = doc.createElementNS(null, "association");
                opElem.appendChild(assocElem);
                Node textNode = doc.createTextNode(distPassword.getAssociation());
                assocElem.appendChild(textNode);
            }
            Element modifyElem = doc.createElementNS(null, "modify-attr");
            modifyElem.setAttributeNS(null, "failed-sync", "true");
            modifyElem.setAttributeNS(null, "attr-name", "nspmDistributionPassword");
            opElem.appendChild(modifyElem);
            Element removeElem = doc.createElementNS(null, "remove-value");
            modifyElem.appendChild(removeElem);
            Element valueElem = doc.createElementNS(null, "value");
            removeElem.appendChild(valueElem);
            Node textNode = doc.createTextNode(distPassword.getPassword(true));
            valueElem.appendChild(textNode);
            Element addElem = doc.createElementNS(null, "add-value");
            modifyElem.appendChild(addElem);
            valueElem = doc.createElementNS(null, "value");
            addElem.appendChild(valueElem);
            try
            {
                // If reading the stored password fails, any earlier pwdWriteBack document is
                // removed and warning 8021 is added. The partly built document is discarded, and
                // the log event below is still written.
                String password = SPMAgent.getSPMDistPassword("Agent Dirxml", driverDN, treeName, strDN, 0L).getPassword();
                textNode = doc.createTextNode(password);
                valueElem.appendChild(textNode);
                tracer.trace(doc);
                ThreadVars.put("pwdWriteBack", doc);
            }
            catch (DSErr ex)
            {
                ThreadVars.remove("pwdWriteBack");
                warnings.add(Warnings.getMessage(8021, ex.toString()));
            }

            // Log event
            PersistentLog.logEvent(37, Events.LOG_INFO, distPassword.getDestDN(), Events.SLASH_NOTATION,
                                   "nspmDistributionPassword", Warnings.getMessage(8000, "nspmDistributionPassword"),
                                   distPassword.getSrcDN(), null, 0L, 0L);
        }

        /** Write the special nspmDistributionPassword attribute */
        void writePasswordValue(boolean checkCurrent)
        {
            // Returns at once without a distribution password. The DN is used as given when, from
            // its second character, it starts with the tree name ignoring case, as \TREE\O\U1 does
            // for tree TREE. Any other DN is standardized first.
            int sev = Events.LOG_INFO;
            if (distPassword == null)
                return;
            long flags = distPassword.getSetFlags();
            String password = distPassword.getPassword(true);
            JCContext cncContext = null;

            String dstDN = strDN;
            try
            {
                cncContext = context.duplicate();
                String treeName = MiscDS.getTreeName();

                String treeName2 = treeName.toLowerCase();
                if (!strDN.toLowerCase().startsWith(treeName2, 1))
                    dstDN = cncContext.standardizeDN(dstDN, null);

                SPMAgent.PasswordInfo pwdinfo = null;
                // With checkCurrent true, as ModifyProcessor passes, the stored password is read
                // first, and an equal value skips both the write and its log event. A failed read
                // only means the write goes ahead.
                if (checkCurrent)
                {
                    try
                    {
                        pwdinfo = SPMAgent.getSPMDistPassword("Agent Dirxml", driverDN, treeName, dstDN, 0L);
                    }
                    catch (Throwable t)
                    {
                        pwdinfo = null;
                    }
                }

                if (pwdinfo != null && pwdinfo.getPassword().equals(password))
                {
                    tracer.trace(OPTIMIZE_PASSWORD, messageSource);
                    return;
                }

                // A non-zero result is reported as a warning and logged at warning level, and a
                // write-back document is built so the failure can flow back to the source.
                int res = SPMAgent.setSPMDistPassword("Agent Dirxml", driverDN, treeName, dstDN, password, flags);
                if (res != 0)
                {
                    Integer ir = new Integer(res);
                    warnings.add(Warnings.getMessage(8021, ir.toString()));
                    sev = Events.LOG_WARNING;

                    doPasswordWriteBack(treeName, dstDN);
                }

                // Log event
                PersistentLog.logEvent(36, sev, dstDN, Events.SLASH_NOTATION,
                                       "nspmDistributionPassword", Warnings.getMessage(8000, "nspmDistributionPassword"),
                                       null, null, 0L, res);
            }
            catch (Throwable t)
            {
                // Any other failure, such as a failed context duplicate or tree name lookup,
                // becomes warning 8021 and skips the log event.
                warnings.add(Warnings.getMessage(8021, t.toString()));
            }
            finally
            {
                if (cncContext != null)
                    cncContext.free();
            }
        }

        void writeSimplePasswordValue()
        {
            int sev = Events.LOG_INFO;
            int res = 0;
            int dctx = 0;
            JCContext cncContext = null;

            if (simplePassword == null)
                return;

            simplePassword.getSetFlags();
            String dstDN = strDN;
            // Uses a fresh context opened on the tree with the flags shown, plus a handle
            // extracted from it for the password calls. The DN is standardized through
            // tempContext, so this method only works while doJClientCall is running.
            try
            {
                byte data[] = simplePassword.getSimpleData();
                String treeName = MiscDS.getTreeName();
                cncContext = new JCContext(8388608, treeName, "00.\\+=*'");

                String treeName2 = treeName.toLowerCase();
                if (!strDN.toLowerCase().startsWith(treeName2, 1))
                    dstDN = tempContext.standardizeDN(dstDN, null);

                dctx = SPMAgent.extractDClientContext(cncContext);
                try
                {
                    // The existing simple password is deleted first and any error from the delete
                    // is ignored. A new one is set only when the value's password is non-null. The
                    // last result, from the delete or the set, decides whether warning 8021 is
                    // added and the log event gets warning severity.
                    res = SPMAgent.deleteSimplePassword(dctx, dstDN, NMASSimplePwd.METHOD_ID, "Password Hash");
                }
                catch (Throwable ex) {}
                if (simplePassword.getPassword(true) != null)
                    res = SPMAgent.setSimplePassword(dctx, dstDN, NMASSimplePwd.METHOD_ID, "Password Hash", data);

                if (res != 0)
                {
                    Integer ir = new Integer(res);
                    warnings.add(Warnings.getMessage(8021, ir.toString()));
                    sev = Events.LOG_WARNING;
                }
            }
            catch (Throwable t)
            {
                // Exceptions become warning 8021, and the log event below is still written,
                // carrying the result code from the last call that completed.
                warnings.add(Warnings.getMessage(8021, t.toString()));
            }
            finally
            {
                if (cncContext != null)
                    cncContext.free();
            }

            // Log event
            PersistentLog.logEvent(36, sev, dstDN, Events.SLASH_NOTATION,
                                   "SAS:Login Configuration", Warnings.getMessage(8000, "SAS:Login Configuration"),
                                   null, null, 0L, res);
        }

        /**
        * Perform any writes that were queued in the list of stream objects.
        */
        void writeStreamValues()
        {
            // Each queued stream is written through tempContext in order. A failure gives warning
            // 8010 naming the attribute, and the remaining streams are still written.
            int numStreams = streamValues.size();
            for (int i = 0; i < numStreams; i++)
            {
                DSEStream stream = (DSEStream) streamValues.get(i);
                try
                {
                    stream.writeValue(tempContext);
                }
                catch (JCException ex)
                {
                    warnings.add(Warnings.getMessage(8010, ex.toString(),
                                                     stream.attributeName));
                }
            }
        }

        /** Perform a link back operation */
        void processLinkBack(JCDistnameValue distinguishedNameValue, String backlinkName,
                             int operation)
        {
            // Writes the back link on the entry that the DN value points to: a backlinkName value
            // holding this entry's DN, with the same operation code as the forward value. Any
            // JClient error becomes warning 8011, and the operation does not fail.
            JCContext tempContext = null;

            try
            {
                if (XmlInputProcessor.this.tracer.getLevel() > 0)
                {
                    XmlInputProcessor.this.tracer.trace(FIXING_LINK_FROM,
                                                        XmlInputProcessor.messageSource, entry.getDN() + '#' + distinguishedNameValue.attributeName);
                }

                JCValue[] jcValues =
                    new JCValue[]
                    {
                        new JCDistnameValue(backlinkName,
                        operation,
                        0,
                        new JCTimestamp(),
                        entry.getDN())
                    };

                // Works on a copy of tempContext, so the outer call stays positioned on the target
                // entry for the steps that follow.
                tempContext = XmlInputProcessor.this.tempContext.duplicate();
                // Check the driver's rights to the back link attribute of the referenced entry
                tempContext.nameToID(1, distinguishedNameValue.getDistname());
                // Without rights mask 4 on the back link attribute of the referenced entry, the
                // failure is raised as -672 and ends up as warning 8011 like any other JClient
                // error here.
                if (!checkRights(tempContext, backlinkName, 4L))
                {
                    throw new JCException("modifyEntry", -672);
                }

                JClient.modifyEntry(tempContext, jcValues);
            }
            catch (JCException e)
            {
                warnings.add(Warnings.getMessage(8011, e.toString(),
                                                 distinguishedNameValue.getDistname(), backlinkName));
            }
            finally
            {
                if (tempContext != null)
                {
                    tempContext.free();
                }
            }
        }

        /**
        * Called after an operation to create back links for values of
        * cross-referencing attributes.
        */
        void processSpecialValues()
        throws JCException, VRDException
        {
            // Values with operation 6 are skipped. Each other value whose attribute matches the
            // first column of VRSchema.CROSS_REFERENCE_ATTRIBUTES, ignoring case, gets a back link
            // named by the second column. The value is cast to JCDistnameValue, so attributes in
            // that table must carry DN values.
            int numValues = values.size();

            for (int i = 0; i < numValues; i++)
            {
                JCValue value = (JCValue) values.get(i);

                String attr = value.attributeName;
                if (value.operation == 6)
                    continue;

                // Add the back link to the new entry
                for (int j = 0; j < VRSchema.CROSS_REFERENCE_ATTRIBUTES.length; j++)
                {
                    if (attr.equalsIgnoreCase(VRSchema.CROSS_REFERENCE_ATTRIBUTES[j][0]))
                    {
                        processLinkBack((JCDistnameValue) value,
                                        VRSchema.CROSS_REFERENCE_ATTRIBUTES[j][1],
                                        value.operation);
                        break;
                    }
                }
            }
        }

        /**
        * Check if the driver has the required rights with respect to
        * the specified attribute ("[Entry Rights]" for rights to the entry or
        * "[All Attributes Rights]" for rights to all attributes).  If no
        * driver DN is set then true is returned.
        */
        boolean checkRights(JCContext context, String attr, long rights)
        throws JCException
        {
            // Asks for the driver's effective privileges on attr at the context's current entry
            // and requires every requested bit. For example, granted 6 with a request of 4 gives 6
            // & 4 = 4, which is true; granted 2 gives 0, which is false. With no driver DN, no
            // check is made.
            if (driverDN != null && driverDN.length() > 0)
            {
                long grantedRights = context.getEffectivePrivileges(driverDN, attr);
                if ((grantedRights & rights) == rights)
                    return true;
                return false;
            }
            return true;
        }

        protected JCContext getRemoteContext()
            throws VRDException
        {
            // Made once per target and reused until cleanupRemoteContext. With a driver it comes
            // from the registry and is returned through releaseRemoteContext; without one it is a
            // duplicate of context and is freed.
            if (remoteContext == null)
            {
                try
                {
                    if (driver != null)
                        remoteContext = driver.registry.getRemoteContext();
                    else
                        remoteContext = XmlInputProcessor.this.context.duplicate();
                }
                catch (Throwable t)
                {
                    throw new VRDException(t);
                }
            }
            return remoteContext;
        }

        protected void cleanupRemoteContext()
            throws VRDException
        {
            // Does nothing when no remote context is held. MoveProcessor relies on this, because
            // it can call cleanup both after the move and again in finally.
            if (remoteContext != null)
            {
                if (driver != null)
                    driver.registry.releaseRemoteContext();
                else
                    remoteContext.free();
                remoteContext = null;
            }
        }
    }

    /**
     * Runs a query. Value elements become filter values with search operators, search-class
     * elements add Object Class filters, read-attr elements choose the returned attributes, and
     * NDSReader writes the matches into the output.
     */
    class SearchProcessor
        extends OperationProcessor
    {
        /** The attribute names to be read */
        protected String[] attNames;
        /** The JCLIENT scope constant */
        protected int scope;
        /** Contains non-content data for readObjects needed to create an event */
        protected OperationData opData;
        /** Attributes to be read with XML interpretation */
        protected Map interpretationMap = null;

        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);
            attNames = null;

            opData = new OperationData(operation);

            // An empty or unknown scope falls back to 2, the same value used for subtree.
            String strScope =
                operation.getAttributeNS(null, "scope");
            if (strScope.equals("entry"))
                scope = 0;
            else if (strScope.equals("subordinates"))
                scope = 1;
            else if (strScope.equals("subtree"))
                scope = 2;
            else
                scope = 2;

            // Set up the list of events needed to be created
            if (driver != null)
            {
                // logEvents is replaced by the list built for this operation rather than filled.
                // The outer process reads the field again in its finally block and logs this list.
                logEvents.clear();
                logEvents = Events.getOperationEvents(7, operation, 2);
            }

            // Every value descendant of the operation is read, and doSetValueOperation gives each
            // one its search operator.
            fillValueArray(operation.getElementsByTagNameNS(null, "value"));

            // Any warning from the values, such as a sensitive value from an untrusted driver,
            // aborts the query with 9053 carrying the first warning. No query runs on a partial
            // filter.
            if (warnings.size() > 0)
            {
                String msg = (String) warnings.get(0);
                throw new VRDException(9053, msg);
            }

            Element[] searchClassElements =
                XdsUtil.getChildElementsByTagNameNS(operation, null,
                                                    "search-class");
            // search-class elements without class-name are skipped. Each remaining one adds an
            // Object Class value after the filter values.
            for (int i = 0; i < searchClassElements.length; i++)
            {
                String className =
                    searchClassElements[i].getAttributeNS(null,
                                                          "class-name");
                if (className.length() == 0)
                    continue;

                JCClassnameValue jcValue =
                    new JCClassnameValue("Object Class",
                                         17,
                                         0,
                                         new JCTimestamp(),
                                         className);
                values.add(jcValue);

            }

            // Check whether any of the read-attr elements refer to XML
            // syntax attributes.  If they do, keep track of that
            // with the interpretationMap variable.
            if (interpretationMap != null)
                interpretationMap.clear();

            // attNames stays null when the operation has no read-attr, and readObjects receives
            // that null. A read-attr with type xml also enters interpretationMap, which tells
            // NDSReader to interpret that attribute as XML.
            NodeList readAttrList =
                operation.getElementsByTagNameNS(null, "read-attr");
            int attvalslen = readAttrList.getLength();
            if (attvalslen > 0)
            {
                attNames = new String[attvalslen];
                for (int i = 0; i < attvalslen; i++)
                {
                     Element readAttrElem = (Element)readAttrList.item(i);
                     attNames[i] = readAttrElem.getAttributeNS(null,
                                                          "attr-name");
                     String interpretation = readAttrElem.getAttributeNS(null,"type");
                     if (interpretation != null)
                     {
                         if (interpretation.equals("xml"))
                         {
                             if (interpretationMap == null)
                                 interpretationMap = new HashMap();
                             interpretationMap.put(attNames[i],new Integer(NDSReader.TYPE_XML));
                         }
                     }
                }
            }

            makeCall();
        }

        /** Overridden to return the search operator associated with a pseudo
         * attribute
         */
        protected int doSetValueOperation(Element value, String attr)
        {
            // NdsConstants supplies the operation code from the attribute name, which lets pseudo
            // attributes carry search operators.
            return NdsConstants.getPseudoAttrSearchOperator(attr);
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            DocumentFragment objectSet =
                output.getOwnerDocument().createDocumentFragment();

            boolean unlock = false;

            if (driver != null)
            {
                // When the query targets the driver's own entry, the base key pair is locked for
                // the read and unlocked in finally, even if the read throws.
                if (entry.getEntryID() == driver.registry.getDriverID())
                {
                    driver.registry.lockBaseKeyPair();
                    unlock = true;
                }
            }

            try
            {
                NDSReader.readObjects(tempContext, entry, getValuesArray(),
                                      attNames, scope, objectSet, opData, interpretationMap, driver);
            }
            finally
            {
                if (unlock)
                {
                    driver.registry.unlockBaseKeyPair();
                }
            }

            // With both a driver DN and a driver, results are filtered by the driver's rights
            // while they are still in the fragment. Only then are they appended to the output.
            if ((driverDN != null) && (driverDN.length() > 0))
            {
                if (driver != null)
                    driver.registry.getFilter().filterByDriverRights(tempContext, driverDN, objectSet);
            }

            output.appendChild(objectSet);
        }
    }

    /**
     * Creates an entry. Operation values plus the class, association and template values go in one
     * createEntry call. Afterwards the initial password, creatorsName, streams, password
     * attributes, back links, template membership, home directory and template rights are written.
     */
    class AddProcessor
    extends OperationProcessor
    {
        /**
         * Template rights and restriction values held back from createEntry. processSpecialValues
         * applies them once the entry exists, and addHomeDirectory reads the Home Directory Rights
         * among them.
         */
        protected ArrayList specialTemplateValues = null;
        /**
         * template-dn of the current operation, and empty when none is given. processSpecialValues
         * calls addTemplateMember only when it is non-empty.
         */
        String templateDN = null;
        /** The value in the password element */
        String password = null;
        /** The filter's class entry object, if available */
        Filter.ClassEntry classE;

        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            // A missing dest-dn fails with 9040 before the shared reset runs.
            if (entry == null)
            {
                throw new VRDException(9040,
                                       operation.getNodeName(), "dest-dn");
            }

            super.process(outDoc, operation, entry, strClass);

            // The filter's class entry decides whether template membership is tracked and whether
            // home directories are created. Without a driver it is null.
            if (driver != null)
                classE = driver.registry.getFilter().getClassEntry(strClass);
            else
                classE = null;

            if (specialTemplateValues == null)
            {
                specialTemplateValues = new ArrayList();
            }
            else
            {
                specialTemplateValues.clear();
            }

            templateDN = null;
            this.password = null;

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(8, operation, 2);
            }

            NodeList valueList =
                operation.getElementsByTagNameNS(null, "value");

            String association =
                XdsUtil.getAssociationValue(operation);

            // Object Class comes first, then the operation's values, then the association, and
            // template values last. addAttributesFromTemplate skips any attribute already present,
            // so values given in the operation win over the template.
            values.add(new JCClassnameValue("Object Class",
                                            5,
                                            0,
                                            new JCTimestamp(),
                                            strClass));

            fillValueArray(valueList);

            // The association is added only when both a driver DN and an association value exist,
            // as a path value naming the driver.
            if (driverDN != null && driverDN.length() > 0)
            {
                if (association.length() > 0)
                {
                    values.add(new JCPathValue("DirXML-Associations",
                                               5,
                                               0,
                                               new JCTimestamp(),
                                               driverDN,
                                               association,
                                               1));
                }
            }

            addAttributesFromTemplate();

            Element[] passwords =
                XdsUtil.getChildElementsByTagNameNS(operation, null,
                                                    "password");
            // Only the first password child is used; any further ones are traced and ignored. The
            // password is set after creation through generateKeyPair.
            if (passwords.length > 0)
            {
                if (passwords.length > 1)
                    tracer.trace(IGNORING_EXTRA_PASSWORDS, messageSource);
                password = XdsUtil.getChildText(passwords[0]);
            }

            makeCall();
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            tracer.trace(ADDING_ENTRY, messageSource, strDN);

            // Split the DN into a container and RDN
            XdsDN container = new XdsDN(strDN, delims);
            // The DN is split into a container part and an RDN. An empty container part becomes
            // "." for nameToID.
            String[] containerInfo = container.split(delims);
            String containerDN = containerInfo[0];
            String rdn = containerInfo[1];
            if (containerDN.length() == 0)
                containerDN = ".";
            // strDN is replaced with the cleaned form. Later writes, password handling and
            // addTemplateMember all use this form.
            strDN = container.getDN(delims);  // just clean up the DN

            if (tracer.getLevel() > 0)
            {
                tracer.trace(CREATING_RDN, messageSource,
                    rdn, (containerDN != null) ? containerDN : "[Root]");
            }

            // Create object
            tempContext.nameToID(1, containerDN);

            // Check Add Rights and throw exception if they fail
            if (!checkRights(tempContext, "[Entry Rights]", 2L))
            {
                // Missing rights mask 2 on the container fails with -672, and an RDN longer than
                // 128 characters fails with -334, both before anything is written.
                throw new JCException("createEntry", -672);
            }

            if (rdn.length() > 128)
            {
                throw new JCException("createEntry", -334);

            }

            // After creation, the context moves to the new entry, and every later write in this
            // method is done there.
            JClient.createEntry(tempContext, rdn, getValuesArray());

            tempContext.nameToID(1, strDN);

            if (password != null)
            {
                tracer.trace(SETTING_INITIAL_PASSWORD, messageSource);
                tempContext.generateKeyPair(password);
            }

            // Set the creators name
            if ((ldapDriverDN != null) && (ldapDriverDN.length() > 0))
            {
                // creatorsName gets the LDAP form of the driver DN from setDriverDN. If that form
                // is null or empty, the attribute is not written.
                JCValue[] vals = new JCValue[1];
                vals[0] = new JCCIstringValue(
                              "creatorsName", 5, 0,
                              new JCTimestamp(), ldapDriverDN);
                JClient.modifyEntry(tempContext, vals);
            }

            // Do any stream writes
            writeStreamValues();

            // Do special password attribute handling
            writePasswordValue(false);
            // The distribution password is written with checkCurrent false, then the simple
            // password. Each step runs only when its value was seen in the operation, and each
            // failure becomes a warning rather than an error.
            writeSimplePasswordValue();

            // Fix up any cross referencing entries
            processSpecialValues();
        }

        protected void addAttributesFromTemplate()
        {
            // -1 records that the template held no Login Grace Limit or Login Grace Remaining
            // value.
            int graceLogins = -1;
            int graceRemaining = -1;

            templateDN =
                ndOp.getAttributeNS(null, "template-dn");
            // Without template-dn there is no template work and templateDN stays empty.
            if (templateDN.length() == 0)
                return;

            JCContext templateContext = null;

            try
            {
                tracer.trace(USING_TEMPLATE, messageSource, templateDN);

                Entry template =  new Entry(templateDN);
                // A private duplicate is positioned on the template, so the base context does not
                // move. It is freed in finally.
                templateContext = context.duplicate();

                // Move the template context to the template
                template.goTo(templateContext);

                templateContext.setFlags(128, 0);

                // Read the attributes of the template
                JCValue[] templateValues =
                    JClient.readEntry(templateContext, 0,
                                      JCReadFilter.allAttributes());

                // Build a read filter excluding "Members Of Template" and ACL
                ArrayList list = new ArrayList();

                // The first read only supplies attribute names. The second, filtered read fetches
                // values for all of them except Members Of Template and ACL.
                for (int i = 0; i < templateValues.length; i++)
                    if (!templateValues[i].attributeName.equalsIgnoreCase(MEMBERS_OF_TEMPLATE) &&
                            !templateValues[i].attributeName.equalsIgnoreCase(ACL))
                    {
                        list.add(templateValues[i].attributeName);
                    }

                String[] attrList =
                    (String[]) (list.toArray(new String[list.size()]));

                JCReadFilter filter =
                    new JCReadFilter(false, new JCTimestamp(), attrList);

                JCValue[] newValues = JClient.readEntry(templateContext, 3, filter);

                // The class attribute set is cloned because it is narrowed below, and the set
                // returned by SchemaCache must not change.
                SchemaCache.getClassDef(strClass);
                HashSet attrs = (HashSet) (SchemaCache.getClassAttrs(strClass).clone());

                for (int i = 0; i < newValues.length; i++)
                {
                    JCValue templateValue = newValues[i];

                    // Take over auxiliary classes of the template
                    if (templateValue.attributeName.equalsIgnoreCase("Object Class"))
                    {
                        JCClassnameValue cnValue = (JCClassnameValue) templateValue;
                        // Only classes whose characteristics have the auxiliary bit set are copied over
                        // as object classes. Their attributes then become eligible for template
                        // defaults.
                        if ((SchemaCache.getClassDef(cnValue.getClassname()).getCharacteristics()
                                & NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0L)
                        {
                            attrs.addAll(SchemaCache.getClassAttrs(cnValue.getClassname()));
                            templateValue.operation = 5;
                            values.add(templateValue);
                        }
                    }
                }

                // Attributes already in values, whether from the operation, class, association or
                // auxiliary classes, are removed from the eligible set, so the template never adds
                // to them. Each one is recorded as event 41.
                for (int i = 0; i < values.size(); i++)
                {
                    String attr = ((JCValue) values.get(i)).attributeName;
                    if (driver != null)
                    {
                        Events.LogEvent event = new Events.LogEvent(41, -1, attr, null);
                        logEvents.add(event);
                    }
                    attrs.remove(new CaseIgnoreStringKey(attr));
                }
                // The fixed ignore list is removed next, so Object Class, DirXML-Associations,
                // uniqueID and Members Of Template never come from a template.
                for (int i = 0; i < templateIgnoreAttrs.length; i++)
                    attrs.remove(templateIgnoreAttrs[i]);

                for (int i = 0; i < newValues.length; i++)
                {
                    JCValue templateValue = newValues[i];
                    String attr = templateValue.attributeName;
                    // These rights and restriction values are kept for processSpecialValues and
                    // skip the eligibility check, because they are applied to other objects or to
                    // the file system after creation.
                    if (attr.equalsIgnoreCase(NEW_OBJECTS_DS_RIGHTS) ||
                            attr.equalsIgnoreCase(NEW_OBJECTS_FS_RIGHTS) ||
                            attr.equalsIgnoreCase(NEW_OBJECTS_SELF_RIGHTS) ||
                            attr.equalsIgnoreCase(HOME_DIR_RIGHTS) ||
                            attr.equalsIgnoreCase(VOLUME_SPACE_RESTRICTIONS))
                    {
                        specialTemplateValues.add(templateValue);
                        continue;
                    }

                    // Trustees Of New Object values are renamed in place to ACL and then face the
                    // normal eligibility check under that name.
                    if (attr.equalsIgnoreCase(TRUSTEES_OF_NEW_OBJECT))
                    {
                        attr = ACL;
                        newValues[i].attributeName = attr;
                    }
                    else if (attr.equalsIgnoreCase(HOME_DIRECTORY) &&
                             (templateValue instanceof JCPathValue))
                    {
                        // The new entry's name is appended to home directory paths. For example,
                        // volume path USERS with name U1 becomes USERS\U1. The value is changed
                        // before the eligibility check.
                        JCPathValue path = (JCPathValue) templateValue;
                        String volumeName = path.getVolumePath();
                        if (!volumeName.endsWith("\\"))
                            volumeName += "\\";
                        path.setVolumePath(volumeName + name);
                    }

                    if (!attrs.contains(new CaseIgnoreStringKey(attr)))
                    {
                        continue;
                    }

                    // Values with flag bit 1 set are not copied onto the new entry.
                    if ((templateValue.flags & 1L) == 0)
                    {
                        // The value is rendered to XML here only to build the log event content.
                        Element tmpl = NdsDtd.createDoc("value");
                        DSEAttributeValue tmpAttr = DSEAttributeValueFactory.createValue(templateValue);
                        tmpAttr.toXML(tmpl);
                        if (driver != null)
                        {
                            String content = Events.getElementContent(templateValue.attributeName, tmpl, false);
                            Events.LogEvent event = new Events.LogEvent(47, -1, templateValue.attributeName, content);
                            logEvents.add(event);
                        }

                        // Stream values are read now, while templateContext still points at the
                        // template. They are then both sent with createEntry and written
                        // afterwards by writeStreamValues.
                        if (templateValue instanceof JCStreamValue)
                        {
                            DSEStream valueObject = new DSEStream((JCStreamValue) templateValue);

                            valueObject.readValue(templateContext);

                            values.add(valueObject);
                            streamValues.add(valueObject);
                        }
                        else
                        {
                            // The grace limit and remaining values are recorded as they are
                            // copied, for the seeding step after the loop.
                            if (attr.equalsIgnoreCase(LOGIN_GRACE_LIMIT))
                            {
                                graceLogins = (int) ((JCIntegerValue) (Object) templateValue).getInteger();
                            }
                            else if (attr.equalsIgnoreCase(LOGIN_GRACE_REMAINING))
                            {
                                graceRemaining = ((JCCounterValue) (Object) templateValue).getCounter();
                            }

                            templateValue.operation = 5;
                            values.add(templateValue);
                        }
                    }
                }

                // Initialize the remaining grace logins from the template's grace limit
                if (attrs.contains(new CaseIgnoreStringKey(LOGIN_GRACE_REMAINING)) &&
                        graceLogins > -1 && graceRemaining == -1)
                {
                    // Example: a template with Login Grace Limit 6 and no Login Grace Remaining,
                    // for a class that allows the latter, gives the new entry a Login Grace
                    // Remaining counter of 6.
                    values.add(new JCCounterValue(LOGIN_GRACE_REMAINING,
                                                  5, 0,
                                                  new JCTimestamp(),
                                                  graceLogins));
                }
            }
            catch (Exception ex)
            {
                // Any failure ends template handling with warning 8005. Values added before the
                // failure stay in the list, and creation still goes ahead.
                warnings.add(Warnings.getMessage(8005, templateDN));
            }
            finally
            {
                if (templateContext != null)
                    templateContext.free();
            }
        }

        void processSpecialValues()
        throws JCException, VRDException
        {
            // Back links run first, then template membership, home directories and template
            // rights. cleanupRemoteContext in finally gives back the remote context that the file
            // system steps used, even when one of them throws.
            super.processSpecialValues();

            if (templateDN != null && templateDN.length() > 0)
                addTemplateMember();

            try
            {
                // add home directory
                int numValues = values.size();

                // Every Home Directory path value in values gets a directory, whether it came from
                // the operation or from the template.
                for (int i = 0; i < numValues; i++)
                {
                    JCValue value = (JCValue) values.get(i);
                    if (value.attributeName.equalsIgnoreCase(HOME_DIRECTORY) &&
                            (value instanceof JCPathValue))
                    {
                        JCPathValue path = (JCPathValue) value;
                        addHomeDirectory(path);
                    }
                }

                numValues = specialTemplateValues.size();

                for (int i = 0; i < numValues; i++)
                {
                    JCValue value = (JCValue) specialTemplateValues.get(i);
                    String attr = value.attributeName;

                    // val is used only to render the value for the log event content.
                    Element val = NdsDtd.createDoc("value");

                    if (attr.equalsIgnoreCase(NEW_OBJECTS_DS_RIGHTS))
                    {
                        DSEObjectACL acl = new DSEObjectACL((JCAclValue) value);
                        acl.toXML(val);
                        if (driver != null)
                        {
                            String content = Events.getElementContent(attr, val, false);
                            Events.LogEvent event = new Events.LogEvent(47, -1, attr, content);
                            logEvents.add(event);
                        }

                        // The template's ACL value is passed unchanged to addTemplateRights, which
                        // writes an ACL on the object named by the value's trustee DN.
                        addTemplateRights((JCAclValue) value);
                    }
                    else if (attr.equalsIgnoreCase(NEW_OBJECTS_SELF_RIGHTS))
                    {
                        DSEObjectACL acl = new DSEObjectACL((JCAclValue) value);
                        acl.toXML(val);
                        if (driver != null)
                        {
                            String content = Events.getElementContent(attr, val, false);
                            Events.LogEvent event = new Events.LogEvent(47, -1, attr, content);
                            logEvents.add(event);
                        }

                        // Make the new object the trustee
                        JCAclValue acl2 =
                            new JCAclValue(value.attributeName,
                                           5, 0,
                                           new JCTimestamp(),
                                           ((JCAclValue) value).getAttributeName(),
                                           entry.getDN(),
                                           ((JCAclValue) value).getPrivileges());
                        addTemplateRights(acl2);
                    }
                    else if (attr.equalsIgnoreCase(NEW_OBJECTS_FS_RIGHTS))
                    {
                        DSEPath acl = new DSEPath((JCPathValue) value);
                        acl.toXML(val);
                        if (driver != null)
                        {
                            String content = Events.getElementContent(attr, val, false);
                            Events.LogEvent event = new Events.LogEvent(47, -1, attr, content);
                            logEvents.add(event);
                        }

                        // File system rights are granted on the path held in the value through
                        // addTemplateFSRights.
                        addTemplateFSRights((JCPathValue) value);
                    }
                    else if (attr.equalsIgnoreCase(VOLUME_SPACE_RESTRICTIONS))
                    {
                        DSEPath acl = new DSEPath((JCPathValue) value);
                        acl.toXML(val);
                        String content = Events.getElementContent(attr, val, false);
                        if (driver != null)
                        {
                            Events.LogEvent event = new Events.LogEvent(47, -1, attr, content);
                            logEvents.add(event);
                        }

                        // The restriction size comes from the value's namespace field.
                        // addTemplateVolumeSpaceRestrictions converts it to blocks.
                        addTemplateVolumeSpaceRestrictions((JCPathValue) value);
                    }
                }
            }
            finally
            {
                cleanupRemoteContext();
            }
        }

        /** Add a new trustee and its rights to an new object */
        void addTemplateRights(JCAclValue value)
        {
            JCContext tempContext = null;

            try
            {
                // Builds an ACL value for the template value's attribute and privileges, with the
                // new entry's DN as its DN argument. It is added on the object returned by
                // getTrusteeDN. Errors become warning 8012 naming that object and attribute.
                JCValue[] jcValues =
                    new JCValue[]
                    {
                        new JCAclValue(ACL,
                        5,
                        0,
                        new JCTimestamp(),
                        value.getAttributeName(),
                        entry.getDN(),
                        value.getPrivileges())
                    };

                // Uses a copy of tempContext, so the outer position on the new entry is left
                // unchanged.
                tempContext = XmlInputProcessor.this.tempContext.duplicate();
                tempContext.nameToID(1, value.getTrusteeDN());
                JClient.modifyEntry(tempContext, jcValues);
            }
            catch (JCException e)
            {
                warnings.add(Warnings.getMessage(8012, e.toString(), value.getTrusteeDN() + '#' + value.getAttributeName()));
            }
            finally
            {
                if (tempContext != null)
                {
                    tempContext.free();
                }
            }
        }

        /** Add the new entry to the template's members list */
        void addTemplateMember()
        throws JCException
        {
            // Runs only when a class entry exists and asks to track templates. The new DN is added
            // to the template's Members Of Template, and a failure gives warning 8013.
            if (classE == null || !classE.getPubTrackTemplate())
            {
                return;
            }

            JCContext tempContext = null;

            try
            {
                JCValue[] jcValues =
                    new JCValue[]
                    {
                        new JCDistnameValue(MEMBERS_OF_TEMPLATE,
                        5,
                        0,
                        new JCTimestamp(),
                        strDN)
                    };

                tempContext = XmlInputProcessor.this.tempContext.duplicate();
                tempContext.nameToID(1, templateDN);
                JClient.modifyEntry(tempContext, jcValues);
            }
            catch (JCException e)
            {
                warnings.add(Warnings.getMessage(8013, e.toString(), templateDN, MEMBERS_OF_TEMPLATE));
            }
            finally
            {
                if (tempContext != null)
                {
                    tempContext.free();
                }
            }
        }

        /** Create a home directory for the specified path and volume name */
        void addHomeDirectory(JCPathValue value)
        {
            // Skipped only when a class entry exists and turns off home directory creation. With
            // no class entry, for example without a driver, the directory is still created.
            if (classE != null && !classE.getPubCreateHomeDir())
            {
                return;
            }
            JCContext tempContext = null;

            try
            {
                // A copy of the remote context is connected to the volume's host server by
                // getVolumeNameAndConnectToServer and freed in finally.
                tempContext = getRemoteContext().duplicate();

                String volumeServer = getVolumeNameAndConnectToServer(tempContext,
                                       value.getVolumeDN());
                String volumePath = value.getVolumePath();
                volumePath = volumePath.replace('/', '\\');
                while (volumePath.startsWith("\\"))
                {
                    volumePath = volumePath.substring(1);
                }
                volumePath = volumeServer + ":" + volumePath;

                tracer.trace(CREATING_HOME_DIRECTORY, messageSource, volumePath);

                // Create the directory; an already existing one is accepted
                try
                {
                    NWFile.open(tempContext, volumePath, (byte) 8, (short) 16, 16, (short) 507);
                }
                catch (JCException ex)
                {
                    if (ex.getErrorCode() != -255)
                    {
                        throw ex;
                    }
                }

                // Add the template trustees to the directory
                short templateFileRights = 0;
                boolean foundUserDirRights = false;

                // Every Home Directory Rights integer value in specialTemplateValues is ORed into
                // the mask, so 3 and 4 give 7. When there is none, 507 is used.
                for (int i = 0, n = specialTemplateValues.size(); i < n; i++)
                {
                    JCValue templateValue =
                        (JCValue) specialTemplateValues.get(i);

                    if (!templateValue.attributeName.equalsIgnoreCase(HOME_DIR_RIGHTS) ||
                            !((Object) templateValue instanceof JCIntegerValue))
                    {
                        continue;
                    }

                    foundUserDirRights = true;

                    JCIntegerValue intTemplateValue =
                        (JCIntegerValue) (Object) templateValue;
                    templateFileRights |= (short) (int)
                                          intTemplateValue.getInteger();
                }

                if (!foundUserDirRights)
                {
                    templateFileRights = 507;
                }

                tracer.trace(GRANTING_DIRECTORY_RIGHTS, messageSource);

                // The trustee grant is retried once a second only while it fails with -601; any
                // other error ends the loop without a warning. With the default limit of 180 there
                // are at most 182 attempts and 181 sleeps, then the timeout is traced and the
                // error is thrown.
                int retryCount = 0;

                while (true)
                {
                    try
                    {
                        NWFile.addTrustees(tempContext, volumePath, (short) 16,
                                           new NWFileTrustee[]
                                           {
                                               new NWFileTrustee(entry.getDN(),
                                               templateFileRights)
                                           });
                        break;
                    }
                    catch (JCException e)
                    {
                        if (e.getErrorCode() != -601)
                        {
                            break;
                        }
                        else if (retryCount++ > replicationWaitMax)
                        {
                            tracer.trace(TIMED_OUT_DIRECTORY_RIGHTS, messageSource);
                            throw e;
                        }

                        // object hasn't finished replicating yet, wait
                        // a second and retry
                        try
                        {
                            Thread.sleep(1000);
                            tracer.trace(RETRYING_DIRECTORY_RIGHTS, messageSource);
                        }
                        catch (InterruptedException ie)
                        {
                            // An interrupt ends the retries without a warning.
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception, including a retry timeout or a missing volume attribute, becomes
                // warning 8006. The add still succeeds.
                warnings.add(Warnings.getMessage(8006, ex.toString()));
            }
            finally
            {
                if (tempContext != null)
                {
                    tempContext.free();
                }
            }
        }

        /** Grant the new object file system rights from the template */
        void addTemplateFSRights(JCPathValue value)
        {
            JCContext tempContext = null;

            try
            {
                // Follows the same flow as addHomeDirectory but does not create the directory. The
                // path comes from the value and the rights from its namespace field cast to short,
                // with the same retry rules and warning 8007 on failure.
                tempContext = getRemoteContext().duplicate();

                String volumeServer = getVolumeNameAndConnectToServer(tempContext,
                                       value.getVolumeDN());
                String volumePath = value.getVolumePath();
                short templateFileRights = (short) value.getNameSpace();
                volumePath = volumePath.replace('/', '\\');
                while (volumePath.startsWith("\\"))
                {
                    volumePath = volumePath.substring(1);
                }
                volumePath = volumeServer + ":" + volumePath;

                tracer.trace(GRANTING_RIGHTS_TO, messageSource, volumePath);

                int retryCount = 0;

                while (true)
                {
                    try
                    {
                        NWFile.addTrustees(tempContext, volumePath, (short) 16,
                                           new NWFileTrustee[]
                                           {
                                               new NWFileTrustee(entry.getDN(),
                                               templateFileRights)
                                           });
                        break;
                    }
                    catch (JCException e)
                    {
                        if (e.getErrorCode() != -601)
                        {
                            break;
                        }
                        else if (retryCount++ > replicationWaitMax)
                        {
                            tracer.trace(TIMED_OUT_GRANTING_RIGHTS_TO, messageSource, volumePath);
                            throw e;
                        }

                        // object hasn't finished replicating yet, wait
                        // a second and retry
                        try
                        {
                            Thread.sleep(1000);
                            tracer.trace(RETRYING_GRANTING_RIGHTS_TO, messageSource, volumePath);
                        }
                        catch (InterruptedException ie)
                        {
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                warnings.add(Warnings.getMessage(8007,
                                                 value.getVolumePath(), ex.toString()));
            }
            finally
            {
                if (tempContext != null)
                {
                    tempContext.free();
                }
            }
        }

        /** Add the template's volume space restrictions for the new object */
        void addTemplateVolumeSpaceRestrictions(JCPathValue value)
        {
            JCContext tempContext = null;

            try
            {
                tempContext = getRemoteContext().duplicate();

                String volumeServer = getVolumeNameAndConnectToServer(tempContext,
                                       value.getVolumeDN());
                // The namespace field is divided by 4 using integer division, so 1000 gives 250
                // blocks and so does 1002. Traces show blocks times 4, which is 1000 in both
                // cases.
                int restrictionBlocks =
                    value.getNameSpace() / 4;

                if (tracer.getLevel() > 0)
                {
                    tracer.trace(SETTING_VOLUME_SPACE_RESTRICTION,
                                 messageSource, value.getVolumeDN(),
                                 new Integer(restrictionBlocks * 4));
                }

                int retryCount = 0;

                while (true)
                {
                    try
                    {
                        // The restriction is set on the volume named by the host resource name. It
                        // follows the same -601 retry rules, and a failure gives warning 8008.
                        NWFile.addDiskSpaceRestrictions(tempContext,
                                                        volumeServer,
                                                        new NWFileRestriction[]
                                                        {
                                                            new NWFileRestriction(entry.getDN(), restrictionBlocks)
                                                        });
                        break;
                    }
                    catch (JCException e)
                    {
                        if (e.getErrorCode() != -601)
                        {
                            break;
                        }
                        else if (retryCount++ > replicationWaitMax)
                        {
                            if (tracer.getLevel() > 0)
                            {
                                tracer.trace(TIMED_OUT_VOLUME_SPACE_RESTRICTION,
                                             messageSource, value.getVolumeDN(),
                                             new Integer(restrictionBlocks * 4));
                            }

                            throw e;
                        }

                        // object hasn't finished replicating yet, wait
                        // a second and retry
                        try
                        {
                            Thread.sleep(1000);

                            if (tracer.getLevel() > 0)
                            {
                                tracer.trace(RETRYING_VOLUME_SPACE_RESTRICTION,
                                    messageSource, value.getVolumeDN(),
                                             new Integer(restrictionBlocks * 4));
                            }
                        }
                        catch (InterruptedException ie)
                        {
                            break;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                warnings.add(Warnings.getMessage(8008, value.getVolumeDN(), ex.toString()));
            }
            finally
            {
                if (tempContext != null)
                {
                    tempContext.free();
                }
            }
        }

        /**
        * Connect to the volume's host server and return the file system name of the volume
        */
        String getVolumeNameAndConnectToServer(JCContext volumeContext, String volumeDN)
        throws JCException, VRDException
        {
            // Moves the given context. It resolves the volume object, reads Host Server and Host
            // Resource Name keeping the first value of each with the expected type, connects to
            // that server, authenticates with replicationWaitMax and licenses the connection. The
            // resource name is returned, and a missing value gives 9041.
            volumeContext.resolve(2, volumeDN);

            JCValue[] values =
                JClient.readEntry(volumeContext,
                                  1, new JCReadFilter(false, new JCTimestamp(),
                                                      new String[] { HOST_SERVER, HOST_RESOURCE_NAME }));

            String hostServerName = null;
            String hostResourceName = null;

            for (int i = 0; i < values.length; i++)
            {
                if (hostServerName == null &&
                        values[i].attributeName.equalsIgnoreCase(HOST_SERVER) &&
                        values[i] instanceof JCDistnameValue)
                {
                    hostServerName = ((JCDistnameValue) values[i]).getDistname();
                }
                else if (hostResourceName == null &&
                         values[i].attributeName.equalsIgnoreCase(HOST_RESOURCE_NAME) &&
                         values[i] instanceof JCCIstringValue)
                {
                    hostResourceName = ((JCCIstringValue) values[i]).getString();
                }
            }

            if ((hostServerName != null) && (hostResourceName != null))
            {
                volumeContext.setFlags(2, 0);
                volumeContext.connect(hostServerName);
                ConfigAbstraction.stubbornAuthenticate(volumeContext,
                                                       replicationWaitMax);
                volumeContext.licenseConnection();

                return hostResourceName;
            }
            throw new VRDException(9041, volumeDN);
        }

        protected int doSetValueOperation(Element value, String attrName)
        {
            // Every add value is sent with operation 5, the same code used for Object Class, the
            // association and template values.
            return 5;
        }
    }

    /**
     * Removes the target entry after checking rights mask 4 on it. A failed check is reported as
     * -672 under the name modifyRDN.
     */
    class DeleteProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            if (driver != null)
            {
                logEvents.clear();
                // As in the other processors, the field is replaced with this operation's event
                // list, which the outer finally block then logs.
                logEvents = Events.getOperationEvents(9, operation, 2);
            }

            makeCall();
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            tracer.trace(REMOVING_ENTRY, messageSource, strDN);
            entry.goTo(tempContext);
            if (!checkRights(tempContext, "[Entry Rights]", 4L))
            {
                throw new JCException("modifyRDN", -672);
            }
            JClient.removeEntry(tempContext);
        }
    }

    /**
     * Applies modify-attr changes. Values under add-value and remove-value, together with
     * remove-all-values elements, go into one modifyEntry call, followed by stream, password and
     * back link writes.
     */
    class ModifyProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(10, operation, 2);
            }

            try
            {
                // The XPath union gathers every value and remove-all-values descendant. A modify
                // whose values were all dropped and that has no password makes no directory call,
                // and process still reports success.
                fillValueArray(DOMQuery.query(operation, "(.//value)|(.//remove-all-values)"));

                // Do the operation only if there is something to do
                if (values.size() > 0 || streamValues.size() > 0 || distPassword != null || simplePassword != null)
                    makeCall();
            }
            catch (XPathEvaluationException ex)
            {
                throw new VRDException(ex);
            }
        }

        protected Element doGetAttrNodeFromValue(Element value)
        {
            return (Element) value.getParentNode().getParentNode();
        }

        protected int doSetValueOperation(Element value, String attrName)
        {
            // A remove-value parent gives 7, add-value gives 5, and any other parent gives 0. For
            // streams and counters, 7 is later turned into 6.
            String parentName = value.getParentNode().getNodeName();

            if (parentName.equals("remove-value"))
            {
                return 7;
            }
            else if (parentName.equals("add-value"))
            {
                return 5;
            }
            else
                return 0;
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            tracer.trace(MODIFYING_ENTRY, messageSource, strDN);

            entry.goTo(tempContext);
            // Without rights mask 16 on the entry, each attribute is checked for mask 4, and
            // values lacking it are dropped with warning 8014. The loop walks backwards so
            // removals do not shift unvisited indexes. If nothing remains and no password is
            // pending, the modify fails with -672.
            if (!checkRights(tempContext, "[Entry Rights]", 16L))
            {
                for (int i = values.size() - 1; i>= 0; i--)
                {
                    String attr = ((JCValue) values.get(i)).attributeName;
                    if (!checkRights(tempContext, attr, 4L))
                    {
                        values.remove(i);
                        JCException e =
                            new JCException("modifyEntry", -672);
                        warnings.add(Warnings.getMessage(8014, e.toString(), strDN, attr));
                    }
                }
                for (int i = streamValues.size() - 1; i >= 0; i--)
                {
                    String attr = ((JCValue) streamValues.get(i)).attributeName;
                    if (!checkRights(tempContext, attr, 4L))
                    {
                        streamValues.remove(i);
                        JCException e =
                            new JCException("modifyEntry", -672);
                        warnings.add(Warnings.getMessage(8014, e.toString(), strDN, attr));
                    }
                }
                if (values.size() == 0 && streamValues.size() == 0 && distPassword == null &&
                        simplePassword == null)
                {
                    JCException e = new JCException("modifyEntry", -672);
                    throw new VRDException(e);
                }
            }
            // Precede counter changes with a removal of all values
            if (driver != null)
            {
                // Example: a single counter add becomes a remove-all for that counter followed by
                // the add. Nothing is inserted when a remove-all for the same counter already
                // comes directly before. After an insertion, i++ and the loop's i-- land on the
                // inserted value, whose operation 6 matches no case. A counter remove-value
                // becomes a remove-all.
                for (int i = values.size() - 1; i >= 0; i--)
                {
                    if (values.get(i) instanceof JCCounterValue)
                    {
                        JCCounterValue value = (JCCounterValue) values.get(i);
                        switch (value.operation)
                        {
                        case 2:
                        case 5:

                            // The counter removal is inserted unless the value just before it is
                            // already a remove-all (operation 6) for the same attribute; i++
                            // then steps past the inserted value so the same counter is not
                            // checked twice.
                            if ((i == 0) || (((JCValue) values.get(i - 1)).operation != 6) || !(((JCValue) values.get(i - 1)).attributeName.equalsIgnoreCase(value.attributeName)))
                            {
                                values.add(i, new JCCounterValue(value.attributeName,
                                                                 6, 0, new JCTimestamp(), 0));
                                i++;
                            }
                            break;

                        case 7:
                            value.operation = 6;
                            break;

                        default: break;
                        }
                    }
                }
            }

            // modifyEntry is skipped when every change is a stream or a password.
            if (values.size() > 0)
                JClient.modifyEntry(tempContext, getValuesArray());

            writeStreamValues();
            // Unlike add, the distribution password is first compared with the stored one, so an
            // unchanged password is neither written nor logged.
            writePasswordValue(true);
            writeSimplePasswordValue();
            processSpecialValues();
        }
    }

    /**
     * Renames the target within its container. When the new name equals the current one, only a
     * notice is logged and no directory call is made.
     */
    class RenameProcessor extends OperationProcessor
    {
        String newNameString;
        boolean removeOldName;

        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            // Get new-name element
            Element valueListElem =
                XdsUtil.getFirstElementByTagNameNS(operation, null, "new-name");

            if (valueListElem == null)
            {
                throw new VRDException(9042,
                                       operation.getNodeName(), "new-name");
            }
            newNameString = XdsUtil.getChildText(valueListElem);

            long targetType = Events.SLASH_NOTATION;

            String dstDN = operation.getAttributeNS(null, "dest-dn");

            // With no dest-dn, the entry came from an association, so the log event's target type
            // is the association instead of a slash-notation DN.
            if (dstDN == null || dstDN.length() == 0)
            {
                // The association value is read but not used. Only the log target type changes,
                // from slash notation to association.
                XdsUtil.getAssociationValue(operation);
                targetType = Events.DIRXML_ASSOCIATION;
            }

            // String.equals compares case-sensitively, so a change of case alone still renames the
            // entry.
            if (newNameString.equals(name))
            {
                tracer.trace(RENAME_NOT_NEEDED, messageSource);
                if (driver != null)
                {
                    Events.LogEvent ev = new Events.LogEvent(39, Events.LOG_NOTICE,
                            operation.getAttributeNS(null, "dest-dn"),
                            targetType, null,
                            messageSource.getMessageString(RENAME_NOT_NEEDED),
                            operation.getAttributeNS(null, "src-dn"),
                            operation.getAttributeNS(null, "event-id"),
                            0L, operation);
                    logEvents.add(ev);
                }
            }
            else
            {
                if (driver != null)
                {
                    logEvents.clear();
                    logEvents = Events.getOperationEvents(11, operation, 2);
                }
                String removeOldNameStr =
                    operation.getAttributeNS(null, "remove-old-name");
                // remove-old-name defaults to true. Only the exact text false keeps the old name,
                // so an absent attribute, or False, removes it.
                removeOldName = !removeOldNameStr.equals("false");
                makeCall();
            }
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            tracer.trace(RENAMING_ENTRY, messageSource, strDN, newNameString);

            entry.goTo(tempContext);
            // Requires rights mask 8 on the entry. Otherwise modifyRDN is reported as -672.
            if (!checkRights(tempContext, "[Entry Rights]", 8L))
            {
                throw new JCException("modifyRDN", -672);
            }
            JClient.modifyRDN(tempContext, newNameString, removeOldName);
        }
    }

    /**
     * Moves the target under a parent given by the parent element's dest-dn or association. When
     * either replica type is not 0, it works through remote contexts and waits for replication.
     */
    class MoveProcessor extends OperationProcessor
    {
        Entry parent;

        protected void process(Element outDoc, Element operation, Entry entry,
                               String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            Element valueListElem =
                XdsUtil.getFirstChildElementByTagNameNS(operation, null, "parent");

            if (valueListElem == null)
            {
                throw new VRDException(9042,
                                       operation.getNodeName(), "parent");
            }

            // When the parent's association maps to exactly one entry, that entry replaces the
            // dest-dn parent. More than one match gives error 9043, an empty result keeps the
            // dest-dn, and no parent at all gives 9039.
            parent = XdsUtil.getDestEntry(valueListElem);

            Entry[] entries = lookupAssociation(valueListElem);

            if (entries != null)
            {
                if (entries.length > 1)
                {
                    throw new VRDException(9043,
                                           valueListElem.getNodeName());
                }
                else if (entries.length == 1)
                {
                    parent = entries[0];
                }
            }

            if (parent == null)
                throw new VRDException(9039,
                                       valueListElem.getNodeName());

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(12, operation, 2);
            }

            makeCall();
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            JCContext parentContext = null;
            JCContext entryContext = tempContext;

            // Both DNs are standardized before any context moves. They are used for traces and for
            // resolving the entry and parent on remote contexts.
            String entryDN = tempContext.standardizeDN(entry.getDN(), null);
            String parentDN = tempContext.standardizeDN(parent.getDN(), null);

            try
            {
                entry.goTo(tempContext);

                parentContext = context.duplicate();
                parent.goTo(parentContext);

                JCEntryInfo info1 = JClient.getEntryInfo(tempContext, 1280);
                JCEntryInfo info2 = JClient.getEntryInfo(parentContext, 1024);

                // Nothing to do if the entry is already under the parent
                if (info1.getParentID() != parent.getEntryID())
                {
                    int type1 = info1.getReplicaType();
                    int type2 = info2.getReplicaType();

                    // Check delete rights on the entry and add rights in the parent
                    if (!checkRights(tempContext, "[Entry Rights]", 4L) ||
                            !checkRights(parentContext, "[Entry Rights]", 2L) ||
                            type1 == 2 ||
                            type2 == 5 ||
                            type1 == 2 || type2 == 5)
                    {
                        // Lacking mask 4 on the entry or mask 2 on the parent, or an entry replica
                        // type of 2 or a parent replica type of 5, rejects the move as -672.
                        throw new JCException("moveEntry", -672);
                    }

                    // Use remote contexts when a local replica is not the master
                    if (((driver != null) && (type1 != 0)) || (type2 != 0))
                    {
                        // Remote contexts come into play when the parent's replica type is not 0,
                        // or when the entry's is not 0 and a driver exists. Inside this branch,
                        // each side switches only on its own type check.
                        JCContext remote = getRemoteContext();

                        if (type1 != 0)
                        {
                            // The entry side waits up to replicationWaitMax one-second rounds for
                            // MoveUtil to report the local replica synced to master. It then
                            // resolves the entry on a remote copy and authenticates there.
                            entryContext = remote.duplicate();

                            // wait for sync to occur
                            for (int retries = 0; retries < replicationWaitMax &&
                                    !MoveUtil.isSyncedToMaster(tempContext, entryContext, replicationWaitMax); retries++)
                            {
                                try
                                {
                                    tracer.trace(WAITING_SYNCED_TO_MASTER, messageSource, entryDN);
                                    Thread.sleep(1000);
                                }
                                catch (InterruptedException ex) {}
                            }

                            entryContext.resolve(8, entryDN);
                            ConfigAbstraction.stubbornAuthenticate(entryContext, replicationWaitMax);
                        }

                        if (type2 != 0)
                        {
                            // The local parent context is freed before being replaced by a remote
                            // copy resolved to parentDN, so only one parent context is ever held.
                            parentContext.free();
                            parentContext = remote.duplicate();

                            parentContext.resolve(8, parentDN);
                            ConfigAbstraction.stubbornAuthenticate(parentContext, replicationWaitMax);
                        }
                    }

                    tracer.trace(MOVING_ENTRY, messageSource, entryDN, parentDN);

                    // moveEntry receives the entry context and the parent context, whichever local
                    // or remote form each ended up with.
                    JClient.moveEntry(entryContext, parentContext, 0, null);

                    if (type2 != 0)
                    {
                        // After a move through a remote parent, the remote context is given back.
                        // The method then polls MoveUtil.hasMoved every two seconds, at most
                        // replicationWaitMax times, and returns without an error even if the move
                        // has not yet been seen.
                        cleanupRemoteContext();

                        // Wait until replication has updated the source partition
                        for (int retries = 0; retries < replicationWaitMax &&
                                !MoveUtil.hasMoved(tempContext, entryDN); retries++)
                        {
                            try
                            {
                                tracer.trace(WAITING_SYNCED_FROM_MASTER, messageSource, parentDN);
                                Thread.sleep(2000);
                            }
                            catch (InterruptedException ex) {}
                        }
                        return;
                    }
                }
                else
                    tracer.trace(MOVE_NOT_NEEDED, messageSource);
            }
            catch (JCEntryInfoEmptyFieldException ex)
            {
                throw new VRDException(ex);
            }
            finally
            {
                if (parentContext != null)
                    parentContext.free();
                // entryContext is freed only when it is a remote copy, because tempContext itself
                // is freed by makeCall.
                if ((entryContext != null) && (entryContext != tempContext))
                    entryContext.free();

                cleanupRemoteContext();
            }
        }
    }

    /**
     * Writes the operation's child text as an association for the dest-dn entry through
     * Association, without using makeCall. A missing entry is error 9040, raised after the shared
     * reset.
     */
    class AddAssociationProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            if (entry == null)
            {
                throw new VRDException(9040,
                                       operation.getNodeName(), "dest-dn");
            }

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(13, operation, 2);
            }
            Association.addAssociation(context, driverDN, entry, XdsUtil.getChildText(operation), 1);
        }

        protected void doJClientCall()
            throws JCException, VRDException {}
    }

    /**
     * Passes the operation's child text as the old association and null as the new value to
     * modifyAssociation. The resolved target entry is not used.
     */
    class RemoveAssociationProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(14, operation, 2);
            }
            Association.modifyAssociation(context, driverDN, XdsUtil.getChildText(operation),
                                          null, 0);
        }

        protected void doJClientCall()
            throws JCException, VRDException {}
    }

    /**
     * Needs exactly two association children, the old value first and the new one second. It logs
     * a removal event for the first and an add event for the second, then replaces the value
     * through modifyAssociation.
     */
    class ModifyAssociationProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            Element[] assocList =
                XdsUtil.getChildElementsByTagNameNS(operation, null, "association");

            // Any other count, for example a single association, gives error 9044.
            if (assocList.length != 2)
            {
                throw new VRDException(9044,
                                       operation.getNodeName());
            }

            if (driver != null)
            {
                Events.LogEvent event1 = new Events.LogEvent(14, strDN, Events.SLASH_NOTATION,
                        "DirXML-Associations", XdsUtil.getChildText(assocList[0]),
                        null, operation.getAttributeNS(null, "event-id"), 0L, operation);
                logEvents.add(event1);
                Events.LogEvent event2 = new Events.LogEvent(13, strDN, Events.SLASH_NOTATION,
                        "DirXML-Associations", XdsUtil.getChildText(assocList[1]),
                        null, operation.getAttributeNS(null, "event-id"), 0L, operation);
                logEvents.add(event2);
            }

            Association.modifyAssociation(context, driverDN,
                                          XdsUtil.getChildText(assocList[0]), XdsUtil.getChildText(assocList[1]),
                                          1);
        }

        protected void doJClientCall()
            throws JCException, VRDException {}
    }

    /**
     * Hands the status element to StatusLog and sends nothing to the directory. process adds the
     * usual success status afterwards.
     */
    class StatusProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            // Call the StatusLog singleton to log the requested status info
            StatusLog.log(operation);
        }

        protected void doJClientCall()
            throws JCException, VRDException {}
    }

    /**
     * Reads the schema through tempContext inside makeCall and appends it to the output.
     */
    class QuerySchemaProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation,
                               Entry entry, String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(15, operation, 2);
            }

            makeCall();
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            NDSReader.readSchema(tempContext, output);
        }
    }

    /**
     * Verifies the given text against the driver object's own password while the base key pair is
     * locked.
     */
    class CheckPasswordProcessor
    extends OperationProcessor
    {
        /** The child text of the check-password element */
        protected String passwordValue;

        protected void process(Element outDoc, Element operation, Entry entry,
                               String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            passwordValue = XdsUtil.getChildText(operation);

            // Only a null driver DN is rejected here; an empty one passes this check and reaches
            // nameToID.
            if (driverDN == null)
            {
                throw new VRDException(9045,
                                       operation.getNodeName());
            }

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(17, operation, driverDN, 2);
            }

            makeCall();
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            tempContext.nameToID(1, driverDN);

            if (driver != null)
                driver.registry.lockBaseKeyPair();

            try
            {
                // A wrong password gives error 9046. The lock is released in finally either way.
                if (!tempContext.verifyPassword(passwordValue))
                {
                    throw new VRDException(9046,
                                           ndOp.getNodeName());
                }
            }
            finally
            {
                if (driver != null)
                    driver.registry.unlockBaseKeyPair();
            }
        }
    }

    /**
     * Verifies a password for the target entry. Entries whose Login Disabled value is true are
     * refused first with error 9048.
     */
    class CheckObjectPasswordProcessor
    extends OperationProcessor
    {
        /** The child text of the password element */
        protected String passwordValue = null;

        protected void process(Element outDoc, Element operation, Entry entry,
                               String strClass)
        throws VRDException
        {
            if (entry == null)
            {
                throw new VRDException(9047,
                                       operation.getNodeName());
            }

            super.process(outDoc, operation, entry, strClass);

            // We need to extract the password value
            Element pwd =
                XdsUtil.getFirstChildElementByTagNameNS(operation, null, "password");

            // A missing password child gives error 9042.
            if (pwd != null)
                passwordValue = XdsUtil.getChildText(pwd);
            else
                throw new VRDException(9042,
                                       operation.getNodeName(), "password");

            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(17, operation, 2);
            }

            makeCall();
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            entry.goTo(tempContext);

            if (!objectCanLogin(tempContext))
                throw new VRDException(9048, ndOp.getNodeName());

            if (!tempContext.verifyPassword(passwordValue))
            {
                throw new VRDException(9046,
                                       ndOp.getNodeName());
            }
        }

        /**
         * Reads Login Disabled and takes the first returned value as a boolean. Errors -602 and
         * -603 count as able to log in, and any other error propagates.
         */
        protected boolean objectCanLogin(JCContext tempContext)
        throws JCException
        {
            JCValue[] values;

            String[] attributes = new String[] { LOGIN_DISABLED };

            try
            {
                values = JClient.readEntry(tempContext, 1, new JCReadFilter(false, new JCTimestamp(), attributes));
                boolean disabled = ((JCBooleanValue) (Object) values[0]).getState();

                return !disabled;
            }
            catch (JCException e)
            {
                if (e.getErrorCode() == -602 ||
                       e.getErrorCode() == -603)
                {
                    return true;
                }
                throw e;
            }
        }
    }

    /**
     * Sets the target's password from the password child, and uses old-password when one is given.
     */
    class ModifyPasswordProcessor
    extends OperationProcessor
    {
        String newPassword;
        String oldPassword;

        protected void process(Element outDoc, Element operation, Entry entry,
                               String strClass)
        throws VRDException
        {
            super.process(outDoc, operation, entry, strClass);

            oldPassword = null;
            newPassword = null;
            Element pwd = XdsUtil.getFirstChildElementByTagNameNS(operation, null, "old-password");
            if (pwd != null)
                oldPassword = XdsUtil.getChildText(pwd);
            pwd =
                XdsUtil.getFirstChildElementByTagNameNS(operation, null, "password");
            if (pwd != null)
                newPassword = XdsUtil.getChildText(pwd);

            // Without a password child, no call is made and process still reports success.
            if (newPassword != null)
            {
                if (driver != null)
                {
                    logEvents.clear();
                    logEvents = Events.getOperationEvents(18, operation, 2);
                }
                makeCall();
            }
        }

        protected void doJClientCall()
            throws JCException, VRDException
        {
            tracer.trace(MODIFYING_PASSWORD_FOR_ENTRY, messageSource, strDN);

            entry.goTo(tempContext);

            // Requires rights mask 16. The -672 error is named after the call that would have run:
            // changePassword with an old password, generateKeyPair without one.
            if (!checkRights(tempContext, "[Entry Rights]", 16L))
            {
                throw new JCException(oldPassword == null ? "generateKeyPair" : "changePassword",
                                      -672);
            }

            // With an old password, a new password that already verifies only gets a trace;
            // otherwise changePassword runs. A -602 from either step falls back to generateKeyPair
            // with the new password, and other errors propagate.
            if (oldPassword != null)
            {
                try
                {
                    if (!tempContext.verifyPassword(newPassword))
                        tempContext.changePassword(oldPassword, newPassword);
                    else
                        tracer.trace(OPTIMIZE_PASSWORD, messageSource);
                }
                catch (JCException e)
                {
                    if (e.getErrorCode() != -602)
                        throw e;

                    // set the new password directly
                    tempContext.generateKeyPair(newPassword);
                }
            }
            else
            {
                // without an old password, set the new password unless it is already current;
                // an entry without a password (-602) gets it set
                try
                {
                    if (!tempContext.verifyPassword(newPassword))
                        tempContext.generateKeyPair(newPassword);
                    else
                        tracer.trace(OPTIMIZE_PASSWORD, messageSource);
                }
                catch (JCException e)
                {
                    if (e.getErrorCode() != -602)
                        throw e;
                    tempContext.generateKeyPair(newPassword);
                }
            }
        }
    }

    /**
     * Looks up a password the driver registry stores under the operation's text and appends it to
     * the output as a password element. An empty name gives error 9152. This processor skips both
     * the shared reset and makeCall.
     */
    class GetNamedPasswordProcessor
    extends OperationProcessor
    {
        protected void process(Element outDoc, Element operation, Entry entry,
                               String strClass)
        throws VRDException
        {
            String passwordName = XPathUtil.getNodeValue(operation);
            if (passwordName == null || passwordName.length() == 0)
            {
                throw new VRDException(9152);
            }

            // Set up the list of events needed to be created
            if (driver != null)
            {
                logEvents.clear();
                logEvents = Events.getOperationEvents(45, operation, 2);
            }

            String password = driver.registry.getNamedPassword(passwordName);

            Document doc = outDoc.getOwnerDocument();
            Element pwdElem = doc.createElementNS(null, "password");
            outDoc.appendChild(pwdElem);
            Node textNode = doc.createTextNode(password);
            pwdElem.appendChild(textNode);
        }

        protected void doJClientCall()
            throws JCException, VRDException {}
    }
}
