package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.driver.DriverShim;
import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.xds.DataType;
import com.novell.nds.dirxml.driver.xds.Parameter;
import com.novell.nds.dirxml.driver.xds.RangeConstraint;
import com.novell.nds.dirxml.driver.xds.RequiredConstraint;
import com.novell.nds.dirxml.driver.xds.StatusLevel;
import com.novell.nds.dirxml.driver.xds.StatusType;
import com.novell.nds.dirxml.driver.xds.ValueType;
import com.novell.nds.dirxml.driver.xds.XDSAttrDefElement;
import com.novell.nds.dirxml.driver.xds.XDSClassDefElement;
import com.novell.nds.dirxml.driver.xds.XDSDriverOptionsElement;
import com.novell.nds.dirxml.driver.xds.XDSDriverStateElement;
import com.novell.nds.dirxml.driver.xds.XDSInitDocument;
import com.novell.nds.dirxml.driver.xds.XDSInitParamsElement;
import com.novell.nds.dirxml.driver.xds.XDSResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSSchemaDefElement;
import com.novell.nds.dirxml.driver.xds.XDSSchemaResultDocument;
import com.novell.nds.dirxml.driver.xds.XDSStatusElement;
import com.novell.nds.dirxml.driver.xds.util.StatusAttributes;
import com.novell.nds.dirxml.driver.xds.util.XDSUtil;
import com.novell.nds.dirxml.vrtest.VRTestAttributeSchema;
import com.novell.nds.dirxml.vrtest.VRTestClassSchema;
import com.novell.nds.dirxml.vrtest.VRTestSchema;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;

/**
 *  This version of the code is the shim connector driver for the VRTEST system.
 *  It communicates with the driver by exchanging XML strings, it does not deal
 *  with the driver directly.
 */
public class VRTestDriverShim extends CommonImpl implements DriverShim
{
    private static final String   TRACE_SUFFIX         = "Driver";

    private final static int      NO_OF_PARAMS         = 2;

    // Driver parameter tags
    private static final String   TAG_PORT             = "port";
    private static final String   TAG_HOST             = "host";

    private static final String   DEFAULT_HOST         = "localhost";
    private static final String   APPLICATION_NAME     = "VRTest";


    // Member variables
    private VRTestSubscriptionShim subscriptionShim;
    private VRTestPublicationShim  publicationShim;


    /**
     * Constructor.
     */
    public VRTestDriverShim()
    {
        super();

        // This RDN is only a default until init or getSchema reads one from the init document.
        setDriverRDN("VRTest Driver");
        setTrace(null); // Someone else will initially set trace
        setDriverParams();

        subscriptionShim  = null;
        publicationShim   = null;
    }

    /**
     * Builds a list of parameters used by this shim, along with any constraints.
     * Optional vs. required, default values and such.
     */
    private void setDriverParams()
    {
        driverParams = new HashMap(NO_OF_PARAMS);

        Parameter param;

        // Port parameter, required
        param = new Parameter(TAG_PORT, null, DataType.INT);
        param.add(RequiredConstraint.REQUIRED);
        // Port must be present and within the TCP range 1 to 65535; it has no default.
        param.add(new RangeConstraint(PORT_MIN, PORT_MAX));
        driverParams.put(param.tagName(), param);
        
        // Host parameter, optional
        param = new Parameter(TAG_HOST, DEFAULT_HOST, DataType.STRING);
        // Host falls back to localhost when the parameter is absent.
        driverParams.put(param.tagName(), param);

        // Batch run count parameter, optional
        param = new Parameter("run-count", "0", DataType.LONG);
        param.add(RangeConstraint.POSITIVE);
        driverParams.put(param.tagName(), param);        
    }


    /**
     * Initializes the driver and returns 'result' element that contains driver
     * parameters.
     * @param initXML XML 'init-params' document
     * @return XML 'result' document
     */
    @Override
    public XmlDocument init(XmlDocument initXML)
    {
        trace.trace("init", 1);
        XDSResultDocument xmlResult = new XDSResultDocument();

        // Any failure, including a parameter that breaks its constraints, is reported as a FATAL
        // status in the result rather than thrown. If it happens before the shims are built, they
        // stay null.
        try
        {
            // Set driver RDN
            XDSInitDocument xmlInit = new XDSInitDocument(initXML);
            // The RDN from the init document replaces the constructor default before trace is set.
            setDriverRDN(xmlInit.rdn());
            setTrace(TRACE_SUFFIX);   // Let's finally set trace

            // <source>
            appendSourceInfo(xmlResult);
            // <init-params>
            xmlInit.parameters(driverParams);   // Validate and place in element

            // Construct the API object for testing
            setAPI(new VRTestAPIWrapper(driverParams.get(TAG_HOST).toString(), ((Parameter)driverParams.get(TAG_PORT)).toInteger()));

            // Get or override the Batch Publication run count
            Parameter param = (Parameter)driverParams.get("run-count");
            // The count is stored and then written back, so the parameters echoed in the status
            // element report the value actually in use.
            setRunCount(param.toLong());
            param.overrideValue(String.valueOf(getRunCount()));

            // Create subscription and publication shims
            subscriptionShim = new VRTestSubscriptionShim(this);
            publicationShim  = new VRTestPublicationShim (this);

            // <driver-state>
            XDSDriverStateElement xmlDriverState = xmlResult.appendInitParamsElement().appendDriverStateElement();
            appendStateInfo(xmlDriverState);

            // <status>
            StatusAttributes sa = StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.DRIVER_STATUS, null);
            XDSStatusElement xmlStatus = XDSUtil.appendStatus(xmlResult, sa, null);
            xmlStatus.parametersAppend(driverParams);   // Return parameters in status element
        }
        catch (Exception e)
        {
            // This is FATAL, unlike the ERROR used by getSchema, and the init document is attached
            // to the status.
            StatusAttributes sa = StatusAttributes.factory(StatusLevel.FATAL, StatusType.DRIVER_STATUS, null);
            XDSUtil.appendStatus(xmlResult, sa, null, e, XDSUtil.appendStackTrace(e), initXML);
        }

        // A result document is returned on success and on failure alike.
        return(xmlResult.toXML());
    }


    /**
     * Shut down the driver.
     * @param reasonXML XML 'shutdown' document
     * @return XML 'result' document
     */
    @Override
    public XmlDocument shutdown(XmlDocument reasonXML)
    {
        trace.trace("shutdown", 1);
        XDSResultDocument xmlResult = newResultDoc();

        // Each shim is null-checked because init may have failed before creating it. The
        // publication shim is shut down first.
        try
        {
            // Free all object resources
            if (publicationShim != null)
                publicationShim.shutdown();

            if (subscriptionShim != null)
                subscriptionShim.shutdown();

            // <status>
            StatusAttributes sa = StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.DRIVER_STATUS, null);
            XDSUtil.appendStatus(xmlResult, sa, null);
        }
        catch (Exception e)
        {
            // If the publication shim's shutdown throws, the subscription shim is not shut down,
            // and the failure is reported as FATAL.
            StatusAttributes sa = StatusAttributes.factory(StatusLevel.FATAL, StatusType.DRIVER_STATUS, null);
            XDSUtil.appendStatus(xmlResult, sa, null, e, true, null);
        }

        return(xmlResult.toXML());
    }


    /**
     * Gets a reference to the driver's subscription shim.
     * @return VRTestSubscriptionShim object
     */
    @Override
    public SubscriptionShim getSubscriptionShim()
    {
        trace.trace("getSubscriptionShim", 1);
        // This is null until init has got as far as creating the shims, and stays null after an
        // init that failed earlier.
        return(subscriptionShim);
    }


    /**
     * Gets a reference to the driver's publication shim.
     * @return VRTestPublicationShim object
     */
    @Override
    public PublicationShim getPublicationShim()
    {
        trace.trace("getPublicationShim", 1);
        return(publicationShim);
    }

    /**
     * <p>
     * Gets the schema for the driver. The schema is obtained from the
     * application through the API.
     * <p>
     * The parameters processed for this method, in the init-params
     * element, are the driver options parameters.
     * <p>
     *
     * @param context XDS init-params document.
     * @return schema XDS xml-schema document.
     */
    public XmlDocument getSchema(XmlDocument context) {
        // create the schema object to return
        trace.trace("getSchema", 1);

        XDSSchemaResultDocument schemaDoc = new XDSSchemaResultDocument();

        // getSchema sets the RDN, trace and API itself, so it does not depend on init having run.
        try {
            // Set driver RDN
            XDSInitDocument xmlInit = new XDSInitDocument(context);
            setDriverRDN(xmlInit.rdn());
            setTrace(TRACE_SUFFIX);

            // <source>
            appendSourceInfo(schemaDoc);

            // <init-params> 
            // validate and set driver specific info.
            XDSInitParamsElement xmlInitParams = xmlInit.extractInitParamsElement();
            // Only the driver-options parameters are validated here, into the same driverParams
            // map that init uses.
            XDSDriverOptionsElement driverOptions = xmlInitParams.extractDriverOptionsElement();
            
            driverOptions.parameters(driverParams);
            setAPI(new VRTestAPIWrapper(driverParams.get(TAG_HOST).toString(), ((Parameter)driverParams.get(TAG_PORT)).toInteger()));
            // The connection is held only for the schema read. The finally block disconnects as
            // well, which covers a failure between connect and the read.
            connect();      // Connect to the application to read its schema
        
            VRTestSchema vrSchema = api.getSchema();
            
            disconnect();
	    // Build the initial up through the classes, schema data
	    appendSchemaDefElement(schemaDoc, vrSchema);

            // Add a status
            StatusAttributes sa = StatusAttributes.factory(StatusLevel.SUCCESS, StatusType.DRIVER_GENERAL, null);
            XDSUtil.appendStatus(schemaDoc, sa, null);

        } catch (Exception e) {
            // failed to get any schema, discard any partial result
            schemaDoc.empty();
            // On failure the partial schema is discarded and an ERROR status is returned, so no
            // half-built schema-def reaches the caller.
            StatusAttributes sa = StatusAttributes.factory(StatusLevel.ERROR, StatusType.DRIVER_STATUS, null);
            XDSUtil.appendStatus(schemaDoc, sa, null, e, XDSUtil.appendStackTrace(e), context);
        } finally {
            // disconnect the API
            disconnect();
        } // try-catch block
       return schemaDoc.toXML();
    } // getSchema

    /**
     * Create a &lt;schema-def&gt; Element object.
     *
     * @param resultDoc result document to add the &lt;schema-def&gt; element to
     * @param vrSchema the driver schema
     */
    private static void appendSchemaDefElement(XDSSchemaResultDocument resultDoc,
                                               VRTestSchema vrSchema) {
	// &lt;schema-def&gt;
	XDSSchemaDefElement sd = resultDoc.appendSchemaDefElement();
	sd.setApplicationName(APPLICATION_NAME);

	sd.setHierarchical(vrSchema.isHierarchical());
	//Now show all the classes and their attributes
	appendClassDefElements(sd, vrSchema);
    }


    private static void appendClassDefElements(XDSSchemaDefElement sd,
                                               VRTestSchema vrSchema) {

	VRTestClassSchema classSchema;
	XDSClassDefElement cd;

	//for each VRTestClassSchema object in the VRTest Schema object.
	for (ListIterator i = vrSchema.getClassSchemas().listIterator(); i.hasNext(); )
	{

            // Class-def elements are appended in the order of the schema's class list.
            classSchema = (VRTestClassSchema)i.next();

            // &lt;class-def&gt;

            cd = sd.appendClassDefElement();
            cd.setClassName(classSchema.getName());
            cd.setContainer(classSchema.isContainer());
        // Set the attributes for this class, at the classDef level.
        appendAttrDefElements(cd, classSchema);
        // and once more around for the next class.
        }
    }


    private static void appendAttrDefElements(XDSClassDefElement cd,
                                              VRTestClassSchema classSchema) {
	boolean isNamingAttr;

	VRTestAttributeSchema namingAttr = classSchema.getNamingAttributeSchema();
	Enumeration eAS = classSchema.enumAttributeSchemas();
	while (eAS.hasMoreElements()) {
            VRTestAttributeSchema as = (VRTestAttributeSchema)eAS.nextElement();
            // The naming attribute is recognised by reference identity with the schema's naming
            // attribute object, not by name. If the class has none, no attr-def is marked naming.
            isNamingAttr = (as == namingAttr);

        // &lt;attr-def&gt;
            XDSAttrDefElement ad = cd.appendAttrDefElement();
            ad.setAttrName(as.getName());
            ad.setCaseSensitive(as.isCaseSensitive());
            ad.setMultiValued(as.isMultiValued());
            ad.setNaming(isNamingAttr);
            ad.setReadOnly(as.isReadOnly());
            ad.setRequired(as.isRequired());
            // We only support string values
            ad.setType(ValueType.STRING);
	}
    }

}
