package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.driver.xds.CommandElement;
import com.novell.nds.dirxml.driver.xds.DataType;
import com.novell.nds.dirxml.driver.xds.Parameter;
import com.novell.nds.dirxml.driver.xds.RangeConstraint;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;
import com.novell.nds.dirxml.driver.xds.XDSAddAssociationElement;
import com.novell.nds.dirxml.driver.xds.XDSAddAttrElement;
import com.novell.nds.dirxml.driver.xds.XDSAddElement;
import com.novell.nds.dirxml.driver.xds.XDSAddValueElement;
import com.novell.nds.dirxml.driver.xds.XDSCommandDocument;
import com.novell.nds.dirxml.driver.xds.XDSCommandResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSDeleteElement;
import com.novell.nds.dirxml.driver.xds.XDSException;
import com.novell.nds.dirxml.driver.xds.XDSInitDocument;
import com.novell.nds.dirxml.driver.xds.XDSModifyAttrElement;
import com.novell.nds.dirxml.driver.xds.XDSModifyElement;
import com.novell.nds.dirxml.driver.xds.XDSMoveElement;
import com.novell.nds.dirxml.driver.xds.XDSParentElement;
import com.novell.nds.dirxml.driver.xds.XDSQueryElement;
import com.novell.nds.dirxml.driver.xds.XDSRemoveAllValuesElement;
import com.novell.nds.dirxml.driver.xds.XDSRemoveValueElement;
import com.novell.nds.dirxml.driver.xds.XDSRenameElement;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSStatusElement;
import com.novell.nds.dirxml.driver.xds.XDSValueElement;
import com.novell.nds.dirxml.driver.xds.util.StatusAttributes;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;
import com.novell.nds.dirxml.vrtest.VRTestAttribute;
import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;
import com.novell.nds.dirxml.vrtest.VRTestException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * This class is used to subscribe to changes from some meta-directory
 * engine and to apply them to the VRTest application.
 */
public class VRTestSubscriptionShim
    extends CommonImpl
    implements SubscriptionShim
{
    /** The suffix for trace messages indicating that this class is subscribing. */
    private static final String TRACE_SUFFIX = "Subscriber";

    /** The number of parameters associated with the subscriber. */
    private static final int NO_OF_PARAMS = 1;

    /** The VRTest attribute holding the container path of an object. */
    private static final String ATTR_OBJECT_PATH = "Object Path";

    /** The name/value pairs derived from the INITIALIZE command. */
    private Map subParams;

    /** The driver shim with which this subscriber is associated. */
    private VRTestDriverShim driver;

    /**
     * The only constructor for the VRTest subscription object.
     *
     * @param   someDriver  The driver object with which this subscriber
     *                      is associated.
     */
    public VRTestSubscriptionShim(VRTestDriverShim someDriver)
    {
        // The API, RDN and driver parameters come from the owning driver shim, which also hands
        // the same API to the publisher, so both channels share one connection.
        driver = someDriver;
        setAPI(driver.getAPI());
        setDriverRDN(driver.getDriverRDN());
        setDriverParams(driver.getDriverParams());
        setTrace(TRACE_SUFFIX);
        // This must run in the constructor so subParams exists before init() reads it; otherwise
        // init() ends with a fatal status.
        setSubParams();
    }

    /**
     * Construct the initialization parameter objects of the subscriber.
     */
    private void setSubParams()
    {
        // The capacity is only a starting size; the map still grows if more parameters are added.
        subParams = new HashMap(NO_OF_PARAMS);

        // The run count parameter, kept in the subscriber state.
        Parameter param = new Parameter(TAG_RUN_COUNT, DEFAULT_COUNT, DataType.LONG);
        param.add(RangeConstraint.POSITIVE);
        // The tag name is the key, so init() finds the parameter again by TAG_RUN_COUNT.
        subParams.put(param.tagName(), param);
    }

    /**
     * The init method is called to tell the subscriber that there is new
     * initialization information.
     *
     * @param   initXML The subscriber XDS initialization document (command).
     *
     * @return  The subscriber XDS initialization result document.
     */
    public XmlDocument init(XmlDocument initXML)
    {
        trace.trace("init", 1);

        XDSResultDocument result = newResultDoc();
        StatusAttributes  attrs;

        try
        {
            // parse the parameters, then set and echo the run count
            XDSInitDocument init = new XDSInitDocument(initXML);
            // This fills the Parameter objects held in subParams from the values in the document.
            init.parameters(subParams);
            Parameter param = (Parameter) subParams.get(TAG_RUN_COUNT);

            setRunCount(param.toLong());
            // The echoed value is the run count as stored after setRunCount, so the engine sees
            // the value the subscriber actually uses.
            param.overrideValue(String.valueOf(getRunCount()));

            // include the state info and the param values in the result doc
            appendStateInfo(result.appendInitParamsElement().appendSubscriberStateElement());

            attrs = StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.DRIVER_STATUS, null);
            XDSStatusElement status = XDSUtil.appendStatus(result, attrs, null);
            // The parameters are appended after the override above, so the status reports the
            // final run count.
            status.parametersAppend(subParams);
        }
        catch (Exception e)
        {
            // Any failure during init, a bad parameter included, is fatal. In execute(), by
            // contrast, a failure only marks one command as failed.
            attrs = StatusAttributes.factory(StatusLevel.FATAL, StatusType.DRIVER_STATUS, null);
            // initXML is attached so the document that failed to initialize appears in the result.
            XDSUtil.appendStatus(result, attrs, null, e,
                XDSUtil.appendStackTrace(e), initXML);
        }

        return(result.toXML());
    }

    /**
     * Apply the commands of an XDS command document to the VRTest
     * application.  Each command gets one status in the result document,
     * carrying the command's event id; an add also gets an add-association.
     *
     * @param   commandXML  The XDS command document.
     * @param   processor   The query processor of the engine (unused).
     *
     * @return  The XDS command result document.
     */
    public XmlDocument execute(XmlDocument commandXML, XmlQueryProcessor processor)
    {
        trace.trace("execute", 1);

        XDSCommandResultDocument result = new XDSCommandResultDocument();
        StatusAttributes         attrs;
        XDSCommandDocument       commands;

        // Source info is added before any status so it comes first in the result document.
        appendSourceInfo(result);

        try
        {
            // A document that cannot be parsed gets one error status with no event id, and no
            // command in it is run.
            commands = new XDSCommandDocument(commandXML);
        }
        catch (XDSException xds)
        {
            attrs = StatusAttributes.factory(StatusLevel.ERROR, StatusType.DRIVER_GENERAL, null);
            XDSUtil.appendStatus(result, attrs, null, xds, false, commandXML);
            return(result.toXML());
        }

        // Each command is handled on its own. A failure appends that command's status and the loop
        // goes on with the next one.
        for (Iterator c = commands.childElements().iterator(); c.hasNext(); )
        {
            Object command = c.next();
            String eventID = null;

            // Only command elements carry an event id; for any other child, eventID stays null.
            if (command instanceof CommandElement)
            {
                eventID = ((CommandElement) command).getEventID();
            }

            try
            {
                if (command instanceof XDSAddElement) {
                    // The connection is checked per command rather than once before the loop, so a
                    // command after an IOException connects again.
                    connectIfNeeded();
                    addHandler((XDSAddElement) command, result);
                } else if (command instanceof XDSModifyElement) {
                    connectIfNeeded();
                    modifyHandler((XDSModifyElement) command);
                } else if (command instanceof XDSDeleteElement) {
                    connectIfNeeded();
                    deleteHandler((XDSDeleteElement) command);
                } else if (command instanceof XDSRenameElement) {
                    connectIfNeeded();
                    renameHandler((XDSRenameElement) command);
                } else if (command instanceof XDSMoveElement) {
                    connectIfNeeded();
                    moveHandler((XDSMoveElement) command);
                } else if (command instanceof XDSQueryElement) {
                    connectIfNeeded();
                    queryHandler((XDSQueryElement) command, result);
                } else {
                    // other elements (status, init-params, ...) are not commands for the application
                    continue;
                }

                // This is reached only for the six handled command types; skipped elements get no
                // status at all.
                attrs = StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.DRIVER_GENERAL, eventID);
                XDSUtil.appendStatus(result, attrs, null);
            }
            catch (IOException io)
            {
                // the connection to the application was lost or never made, so
                // the engine should send the command again later
                attrs = StatusAttributes.factory(StatusLevel.RETRY, StatusType.APP_CONNECTION, eventID);
                XDSUtil.appendStatus(result, attrs, getConnectHeader(), io, false, null);
                // Clearing the flag makes the next command call connect() again instead of using
                // the lost connection.
                connected = false;
            }
            catch (VRTestException vr)
            {
                // Application errors are reported without a stack trace.
                attrs = StatusAttributes.factory(StatusLevel.ERROR, StatusType.DRIVER_GENERAL, eventID);
                XDSUtil.appendStatus(result, attrs, null, vr, false, null);
            }
            catch (Exception e)
            {
                // This catch must stay after the IOException and VRTestException catches, since
                // Java rejects a narrower catch placed after a broader one.
                attrs = StatusAttributes.factory(StatusLevel.ERROR, StatusType.DRIVER_GENERAL, eventID);
                // Whether the stack trace is included is left to XDSUtil.appendStackTrace for each
                // exception.
                XDSUtil.appendStatus(result, attrs, null, e, XDSUtil.appendStackTrace(e), null);
            }
        }

        return(result.toXML());
    }

    /**
     * Shutdown the subscriber by closing the connection to the application.
     */
    void shutdown()
    {
        disconnect();
    }

    // HELPER MEMBER DEFINITIONS

    /**
     * Connect to the application unless already connected.
     */
    private void connectIfNeeded()
        throws IOException, VRTestException
    {
        // connected is set only after connect() returns, so a failed connect leaves it false and
        // is tried again on the next command.
        if (!connected)
        {
            connect();
            connected = true;
        }
    }

    /**
     * Create an object in the application.  The name and the path of the
     * new object come from the destination DN; the naming attribute gets
     * the name, and the parent container must exist.
     *
     * @param   add     The add command.
     * @param   result  The result document receiving the add-association.
     */
    private void addHandler(XDSAddElement add, XDSCommandResultDocument result)
        throws VRTestException, IOException
    {
        String className = add.getClassName();
        // The class is checked first, so an unknown class fails before the DN or any attribute is
        // looked at.
        VRTestClassSchema classSchema = api.getSchema().getClassSchema(className);

        if (classSchema == null) {
            throw new VRTestException(Errors.noClassSchema(className));
        }

        String dn = add.getDestDN();

        if (dn == null) {
            throw new VRTestException(Errors.NO_DN);
        }

        // The parser throws for a DN not in backslash form or ending without a name.
        VRTestDNParser parser = new VRTestDNParser(dn, VRTestDNType.VRTEST);
        VRTestAttributeSchema namingAttribute = classSchema.getNamingAttributeSchema();
        VRTestAddAttributes attributes = new VRTestAddAttributes();

        // the name from the DN is the naming attribute value
        attributes.addAttribute(namingAttribute.getName(), parser.getObjectName());

        for (Iterator a = add.extractAddAttrElements().iterator(); a.hasNext(); ) {
            XDSAddAttrElement addAttr = (XDSAddAttrElement) a.next();
            String attrName = addAttr.getAttrName();

            // An add-attr with no values is an error for the whole add; it is not simply skipped.
            if (addAttr.extractValueElements().isEmpty()) {
                throw new VRTestException(Errors.noAttributeValue(attrName));
            }

            // a single-valued naming attribute keeps the name from the DN
            if (namingAttribute.hasName(attrName) && !namingAttribute.isMultiValued()) {
                continue;
            }

            // A multi-valued naming attribute gets its listed values in addition to the name from
            // the DN.
            ToVRTestAttributes(attributes, addAttr, attrName);
        }

        // in a hierarchical application the parent container must exist
        if (api.getSchema().isHierarchical()) {
            String path = parser.getObjectPath();
            VRTestPathParser pathParser = new VRTestPathParser(path);

            // For the DN "\a\b" the path is "\a\" and the container DN is "\a". For "\b" the path
            // is "\" and the container is the root object's DN.
            if (api.getObjectByDN(pathParser.getContainerDN()) == null) {
                throw new VRTestException(Errors.NO_PARENT);
            }

            // Object Path is set only in a hierarchical application.
            attributes.addAttribute(ATTR_OBJECT_PATH, path);
        }

        // every required attribute the application does not set itself must be given
        for (Enumeration s = classSchema.enumAttributeSchemas(); s.hasMoreElements(); ) {
            VRTestAttributeSchema attributeSchema = (VRTestAttributeSchema) s.nextElement();

            // Read-only attributes are skipped because the application sets them itself. The
            // naming attribute always passes, since it was added above.
            if (attributeSchema.isRequired() && !attributeSchema.isReadOnly()
                && !hasAttribute(attributes.attributes(), attributeSchema)) {
                throw new VRTestException(Errors.noAddAttr(attributeSchema.getName()));
            }
        }

        // Nothing is created until every check above passes, so a rejected add leaves the
        // application unchanged.
        VRTestObject object = api.createObject(className, attributes);

        XDSAddAssociationElement addAssociation = result.appendAddAssociationElement();
        // The association goes back to the add's source DN with the same event id, so the engine
        // can link the new object to its source.
        addAssociation.setDestDN(add.getSrcDN());
        addAssociation.setEventID(add.getEventID());
        addAssociation.appendText(object.extractAssociationText());
    }

    /**
     * Modify an object in the application: add-value adds values,
     * remove-value removes values and remove-all-values removes each value
     * the object has.
     *
     * @param   modify  The modify command.
     */
    private void modifyHandler(XDSModifyElement modify)
        throws VRTestException, IOException
    {
        // This throws when the association is missing or names no object, before any change is
        // gathered.
        VRTestObject object = getAssociatedObject(modify.extractAssociationText(), modify.getClassName());
        VRTestModifyAttributes attributes = new VRTestModifyAttributes();

        for (Iterator m = modify.extractModifyAttrElements().iterator(); m.hasNext(); ) {
            XDSModifyAttrElement modifyAttr = (XDSModifyAttrElement) m.next();
            String attrName = modifyAttr.getAttrName();

            for (Iterator v = modifyAttr.childElements().iterator(); v.hasNext(); ) {
                Object change = v.next();

                if (change instanceof XDSAddValueElement) {
                    ToVRTestAttributes(attributes, (XDSAddValueElement) change, attrName);
                } else if (change instanceof XDSRemoveValueElement) {
                    ListIterator values = ((XDSRemoveValueElement) change).extractValueElements().listIterator();

                    while (values.hasNext()) {
                        attributes.removeAttribute(attrName, ((XDSValueElement) values.next()).extractText());
                    }
                } else if (change instanceof XDSRemoveAllValuesElement) {
                    // An attribute unknown to the object's class schema is an error, even when the
                    // object has no values to remove.
                    VRTestAttributeSchema attributeSchema = object.getClassSchema().getAttributeSchema(attrName);

                    if (attributeSchema == null) {
                        throw new VRTestException(Errors.noAttributeSchema(attrName));
                    }

                    ListIterator values = object.getAttributes().listIterator();

                    while (values.hasNext()) {
                        VRTestAttribute attribute = (VRTestAttribute) values.next();

                        if (attributeSchema.hasName(attribute.getName())) {
                            // Every current value of the object is queued for removal under the
                            // attribute name from the command.
                            attributes.removeAttribute(attrName, attribute.getValue());
                        }
                    }
                }
            }
        }

        // All changes of one modify command reach the application in a single modifyObject call.
        api.modifyObject(object, attributes);
    }

    /**
     * Delete an object in the application.
     *
     * @param   delete  The delete command.
     */
    private void deleteHandler(XDSDeleteElement delete)
        throws VRTestException, IOException
    {
        String association = delete.extractAssociationText();

        if (association == null) {
            throw new VRTestException(Errors.NO_ASSOCIATION);
        }

        // The class name is passed through as given; only the association is required.
        api.deleteObject(association, delete.getClassName());
    }

    /**
     * Rename an object in the application: the new name is added to the
     * naming attribute, and the old one removed if asked for.
     *
     * @param   rename  The rename command.
     */
    private void renameHandler(XDSRenameElement rename)
        throws VRTestException, IOException
    {
        String newName = rename.extractNewNameText();

        if (newName == null) {
            throw new VRTestException(Errors.NO_NAME);
        }

        VRTestObject object = getAssociatedObject(rename.extractAssociationText(), rename.getClassName());
        String namingAttrName = object.getNamingAttributeSchema().getName();
        VRTestModifyAttributes attributes = new VRTestModifyAttributes();

        // The old name is removed before the new one is added. Without remove-old-name, the old
        // value stays in the naming attribute.
        if (rename.getRemoveOldName()) {
            attributes.removeAttribute(namingAttrName, object.getName());
        }
        attributes.addAttribute(namingAttrName, newName);

        api.modifyObject(object, attributes);
    }

    /**
     * Move an object in the application: its path becomes the DN of the
     * new parent followed by a backslash, or the root's child path.
     *
     * @param   move    The move command.
     */
    private void moveHandler(XDSMoveElement move)
        throws VRTestException, IOException
    {
        XDSParentElement parentElement = move.extractParentElement();

        if (parentElement == null) {
            throw new VRTestException(Errors.NO_PATH);
        }

        VRTestObject object = getAssociatedObject(move.extractAssociationText(), move.getClassName());
        String parentAssociation = parentElement.extractAssociationText();
        VRTestObject parent = null;

        // A parent with no association text is treated the same as one the application cannot
        // find.
        if (parentAssociation != null) {
            parent = api.getObjectByAssociation(parentAssociation, null);
        }

        if (parent == null) {
            throw new VRTestException(Errors.NO_PARENT);
        }

        String path;

        if (api.isRootObject(parent)) {
            // The root's DN "\" plus a backslash would give "\\", which is not a valid path, so
            // the root supplies its child path instead.
            path = api.getRootObject().getChildPath();
        } else {
            // A parent with the DN "\a\b" gives the path "\a\b\".
            path = parent.getDN() + "\\";
        }

        VRTestModifyAttributes attributes = new VRTestModifyAttributes();
        attributes.addAttribute(ATTR_OBJECT_PATH, path);

        api.modifyObject(object, attributes);
    }

    /**
     * Find the object a command's association names.
     *
     * @param   association The association text, or null if there is none.
     * @param   className   The class name of the object, or null.
     *
     * @return  The object.
     */
    private VRTestObject getAssociatedObject(String association, String className)
        throws VRTestException, IOException
    {
        VRTestObject object = null;

        // A null association and an association matching no object give the same error.
        if (association != null) {
            object = api.getObjectByAssociation(association, className);
        }

        if (object == null) {
            throw new VRTestException(Errors.NO_ASSOCIATION);
        }

        return(object);
    }

    /**
     * Whether a list of attributes holds a value of the given attribute.
     */
    private static boolean hasAttribute(List attributes, VRTestAttributeSchema attributeSchema)
    {
        // This returns on the first match; an empty list gives false.
        for (ListIterator a = attributes.listIterator(); a.hasNext(); ) {
            if (attributeSchema.hasName(((VRTestAttribute) a.next()).getName())) {
                return(true);
            }
        }

        return(false);
    }
}
