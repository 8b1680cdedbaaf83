package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.driver.xds.DataType;
import com.novell.nds.dirxml.driver.xds.Parameter;
import com.novell.nds.dirxml.driver.xds.RangeConstraint;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;
import com.novell.nds.dirxml.driver.xds.XDSAddAttrElement;
import com.novell.nds.dirxml.driver.xds.XDSAddElement;
import com.novell.nds.dirxml.driver.xds.XDSAddValueElement;
import com.novell.nds.dirxml.driver.xds.XDSCommandDocument;
import com.novell.nds.dirxml.driver.xds.XDSDeleteElement;
import com.novell.nds.dirxml.driver.xds.XDSException;
import com.novell.nds.dirxml.driver.xds.XDSInitDocument;
import com.novell.nds.dirxml.driver.xds.XDSModifyAttrElement;
import com.novell.nds.dirxml.driver.xds.XDSModifyElement;
import com.novell.nds.dirxml.driver.xds.XDSMoveElement;
import com.novell.nds.dirxml.driver.xds.XDSParentElement;
import com.novell.nds.dirxml.driver.xds.XDSQueryDocument;
import com.novell.nds.dirxml.driver.xds.XDSQueryElement;
import com.novell.nds.dirxml.driver.xds.XDSQueryResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSRemoveValueElement;
import com.novell.nds.dirxml.driver.xds.XDSRenameElement;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSStatusElement;
import com.novell.nds.dirxml.driver.xds.util.StatusAttributes;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;
import com.novell.nds.dirxml.vrtest.VRTestAction;
import com.novell.nds.dirxml.vrtest.VRTestAttribute;
import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;
import com.novell.nds.dirxml.vrtest.VRTestConstants;
import com.novell.nds.dirxml.vrtest.VRTestEventType;
import com.novell.nds.dirxml.vrtest.VRTestException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class is used to publish changes from the VRTest application to some
 * meta-directory engine.
 */
public class VRTestPublicationShim
    extends CommonImpl
    implements PublicationShim, XmlQueryProcessor, VRTestConstants
{
    /** The suffix for trace messages indicating that this class is publishing. */
    private static final String TRACE_SUFFIX = "Publisher";

    /** The number of parameters associated with this driver. */
    private static final int NO_OF_PARAMS = 5;

    /** The "allow loopback" Parameter tag name. */
    private static final String TAG_ALLOW_LOOPBACK = "allow-loopback";

    /** The "use filter" Parameter tag name. */
    private static final String TAG_USE_FILTER = "use-filter";

    /** The "save state each event" Parameter tag name. */
    private static final String TAG_SAVE_STATE = "save-state-each-event";

    /** The "modify all" Parameter tag name. */
    private static final String TAG_MODIFY_ALL = "modify-all";

    /**
     * The number of milliseconds to wait before attempting to re-connect
     * to the application.
     */
    private static final int RECONNECT_WAIT_MILLIS = 10000;

    /**
     * This flag is used to convey to an independent thread that the process
     * of publishing events should continue.  A value of <code>false</code>
     * will stop the publishing of events.
     */
    private boolean running;

    /** The class filter tables for the VRTEst publisher. */
    private VRTestDriverFilter filter;

    /** The name/value pairs derived from the INITIALIZE command. */
    private Map pubParams;

    /** The driver shim with which this publisher is associated. */
    private VRTestDriverShim driver;

    /** The Java thread that is currently executing the start() command. */
    private Thread thread;

    /** The flag indicating whether to allow loopback publishing. */
    private boolean allowLoopBack;

    /**
     * This flag indicates that the driver filter should be consulted prior
     * to reporting the change to NDS.
     */
    private boolean useFilter;

    /**
     * If this flag is set, the publisher state is appended to every
     * published notification document.
     */
    private boolean saveState;

    /**
     * If this flag is set, then all of the attributes of a modified object
     * are reported to NDS.  Otherwise, only the modified attributes are
     * reported.
     */
    private boolean modifyAll;

    /**
     * The only constructor for the VRTest publication object.
     *
     * @param   someDriver  The driver object with which this publisher
     *                      is associated.
     */
    public VRTestPublicationShim(VRTestDriverShim someDriver)
    {
        // The API, RDN and driver parameters come from the owning driver shim. setPubParams must
        // run here because init reads the parameter table by tag and casts each entry without a
        // null check.
        driver = someDriver;
        setAPI(driver.getAPI());
        setDriverRDN(driver.getDriverRDN());
        setDriverParams(driver.getDriverParams());
        setTrace(TRACE_SUFFIX);
        setPubParams();
        running = false;
        thread = null;
    }

    /**
     * Construct all of the necessary initialization parameter objects.
     * These objects represent specific information in the initialization
     * command document sent by the meta-directory engine.
     */
    private void setPubParams()
    {
        // The capacity matches the five parameters put below. Adding a parameter without raising
        // NO_OF_PARAMS only lets the map resize.
        pubParams = new HashMap(NO_OF_PARAMS);

        // The following parameter defines whether loopback is allowed
        // for this publisher.
        Parameter  param = new Parameter(TAG_ALLOW_LOOPBACK,
            "no",
            DataType.BOOLEAN);
        pubParams.put(param.tagName(),param);

        // The following parameter defines whether the driver filter should
        // be used on events from the application.
        param = new Parameter(TAG_USE_FILTER,
            "yes",
            DataType.BOOLEAN);
        pubParams.put(param.tagName(),param);

        // The following parameter defines whether the "save state" information
        // should be appended to every published document.
        param = new Parameter(TAG_SAVE_STATE,
            "no",
            DataType.BOOLEAN);
        pubParams.put(param.tagName(),param);

        // The following parameter defines whether all attributes should be
        // reported to NDS, modified or not.
        param = new Parameter(TAG_MODIFY_ALL,
            "no",
            DataType.BOOLEAN);
        pubParams.put(param.tagName(),param);

        // The run count parameter, with a default value of zero.
        param = new Parameter("run-count", "0", DataType.LONG);
        // This entry is keyed by the literal "run-count", not a TAG_ constant, and init looks it
        // up by that same literal, so both must change together.
        param.add(RangeConstraint.POSITIVE);
        pubParams.put(param.tagName(), param);
    }

    /**
     * The init method is called to tell the driver that there is new
     * initialization information.
     * <P>
     * The publisher simply validates the initialization parameters and
     * returns the resulting document.
     *
     * @param   initXML The driver XDS initialization document (command).
     *
     * @return  The driver XDS initialization result document.
     */
    public XmlDocument init(XmlDocument initXML)
    {
        trace.trace("init", 1);

        // create the result document with the standard status element
        XDSResultDocument result = newResultDoc();
        StatusAttributes  attrs;

        try
        {
            // create an initialization document from the input document,
            // build the list of parameters along with their allowable
            // values and constraints and parse out the allow loopback
            // and use filter values
            XDSInitDocument init = new XDSInitDocument(initXML);
            // This parses the document's values into the Parameter objects held in pubParams. All
            // the lookups and toBoolean/toLong reads below depend on running after it.
            init.parameters(pubParams);
            Parameter param = (Parameter) pubParams.get("run-count");

            // set the run count on this driver shim
            setRunCount(param.toLong());
            param.overrideValue(String.valueOf(getRunCount()));
            // These casts hold because setPubParams put a Parameter under each of these tags
            // before init could run.
            allowLoopBack = ((Parameter) pubParams.get(TAG_ALLOW_LOOPBACK)).toBoolean();
            useFilter = ((Parameter) pubParams.get(TAG_USE_FILTER)).toBoolean();
            saveState = ((Parameter) pubParams.get(TAG_SAVE_STATE)).toBoolean();
            modifyAll = ((Parameter) pubParams.get(TAG_MODIFY_ALL)).toBoolean();

            // fill in the filter object with the data from the driver filter
            // document in the initialization document
            filter = new VRTestDriverFilter(init.extractInitParamsElement().extractDriverFilterElement().domElement());

            // include any saved state info and the param values in the result doc
            appendStateInfo(result.appendInitParamsElement().appendPublisherStateElement());

            // add a SUCCESS status to the document along with the parameter out values
            attrs = StatusAttributes.factory(StatusLevel.SUCCESS,StatusType.DRIVER_STATUS,null);
            // The SUCCESS status carries the parameter values as parsed, including the overridden
            // run count.
            XDSStatusElement status = XDSUtil.appendStatus(result,attrs,null);
            status.parametersAppend(pubParams);
        }
        catch(Exception e)
        {
            // something bad happened which puts us in a difficult spot,
            // so log it
            attrs = StatusAttributes.factory(StatusLevel.FATAL,StatusType.DRIVER_STATUS,null);
            XDSUtil.appendStatus(result,attrs,null,e,
                XDSUtil.appendStackTrace(e),initXML);
        }

        // return the XDS document
        return(result.toXML());
    }

    /**
     * The start method is called to tell the driver to begin publication.
     * It connects to the application and then publishes events until the
     * publisher is shut down.
     *
     * @param   queueProcessor  The event queue processor object associated
     *                          with this publisher.
     *
     * @return  The XDS driver start result document.
     */
    public XmlDocument start(XmlCommandProcessor queueProcessor)
    {
        // The calling thread is recorded so shutdown can interrupt it while it sleeps between
        // connection attempts.
        thread = Thread.currentThread();

        XDSResultDocument resultDoc = newResultDoc();
        XDSStatusElement status = resultDoc.appendStatusElement();

        try
        {
            // setup the initial connection to the target application
            setupInitialConnection(queueProcessor,status);

            // if we successfully connected, continue with the publication
            // loop.  If we weren't successful, the error information is
            // contained in the result document
            if (connected) {
                // running is set only after a connection exists. shutdown clears it, and that is
                // how publish ends normally.
                running = true;
                publish(queueProcessor);
                // publish returns normally only once running has turned false, so this marks a
                // clean stop.
                status.setLevel(StatusLevel.SUCCESS);
                status.setType(StatusType.DRIVER_STATUS);
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt from shutdown during a reconnect wait counts as an orderly stop, not a
            // failure.
            status.setLevel(StatusLevel.SUCCESS);
            status.setType(StatusType.DRIVER_STATUS);
        }
        catch(Exception e)
        {
            // SOMETHING DIDN'T WORK THAT SHOULD HAVE
            status.setLevel(StatusLevel.FATAL);
            status.setType(StatusType.DRIVER_STATUS);
            status.descriptionAppend(e.getMessage());
            status.exceptionAppend(e,true);
        }
        finally
        {
            // Runs on every exit path, including a failed initial connection and an orderly stop.
            disconnect();
        }

        return(resultDoc.toXML());
    }

    /**
     * After a connection has been established, set the filter properties
     * from the application schema and set the query processor and loop back
     * flag in the API object.
     */
    private void setPublicationProperties()
        throws VRTestException
    {
        // complete the filter object with the application schema
        filter.setProperties(super.api.getSchema());

        // Registering this shim lets the application side call back into query while events are
        // published.
        super.api.setQueryProcessor(this);
        // The loop-back flag is reapplied on every (re)connection, since this method runs after
        // each connect.
        super.api.setLoopBack(allowLoopBack);
    }

    /**
     * Connect to the application, retrying after a delay as long as the
     * connection attempt fails with an I/O error.
     *
     * @param   queueProcessor  The processor used to notify the engine of
     *                          the connection state.
     * @param   status          The status object to set the status level.
     */
    private void setupInitialConnection(XmlCommandProcessor   queueProcessor,
                                        XDSStatusElement      status)
        throws InterruptedException, Exception
    {
        XDSCommandDocument  cmdDoc;
        int                 retries = 0;

        // setup the initial connection, if there is one
        while (connected == false) {
            try
            {
                connect();
                setPublicationProperties();
                connected = true;

                // connection established after earlier failures, so the
                // application connection topic must be told that we're connected
                if (retries > 0)
                {
                    cmdDoc = newCommandDoc();
                    status = cmdDoc.appendStatusElement();
                    status.setLevel(StatusLevel.SUCCESS);
                    status.setType(StatusType.APP_CONNECTION);
                    status.appendText("Connected.");
                    queueProcessor.execute(cmdDoc.toXML(),this);
                }

                break;
            }
            catch (Exception e)
            {
                // if it's a VRTest exception, then the driver is in
                // trouble, so shut down
                if (e instanceof VRTestException) {
                    status.setLevel(StatusLevel.FATAL);
                    status.setType(StatusType.DRIVER_STATUS);
                    status.descriptionAppend(e.getMessage());
                    status.exceptionAppend(e,true);
                    break;
                }

                // if it's an IO exception, we weren't able to connect, so notify
                // the application connection topic and then wait the appropriate
                // time before trying again
                if (e instanceof IOException) {
                    cmdDoc = new XDSCommandDocument();
                    XDSStatusElement warning = cmdDoc.appendStatusElement();

                    // notify the application connection topic that we've had a problem
                    // connecting
                    warning.setLevel(StatusLevel.WARNING);
                    warning.setType(StatusType.APP_CONNECTION);
                    warning.descriptionAppend("Unable to connect.");
                    warning.exceptionAppend(e,false);
                    queueProcessor.execute(cmdDoc.toXML(),this);

                    // we're going to sleep now.
                    Thread.sleep(RECONNECT_WAIT_MILLIS);
                    retries++;
                } else {

                    // we're not prepared to deal with this, so throw it up
                    throw (e);
                }
            }
        }
    }

    /**
     * Publish implements the change (modified objects) flavor of publication.
     * The API must be in the connected state before this method is called.
     *
     * @param   processor   The queue processor object with which this
     *                      publisher can publish an notification document.
     */
    private void publish(XmlCommandProcessor processor)
        throws InterruptedException, Exception
    {
        XDSCommandDocument  notifyDoc;
        StatusAttributes    statusAttributes;

        // loop getting events and publishing them
        while (running == true)
        {
            // create command document in which to store the drained changes
            notifyDoc = newCommandDoc();

            try
            {
                // if the connection was lost, then we need to try to re-connect
                if (connected == false)
                {
                    // try to re-connect to the target application
                    connect();
                    setPublicationProperties();
                    // connected is set only after the properties are applied, so a failure in
                    // either step retries both on the next pass.
                    connected = true;

                    // success, so we need to tell the application topic that
                    // we've re-established a connection to the application
                    statusAttributes = StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.APP_CONNECTION, null);
                    XDSUtil.appendStatus(notifyDoc, statusAttributes, "Connected.");
                    processor.execute(notifyDoc.toXML(), this);
                    // The connection status has already been sent, so a new document keeps it out
                    // of the event document.
                    notifyDoc = newCommandDoc();
                }

                // get the next event to which we are subscribed
                VRTestNotification notification = api.waitForNotification(processor, trace);

                // publish it
                publishNotification(notification, processor, notifyDoc);
            }
            catch (Exception e)
            {
                // put an error status into the document, reset the status attributes
                notifyDoc.empty();
                // The document was emptied just above, so partial elements from the failed event
                // are never sent alongside the error status.
                statusAttributes = StatusAttributes.factory(StatusLevel.ERROR, StatusType.APP_GENERAL, null);

                // if it's a VRTest exception, then notify the engine of the
                // status and continue
                if (e instanceof VRTestException) {
                    // A VRTestException affects only the current event. It is reported as ERROR,
                    // the connection is kept, and the loop continues.
                    XDSUtil.appendStatus(notifyDoc, statusAttributes, null, e, false, null);
                    processor.execute(notifyDoc.toXML(), this);

                } else if (e instanceof IOException) {

                    // a communication error occurred; if still running, send a
                    // warning and sleep before re-connecting
                    if (running == true) {
                        statusAttributes.setLevel(StatusLevel.WARNING);
                        statusAttributes.setType(StatusType.APP_CONNECTION);
                        XDSUtil.appendStatus(notifyDoc, statusAttributes, getConnectHeader(), e, false, null);
                        processor.execute(notifyDoc.toXML(), this);
                        // shutdown can interrupt this sleep, which ends publish with an
                        // InterruptedException.
                        Thread.sleep(RECONNECT_WAIT_MILLIS);
                    }

                    // turn off the application connected boolean so we re-connect to
                    // the application
                    connected = false;
                } else {
                    // Any other exception ends publication, and start reports it as FATAL.
                    throw (e);
                }
            }
        }
    }

    /**
     * Publish the details of a notification, whether it be an add, modify, or
     * delete.  If we're using the driver filter, check to see if the class name
     * is relevant, and get a filter object if necessary.
     *
     * @param   notification    The notification object encapsulating what happened
     *                          in the application.
     * @param   processor       The queue processor object with which this
     *                          publisher can publish an notification document.
     * @param   notifyDoc       The notification document object
     */
    private void publishNotification(VRTestNotification      notification,
                                     XmlCommandProcessor     processor,
                                     XDSCommandDocument      notifyDoc)
        throws VRTestException, IOException
    {
        VRTestModifiedObject openObject = notification.getObject();
        String className = openObject.getClassName();
        VRTestClassFilter classFilter = filter.getClassFilter(className);

        // the useFilter flag indicate whether or not to filter this event
        // on class name or not, and classFilter is the result of doing this filter
        if ((classFilter == null) && (useFilter == true)) {
            trace.trace("Filtered Class:  " + className);
        }
        else
        {
            // if we get here, either we don't use the filter or the class
            // name was present in the filter, resulting in a non-null filter
            // object.  But if there is a filter, we must report the class
            // name it contains, since the class name may be renamed.
            if (classFilter != null) {
                // The class name reported is the filter's name, which may differ from the
                // application's.
                className = classFilter.getClassName().toString();
            }

            // export the type of the event
            VRTestEventType type = notification.getType();

            if (type == VRTestEventType.CREATE) {
                appendAddElement(notifyDoc, openObject, classFilter, className);
            }
            else if (type == VRTestEventType.MODIFY) {
                appendMoveModifyORRenameElement(notifyDoc, openObject, classFilter, className);
            }
            else if (type == VRTestEventType.DELETE) {

                // for a delete, we'll need to append a delete element
                appendDeleteElement(notifyDoc, openObject, className);
            }
            else
            {
                XDSStatusElement status = notifyDoc.appendStatusElement();

                // unsupported event types are reported as a warning
                status.setLevel(StatusLevel.WARNING);
                // The warning makes the document non-empty, so it is still published.
                status.appendText(Errors.unsupportedEventType(type.toString()));
            }

            // Nothing is sent if no element or status was appended.
            publishNotificationDocument(notifyDoc, processor);
        }
    }

    /**
     * Append an add element to the notify document.  Add the appropriate
     * association value, and add all attributes represented in the modified
     * objects list.
     *
     * @param   notifyDoc   The notification document to which the add element
     *                      will be appended.
     * @param   openObject  The notification from the modified application.
     * @param   classFilter The class filter object corresponding to the
     *                      notification class.
     * @param   className   The object class name of interest.
     */
    private void appendAddElement(XDSCommandDocument  notifyDoc,
                                  VRTestModifiedObject         openObject,
                                  VRTestClassFilter             classFilter,
                                  String                      className)
        throws VRTestException, IOException
    {
        // create the add element
        XDSAddElement add = notifyDoc.appendAddElement();

        // set the class name
        add.setClassName(className);

        // set the source DN
        add.setSrcDN(openObject.getDN());

        // add the association element and tag
        String association = openObject.extractAssociationText();
        add.appendAssociationElement(association);

        // append all modified attributes for this object
        appendAddAttrElements(add, openObject, classFilter, className);
    }

    /**
     * Append the appropriate modify, rename, and/or move elements to the
     * specified notification document.  That is,
     *
     * 1. If the name attribute is modified
     *    a) and the name attribute is single valued, append a single
     *       rename element
     *    b) and the name attribute is multi-valued, append a rename
     *       element for the first named value, then add a modify element
     *       for the additional value names.
     * 2. If the path of an object in the modify state changes,
     *    append a move element to the notification document
     * 3. If any attributes have changed values, add a modify element
     *
     * @param   notifyDoc   The notification document to which the rename,
     *                      move, and/or modify elements will be appended.
     * @param   modified    The notification from the modified application.
     * @param   classFilter The class filter object corresponding to the
     *                      notification class.
     * @param   className   The object class name of interest.
     */
    private void appendMoveModifyORRenameElement(XDSCommandDocument    notifyDoc,
                                              VRTestModifiedObject           modified,
                                              VRTestClassFilter               classFilter,
                                              String                        className)
        throws VRTestException, IOException
    {
        // The naming attribute name is mapped through the class filter when one exists. With
        // filtering on and the attribute absent from the filter, no rename is produced.
        String namingAttributeName = modified.getNamingAttributeSchema().toString();
        boolean namingAttributeInFilter = true;

        if (classFilter != null)
        {
            namingAttributeName = classFilter.getFilterName(namingAttributeName);

            if (useFilter && namingAttributeName == null) {
                namingAttributeInFilter = false;
            }
        }

        // before appending any move or rename element, get the renamed
        // attribute if we are examining the filter
        LinkedList newNames = new LinkedList();

        // Short-circuit evaluation means renamed is not called, and newNames stays empty, when the
        // naming attribute is filtered out.
        if ((namingAttributeInFilter) && (modified.renamed(newNames) == true))
        {
            // appending rename element here.  if the name attribute is
            // multi-valued, remove the current name value from the list
            // of names
            if (modified.getNamingAttributeSchema().isMultiValued())
            {
                // For a multi-valued naming attribute, the rename carries getName(), not an entry
                // from newNames.
                appendRenameElement(notifyDoc,
                                    modified,
                                    className,
                                    modified.getName());

                // With modifyAll set, no separate replace-the-names modify is built here.
                if ((newNames.size() != 0) && (modifyAll == false))
                {
                    appendOtherNames(notifyDoc, modified, className, namingAttributeName);
                    modified.removeCurrent();
                }
            }
            else
            {
                // rename to the first new name value and remove the current one
                appendRenameElement(notifyDoc,
                                    modified,
                                    className,
                                    (String)newNames.getFirst());
                modified.removeCurrent();
            }
        }

        // if the object has moved, then append a move element
        String newPath = modified.getNewPath();

        // Elements are appended in a fixed order: rename, then move, then modify.
        if (newPath != null) {
            appendMoveElement(notifyDoc, modified, className, newPath);
        }

        // the last thing to do is to append the modified attributes element
        if (modified.hasMoreModifiedAttributes()) {
            appendModifyElement(notifyDoc, modified, classFilter, className);
        }
    }

    /**
     * Append a modify element that replaces the values of the naming attribute
     * with the object's other names.
     *
     * @param   notifyDoc       The notification document to which the rename,
     *                          move, and/or modify elements will be appended.
     * @param   object          The value-added, modified object.
     * @param   className       The class name to which the naming attribute
     *                          corresponds.
     * @param   namingAttrName  The naming attribute name.
     */
    private void appendOtherNames(XDSCommandDocument    notifyDoc,
                                  VRTestObject                 object,
                                  String                        className,
                                  String                        namingAttrName)
        throws IOException, VRTestException
    {
        // A null list produces no modify element at all.
        LinkedList otherNames = object.getOtherNames();

        // if the list is null, then something is wrong, but we'll just ignore it here
        if (otherNames != null) {

            // always append a modify element
            XDSModifyElement modify = notifyDoc.appendModifyElement();
            modify.setClassName(className);
            modify.setSrcDN(object.getDN());
            modify.appendAssociationElement(object.extractAssociationText());

            // set the attribute name and remove all values
            XDSModifyAttrElement modifyAttr = modify.appendModifyAttrElement();
            modifyAttr.setAttrName(namingAttrName);
            // Remove-all followed by add-value replaces the whole value set with otherNames. An
            // empty list leaves the attribute with no values.
            modifyAttr.appendRemoveAllValuesElement();

            // append an add value element to the modify attribute element and put
            // all of the values into it
            XDSAddValueElement addValue = modifyAttr.appendAddValueElement();

            for (ListIterator iterator = otherNames.listIterator(); iterator.hasNext(); ) {
                addValue.appendValueElement((String) iterator.next());
            }
        }
    }

    /**
     * Append a delete element to the notify document.
     *
     * @param   notifyDoc   The notification document to which the rename,
     *                      move, and/or modify elements will be appended.
     * @param   modified    The notification from the modified application.
     * @param   className   The object class name of interest.
     */
    private void appendDeleteElement(XDSCommandDocument   notifyDoc,
                                    VRTestModifiedObject  modified,
                                    String                className)
        throws VRTestException, IOException
    {
        // A delete carries only the class name and association, with no source DN.
        XDSDeleteElement delete = notifyDoc.appendDeleteElement();
        delete.setClassName(className);
        delete.appendAssociationElement(modified.extractAssociationText());
    }

    /**
     * Append a modify element to the notify document.  Set the class name,
     * source DN and association, then append the modify attribute elements.
     *
     * @param   notifyDoc   The notification document to which the modify
     *                      element will be appended.
     * @param   modified    The notification from the modified application.
     * @param   classFilter The class filter object corresponding to the
     *                      notification class.
     * @param   className   The object class name of interest.
     */
    private void appendModifyElement(XDSCommandDocument    notifyDoc,
                                     VRTestModifiedObject         modified,
                                     VRTestClassFilter             classFilter,
                                     String                      className)
        throws VRTestException, IOException
    {
        XDSModifyElement modify = notifyDoc.appendModifyElement();
        modify.setClassName(className);
        modify.setSrcDN(modified.getDN());
        modify.appendAssociationElement(modified.extractAssociationText());
        appendModifyAttrElements(modify, modified, classFilter);
    }

    /**
     * Append modify attribute elements for the attributes of the modified
     * object.  If all attributes are reported, each attribute is appended only
     * one time, replacing all of its values.  Otherwise each modified value is
     * itemized.
     *
     * @param   modify      The object modify element to append.
     * @param   modified  The object from which to get the modified attributes
     *                      (properties).
     * @param   classFilter The class filter object corresponding to this
     *                      object class.
     */
    private void appendModifyAttrElements(XDSModifyElement    modify,
                                          VRTestModifiedObject         modified,
                                          VRTestClassFilter             classFilter)
        throws VRTestException, IOException
    {
        VRTestAttribute    attribute;
        VRTestAttributeSchema attributeSchema;
        List attributes;
        String attrName, attrFilterName, value;
        HashMap attributeNameValueMap = null;
        LinkedList attributeValues;

        // when all attributes are reported, values of attributes with the same
        // name are collected by attribute name in a hashmap
        if (modifyAll)
        {
            // modifyAll reports every attribute of the object, not just the changed ones, and each
            // is then written as a full replacement.
            attributes = modified.getAttributes();
        }
        else
        {
            attributes = modified.getModifiedAttributes();
        }

        VRTestClassSchema classSchema = modified.getClassSchema();
        XDSModifyAttrElement modifyAttr;

        // process each attribute of interest
        for (ListIterator iterator = attributes.listIterator(); iterator.hasNext(); ) {
            attribute = (VRTestAttribute) iterator.next();

            attrName = attribute.getName();
            attrFilterName = null;

            // classFilter is non-null here, because publishNotification drops events of unfiltered
            // classes while useFilter is true.
            if (useFilter) {

                // check to see if the attribute is filtered or not
                attrFilterName = classFilter.getFilterName(attrName);
                if (attrFilterName == null) {
                    trace.trace("Filtered Attribute:  " + attrName);
                    continue;
                }
            }

            // Without filtering, attrFilterName stays null and the application's attribute name is
            // used.
            if (attrFilterName != null) {
                attrName = attrFilterName;
            }

            // lookup the attribute schema from the class schema
            attributeSchema = classSchema.getAttributeSchema(attrName);
            // An unknown attribute aborts the whole event. publish empties the document and
            // reports ERROR, so earlier elements of this event are not sent.
            if (attributeSchema == null) {
                throw new VRTestException(Errors.noAttributeSchema(attrName));
            }

            if (modifyAll) {
                // if this attribute name isn't in the hash yet, then create a new
                // name/linked list entry.  In either case, add this value to the
                // linked list of existing values.
                if (attributeNameValueMap == null) {
                    attributeNameValueMap = new HashMap();
                }

                // Values are grouped by name so each attribute appears once. For example, three
                // "Phone" values become one modify-attr with remove-all and one add-value holding
                // all three.
                attributeValues = (LinkedList) attributeNameValueMap.get(attrName);

                if (attributeValues == null) {
                    attributeValues = new LinkedList();
                    attributeNameValueMap.put(attrName, attributeValues);
                }

                attributeValues.add(attribute.getValue());
            } else {
                modifyAttr = modify.appendModifyAttrElement();
                modifyAttr.setAttrName(attrName);
                appendValueElement(modifyAttr, attribute, attributeSchema);
            }
        }

        // if it is an all attribute modify, finish the modify attributes
        if (modifyAll && attributeNameValueMap != null) {
            String attributeName;

            // HashMap iteration order is unspecified, so attribute order in the output need not
            // match the input. Values within an attribute keep their LinkedList order.
            for (Iterator keys = attributeNameValueMap.keySet().iterator(); keys.hasNext(); ) {
                attributeName = (String) keys.next();
                attributeValues = (LinkedList) attributeNameValueMap.get(attributeName);
                ListIterator values = attributeValues.listIterator();
                modifyAttr = modify.appendModifyAttrElement();
                modifyAttr.setAttrName(attributeName);
                modifyAttr.appendRemoveAllValuesElement();

                // append an add value element and all values which are associated with
                // this attribute name
                XDSAddValueElement addValue = modifyAttr.appendAddValueElement();

                while (values.hasNext()) {
                    value = (String) values.next();
                    addValue.appendValueElement(value);
                }
            }
        }
    }

    /**
     * Handle the appending of the value element to an application modify attribute
     * element.  If we're modifying the value with an add, we might need to
     * remove all values if the attribute isn't multi-valued.  Then append one value
     * element to the attribute element with the specified value.
     *
     * @param   modifyAttr      The modify attribute element to which the value
     *                          will be appended.
     * @param   attribute       The attribute metadata and from which the value
     *                          will be extracted.
     * @param   attributeSchema The attribute schema object corresponding to this
     *                          attribute.
     */
    private void appendValueElement(XDSModifyAttrElement    modifyAttr,
                                    VRTestAttribute         attribute,
                                    VRTestAttributeSchema   attributeSchema)
    {
        // Any action other than ADD is written as a value removal.
        boolean isAdd = attribute.hasAction(VRTestAction.ADD);

        // if it is an add action, and the schema is not multi-valued,
        // replace the value to be modified
        if (isAdd == true) {
            // For a single-valued attribute, the remove-all comes before the add-value so the new
            // value replaces the old one.
            if (attributeSchema.isMultiValued() == false) {
                modifyAttr.appendRemoveAllValuesElement();
            }
        }

        // if we are adding the value, append a value element containing the value
        if (isAdd) {
            XDSAddValueElement addValue = modifyAttr.appendAddValueElement();
            addValue.appendValueElement(attribute.getValue());
        }

        // otherwise we are removing the value, and it should be appended
        else
        {
            XDSRemoveValueElement removeValue = modifyAttr.appendRemoveValueElement();
            removeValue.appendValueElement(attribute.getValue());
        }
    }

    /**
     * Append a rename element to the notify document.  The rename element
     * inherits the appropriate association object and class name, and then
     * gets correctly initialized based on the interface parameters.
     *
     * @param   notifyDoc   The notification document to which the rename,
     *                      move, and/or modify elements will be appended.
     * @param   modified    The notification from the modified application.
     * @param   className   The object class name of interest.
     * @param   newName     The new name value.
     */
    private void appendRenameElement(XDSCommandDocument    notifyDoc,
                                     VRTestModifiedObject         modified,
                                     String                      className,
                                     String                      newName)
        throws VRTestException, IOException
    {
        XDSRenameElement rename = notifyDoc.appendRenameElement();

        // first set the class type.  we always tell the engine to remove the old name
        rename.setClassName(className);
        // The old name is always removed, whatever the attribute's multiplicity.
        rename.setRemoveOldName(true);

        // set the source DN, the association value and the new name
        rename.setSrcDN(modified.getDN());
        rename.appendAssociationElement(modified.extractAssociationText());
        rename.appendNewNameElement(newName);
    }

    /**
     * Append a move element to the notify document.  The move element
     * inherits the appropriate association object and class name, and then
     * gets correctly initialized based on the interface parameters.
     *
     * @param   notifyDoc   The notification document to which the rename,
     *                      move, and/or modify elements will be appended.
     * @param   modified    The notification from the modified application.
     * @param   className   The object class name of interest.
     * @param   path        The new path of the modified object.
     */
    private void appendMoveElement(XDSCommandDocument    notifyDoc,
                                   VRTestModifiedObject         modified,
                                   String                      className,
                                   String                      path)
        throws VRTestException, IOException
    {
        XDSMoveElement move   = notifyDoc.appendMoveElement();

        move.setClassName(className);
        move.setSrcDN(modified.getDN());
        move.appendAssociationElement(modified.extractAssociationText());

        // The new path is split into container DN, name and path, and the parent element is built
        // from these parts.
        VRTestPathParser parser = new VRTestPathParser(path);
        XDSParentElement parent = move.appendParentElement();
        String association;
        parent.setSrcDN(parser.getContainerDN());

        VRTestRootObject rootObject = api.getRootObject();
        String containerName = parser.getContainerName();

        // The parent association comes from the root object when it claims the container name.
        // Otherwise it comes from the application object found at that name and path.
        if (rootObject.hasName(containerName) == true) {
            association = rootObject.extractAssociationText();
        }
        else
        {
            VRTestObject container = api.getObjectByNameANDPath(containerName, parser.getContainerPath());
            association = container.extractAssociationText();
        }

        parent.appendAssociationElement(association);
    }

    /**
     * Make Driver submit a generic XDS document to query the target application
     * and return a result.  This is essentially a pass-through scenario with some
     * appropriate error handling for communication with the application
     *
     * @param   queryXML  A native target application XDS query document.
     *
     * @return  A native target appliction XDS query result document.
     */
    public XmlDocument query(XmlDocument queryXML)
    {
        trace.trace("query", 1);

        // The result document exists before the try, so every failure can be reported in it.
        XDSQueryResultDocument  result = new XDSQueryResultDocument();
        XDSQueryDocument        queryDoc;
        Iterator                queryIterator;
        XDSQueryElement         query;
        StatusAttributes        attrs;
        String                  eventID = null;

        // append any source information to the result document
        appendSourceInfo(result);

        // polymorphically process the query (result) document and return it
        try
        {
            queryDoc = new XDSQueryDocument(queryXML);
            queryIterator = queryDoc.extractQueryElements().listIterator();

            while (queryIterator.hasNext())
            {
                query = (XDSQueryElement) queryIterator.next();
                // The event ID is kept outside the loop so a failure status can carry the ID of
                // the query being processed.
                eventID = query.getEventID();

                // the query to query the application
                queryHandler(query, result);
                // One SUCCESS status is appended per query element.
                attrs = StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.DRIVER_GENERAL, eventID);
                XDSUtil.appendStatus(result, attrs, null);
            }
        }
        catch (XDSException xds)
        {
            // On an XDSException, results of earlier queries stay in the document and the error
            // status is added after them.
            attrs = StatusAttributes.factory(StatusLevel.ERROR, StatusType.DRIVER_GENERAL, null);
            XDSUtil.appendStatus(result, attrs, null, xds, false, queryXML);
        }
        catch (Exception e)
        {
            // an IO exception means the connection to the application was lost
            if (e instanceof IOException) {
                // Clearing connected makes the publish loop reconnect on its next pass.
                connected = false;
            }

            // Any other failure discards all earlier query results, leaving only the error status.
            result.empty();
            attrs = StatusAttributes.factory(StatusLevel.ERROR, StatusType.DRIVER_GENERAL, eventID);
            XDSUtil.appendStatus(result,attrs, null, e, true, queryXML);
        }

        return(result.toXML());
    }

    /**
     * Shutdown the publisher by stopping the publishing loop and closing the
     * connection to the target application.
     */
    void shutdown()
    {
        // running is cleared before the interrupt and close, so an IOException these cause in
        // publish ends the loop without a warning or reconnect wait.
        running = false;
        // This wakes start's thread from a reconnect sleep. start then returns SUCCESS.
        if (thread != null)
            thread.interrupt();
        super.api.closeConnection();
    }

    // HELPER MEMBER DEFINITIONS

    /**
     * This method publishes the notification document if it isn't empty.
     *
     * @param   notifyDoc The notification document object to publish.
     * @param   processor The queue processor object with the event was
     *          initiated.
     */
    private void publishNotificationDocument(XDSCommandDocument notifyDoc, XmlCommandProcessor processor)
    {
        // if the notification document isn't empty, then we've got some
        // elements to report
        if (notifyDoc.isEmpty() == false)
        {
            // State is appended only to documents that are actually sent.
            if (saveState == true) {
                appendStateInfo(notifyDoc.appendInitParamsElement().appendPublisherStateElement());
            }

            processor.execute(notifyDoc.toXML(), this);
        }
    }

    /**
     * Append the added, known attribute values to the add element command.
     *
     * @param   add         The add command element to which the new attribute
     *                      values will be appended.
     * @param   openObject    The object in the application from which the
     *                      attributes and their values will be taken.
     * @param   classFilter The class filter object corresponding to this
     *                      object class.
     */
    private void appendAddAttrElements(XDSAddElement        add,
                                       VRTestModifiedObject openObject,
                                       VRTestClassFilter     classFilter,
                                       String              className)
    {
        ListIterator attrIterator;
        VRTestAttribute attribute;
        String attrName, attrFilterName;
        XDSAddAttrElement addAttr;

        // run through all of the modified attributes and add those which aren't
        // filtered
        for (attrIterator = openObject.getModifiedAttributes().listIterator();
                attrIterator.hasNext(); ) {
            attribute = (VRTestAttribute) attrIterator.next();
            attrName = attribute.getName();
            attrFilterName = null;

            // classFilter is non-null here for the same reason as in appendModifyAttrElements.
            if (useFilter) {

                // check to see if the attribute is filtered or not
                attrFilterName = classFilter.getFilterName(attrName);
                if (attrFilterName == null) {
                    trace.trace("Filtered Attribute:  " + attrName);
                    continue;
                }
            }

            if (attrFilterName != null) {
                attrName = attrFilterName;
            }

            addAttr = add.appendAddAttrElement();
            addAttr.setAttrName(attrName);
            // Each value gets its own add-attr element, so repeated attribute names yield repeated
            // elements.
            addAttr.appendValueElement(attribute.getValue());
        }
    }
}
