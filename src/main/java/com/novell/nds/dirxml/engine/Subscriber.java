package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.driver.SubscriptionShim;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.engine.rules.RuleDynamicContext;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.xml.dom.DOMUtil;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Instances of this class represent subscriber channels. The subscriber channel receives
 * the events of the directory from the driver cache, runs them through the configured
 * transformations, matching, creation and placement rules, and submits the resulting
 * commands to the application shim. The results returned by the shim are processed back
 * into the directory (associations and status).
 *
 * @see Driver
 */
public class Subscriber extends Transformer implements XmlQueryProcessor, XdsQueryProcessor
{
//------------------------------------------------------------------------------------------------
//  Instance Data
//------------------------------------------------------------------------------------------------
  protected SubscriptionShim shim;
  protected XmlInputProcessor processor;
  protected XmlInputProcessor queryProcessor;
  protected XmlOutputProcessor outputProcessor;
  protected XdsCommandProcessor srcCommandProcessor = new SrcCommandProcessor();
  protected XdsCommandProcessor destCommandProcessor = new DestCommandProcessor();
  protected AppQueryProcessor appQueryProcessor = new AppQueryProcessor();
  protected RawAppProcessor rawProcessor = new RawAppProcessor();
  /**
   * Has no query or command processors, so rules applied with it can neither query nor send
   * commands; initShim uses it.
   */
  protected RuleDynamicContext nullDynamicContext =
                        new RuleDynamicContext(null, null, null, null, context);
//------------------------------------------------------------------------------------------------
//  Message Keys
//------------------------------------------------------------------------------------------------
  protected static LocalizedMessageSource messageSource =
               new LocalizedMessageSource("com.novell.nds.dirxml.engine.Subscriber", Transformer.messageSource);

  protected static final String CREATING_SUBSCRIBER = "st_crtsub";
  protected static final String INIT_SUBSCRIBER_SHIM = "st_isubshm";
  protected static final String INIT_SUBSCRIBER_RET = "st_isubret";
  protected static final String QUERYING_DRIVER_ID = "st_qdrvid";
  protected static final String DRIVER_ID_RET = "st_drvidret";
  protected static final String DRIVER_ID_FOUND = "st_drvid";
  protected static final String NO_DRIVER_ID = "st_nodrvid";
  protected static final String RECEIVING_EVENTS = "st_rcvevt";
  protected static final String APPLYING_SUBSCRIBER_FILTER = "st_asubfil";
  protected static final String SKIPPING_SUBSCRIBER_FILTER = "st_ssubfil";
  protected static final String SUBSCRIBER_PROCESSING_OP = "st_subproc";
  protected static final String FOUND_ASSOCIATION = "st_fndass";
  protected static final String CONVERTING_MODIFY_TO_ADD = "st_cnvmadd";
  protected static final String NO_ASSOCIATION = "st_noass";
  protected static final String SUBMITTING_DOC_TO_APP = "st_sbmapp";
  protected static final String APP_RETURNED = "st_appret";
  protected static final String QUERYING_SUBSCRIBER_SHIM = "st_qsubshm";
  protected static final String SUBSCRIBER_SHIM_RET = "st_qsubret";
  protected static final String RECEIVING_QUERY_FROM_APP = "st_rcvqry";
  protected static final String KILL_FROM_SUBSCRIBER_QUERY = "st_qkillsub";
  protected static final String PROCESSING_WORK = "st_procwrk";
  protected static final String PROCESSING_USER_AGENT_DOC = "st_uadoc";
  protected static final String MIGRATING_FROM_APP = "st_migapp";
  protected static final String MIGRATE_INSTANCES = "st_miginst";
  protected static final String SYNC_MERGE = "st_syncmerge";
  protected static final String SYNC_ADD = "st_syncadd";

  /** Event id and class of the query that asks the shim to identify itself */
  protected static final String DRIVER_IDENT_EVENT_ID = "query-driver-ident";
  protected static final String DRIVER_IDENT_CLASS = "__driver_identification_class__";

//------------------------------------------------------------------------------------------------
//  Public Methods
//------------------------------------------------------------------------------------------------
  /**
   * Constructor for the Subscriber. The constructor creates a new Subscriber object,
   *   saves away the reference to the subscription shim, loads the channel rules,
   *   creates the input and output processors and initializes the subscription shim.
   *
   * @param driver the Driver that created the Subscriber
   * @param config the Driver configuration
   * @param shim the subscription shim
   * @param trace the Driver trace console
   */
  public Subscriber( Driver driver, ConfigAbstraction config, SubscriptionShim shim,
                     EngineTrace trace) throws VRDException
  {
    super(driver, config, Driver.CHANNEL_SUBSCRIBER, trace);
    tracer.trace(CREATING_SUBSCRIBER, messageSource);
    this.shim = shim;
    init();
  }

  protected void init() throws VRDException
  {
    loadDriverRules();
    Entry channel;
    // Without a subscriber entry in the registry only the driver rules are loaded.
    if ((channel = registry.getSubscriber()) != null)
      loadChannelRules(channel, true);
    processor = new XmlInputProcessor(registry.getContext(), driver, tracer);
    processor.setDriverDN(registry.getDriverDN());
    // Queries from the shim and from the rules go through their own processor, which refuses
    // every operation that would change the directory.
    queryProcessor = new XmlInputProcessor(registry.getContext(), driver, tracer);
    queryProcessor.setDriverDN(registry.getDriverDN());
    queryProcessor.setQueryOnly(true);
    outputProcessor = new XmlOutputProcessor(registry.getContext(), tracer);
    outputProcessor.setDriverDN(registry.getDriverDN());
    // The subscriber runs on the driver thread, which is this one.
    ThreadVars.put("channel", this);
    initShim();
  }

  /**
   * Initializes the subscription shim with the subscriber options and state. The init parameters
   * pass through the output mapping before the shim, and the shim's reply passes through the
   * input transformation before its state is saved and it is checked.
   */
  protected void initShim() throws VRDException
  {
    Document grossDoc = registry.getInitParams("subscriber-options", "subscriber-state");
    // The output mapping is optional; without it the init parameters reach the shim as read.
    if (outputMapper != null)
      grossDoc = outputMapper.applyRules(grossDoc, nullDynamicContext);
    XmlDocument inDoc = new XmlDocument(grossDoc);
    tracer.trace(INIT_SUBSCRIBER_SHIM, messageSource);
    tracer.trace(inDoc);
    XmlDocument outDoc = shim.init(inDoc);
    if (tracer.getLevel() > 1)
    {
      tracer.trace(INIT_SUBSCRIBER_RET, messageSource);
      tracer.trace(outDoc);
    }
    // The shim may return null; nothing is saved then, and checkShimError still runs.
    if (outDoc != null)
    {
      grossDoc = applyInputTransformation(outDoc.getDocumentNS(), nullDynamicContext);
      outDoc.setDocument(grossDoc);
      // The state is saved before the check below, so it is kept even when the reply carries an
      // error status.
      registry.writeDriverState(outDoc.getDocumentNS(), "output");
    }
    Driver.checkShimError(outDoc, true);
    // Reached only when the shim's reply passed the check.
    driver.setInitState(Driver.INIT_STATE_SUBSCRIBER_INIT);
  }

  /**
   * Asks the shim to identify itself, records the identity on the driver object and hands it to
   * the activation check. A shim that does not answer with an identification instance is checked
   * without an identity; a retry or fatal status from the shim is thrown.
   */
  void checkDriverId() throws VRDException
  {
    Element input = NdsDtd.createDoc("input");
    Document queryDoc = input.getOwnerDocument();
    Element query = queryDoc.createElementNS(null, "query");
    input.appendChild(query);
    query.setAttributeNS(null, "event-id", DRIVER_IDENT_EVENT_ID);
    query.setAttributeNS(null, "scope", "entry");
    Element searchClass = queryDoc.createElementNS(null, "search-class");
    query.appendChild(searchClass);
    searchClass.setAttributeNS(null, "class-name", DRIVER_IDENT_CLASS);

    XmlDocument inDoc = new XmlDocument(queryDoc);
    tracer.trace(QUERYING_DRIVER_ID, messageSource);
    tracer.trace(inDoc);
    XmlDocument outDoc = shim.execute(inDoc, this);
    if (tracer.getLevel() > 1)
    {
      tracer.trace(DRIVER_ID_RET, messageSource);
      tracer.trace(outDoc);
    }
    Driver.checkShimError(outDoc, false);

    String id = null;
    String version = null;
    int activationVersion = -1;
    Document idDoc = (outDoc != null) ? outDoc.getDocumentNS() : null;
    Element instance = (idDoc != null) ?
        XdsUtil.getFirstElementByTagNameWithAttrValueNS(idDoc, null, "instance",
                                                        null, "class-name", DRIVER_IDENT_CLASS)
        : null;
    if (instance != null)
    {
      id = getAttrValue(instance, "driver-id");
      version = getAttrValue(instance, "driver-version");
      String minVersion = getAttrValue(instance, "min-activation-version");
      if (minVersion != null)
      {
        try
        {
          // Surrounding spaces are ignored (" 3 " gives 3); text that is not a number leaves -1.
          activationVersion = Integer.parseInt(minVersion.trim());
        }
        catch (NumberFormatException e)
        {
          // no usable version, checked as none
        }
      }
    }
    if (id != null)
    {
      tracer.trace(DRIVER_ID_FOUND, messageSource, id, version, String.valueOf(activationVersion));
      // A missing version is recorded as the empty string.
      registry.setDriverIdentity(id, (version != null) ? version : "");
    }
    else
    {
      tracer.trace(NO_DRIVER_ID, messageSource);
    }
    // Called even without an identity, then with a null id and -1.
    driver.writeDriverId(id, activationVersion);
  }

  /**
   * Processes a document of directory events built from a cached transaction. Each event runs
   * through the channel rules and the results go to the shim. A retry or fatal error stops the
   * transaction and is thrown, so the transaction stays in the cache; other failures become
   * logged status.
   *
   * @param nds the "nds" document holding the events in its "input" element
   */
  void processEvents(Document nds) throws VRDException
  {
    registry.getLogSettings();
    // Log entries from one transaction share one timestamp.
    ThreadVars.put("logEventTS", LogSettings.getLogTimestamp());
    try
    {
      tracer.trace(RECEIVING_EVENTS, messageSource);
      tracer.trace(nds);
      PersistentLog.logEvent(20, 7, nds.getDocumentElement());
      // Read from the events as received, before any rule can drop or change them.
      Date lastTimestamp = getLastTimestamp(nds);
      // A retry or fatal error thrown here skips the timestamp update, while the finally block
      // still runs.
      processEvents(nds, createEventContext());
      // The driver's timestamp records the time of the last event the channel has processed.
      if (lastTimestamp != null)
      {
        try
        {
          MiscDS.updateDirXMLTimeStamp(context, registry.getDriverID(), lastTimestamp);
        }
        catch (DSErr e)
        {
          // Only logged; the events have been processed, so processEvents still returns normally.
          StatusLog.logError(9079, e);
        }
      }
    }
    finally
    {
      // Removed so later work on this thread takes a fresh timestamp.
      ThreadVars.remove("logEventTS");
    }
  }

  /**
   * Processes a document submitted to the running driver by a user agent. The document
   * runs through the command and output transformations as asked, goes to the shim, and the reply
   * through the input transformation is returned to the caller, status included.
   *
   * @param in the document to submit
   * @param applyCommandTransformation true to apply the command transformation
   * @param applyOutputTransformation true to apply the output mapping and transformation
   * @param applyInputTransformation true to apply the input transformation to the reply
   * @return the reply of the shim, or a status document
   */
  Document execute(Document in, boolean applyCommandTransformation,
                   boolean applyOutputTransformation, boolean applyInputTransformation)
                                                                        throws VRDException
  {
    tracer.trace(PROCESSING_USER_AGENT_DOC, messageSource);
    tracer.trace(in);
    registry.getLogSettings();
    ThreadVars.put("logEventTS", LogSettings.getLogTimestamp());
    try
    {
      // Rules work on a copy, so the caller's document is never changed.
      Document document = XdsUtil.cloneDocument(in);
      RuleDynamicContext context = createEventContext();
      if (applyCommandTransformation)
        document = applyCommandTransformation(document, context);
      // checkErrors is false: a retry or fatal status of the reply is returned to the user agent,
      // not thrown.
      return submitToApp(document, applyOutputTransformation, applyInputTransformation, false);
    }
    finally
    {
      ThreadVars.remove("logEventTS");
    }
  }

  /**
   * Processes a work item queued by the publisher channel. Flag 2 marks a raw command for the
   * application that goes to the shim as it is; flag 1 a command (merge, reset or password
   * write-back) that runs through the command transformation first; without either flag a command
   * from the publisher's rules that only needs the output transformation.
   *
   * @param work the queued work
   */
  void processWork(WorkManager.WorkEntry work) throws VRDException
  {
    int flags = work.getFlags();
    Document document = work.getDocument();
    // A work entry without a document is skipped without status.
    if (document == null)
      return;
    // A document read back from the work store is parsed without namespaces; the engine reads
    // the namespace form.
    document = new XmlDocument(document).getDocumentNS();
    tracer.trace(PROCESSING_WORK, messageSource, String.valueOf(flags));
    tracer.trace(document);
    registry.getLogSettings();
    ThreadVars.put("logEventTS", LogSettings.getLogTimestamp());
    try
    {
      // RAW is tested first, so an entry with both flags goes to the shim untransformed.
      if ((flags & WorkManager.RAW) != 0)
      {
        submitToApp(document, false, false, true);
      }
      else if ((flags & WorkManager.APPLY_COMMAND_TRANSFORMATION) != 0)
      {
        // processCommand applies the command transformation, then the output and input
        // transformations.
        processCommand(document, createEventContext(), true);
      }
      else
      {
        submitToApp(document, true, true, true);
      }
    }
    finally
    {
      ThreadVars.remove("logEventTS");
    }
  }

  protected void shutdown()
  {
    // Each processor is checked for null because init may have failed before creating it.
    if (processor != null)
      processor.shutdown();
    if (queryProcessor != null)
      queryProcessor.shutdown();
    if (outputProcessor != null)
      outputProcessor.shutdown();
    processor = null;
    queryProcessor = null;
    outputProcessor = null;
    shim = null;
    super.shutdown();
  }

//------------------------------------------------------------------------------------------------
// XmlQueryProcessor Methods
//------------------------------------------------------------------------------------------------
  /**
   * Answers a query of the shim against the directory. The query passes through the input
   * transformation, the answer through the output transformation.
   *
   * @param doc an XmlDocument containing a "query" in its "input" element
   * @return an XmlDocument containing the "output" element, or a status document
   */
  public XmlDocument query(XmlDocument doc)
  {
    tracer.trace(RECEIVING_QUERY_FROM_APP, messageSource);
    tracer.trace(doc);
    Document grossDoc;
    try
    {
      // A query from the shim comes from the application side, so it passes the input
      // transformation before reaching the directory.
      grossDoc = applyInputTransformation(doc.getDocumentNS(), createInputContext());
      grossDoc = query(grossDoc);
      grossDoc = applyOutputTransformation(grossDoc, createOutputContext());
    }
    catch (VRDException e)
    {
      // A fatal error stops the driver, but the shim still gets the status as its answer.
      grossDoc = NdsDtd.createStatusDocument(e, null);
      StatusLog.log(grossDoc);
      if (e.isFatal())
        driver.killDriver();
    }
    catch (Throwable t)
    {
      grossDoc = NdsDtd.createStatusDocument(t, null);
      StatusLog.log(grossDoc);
    }
    XmlDocument outDoc = new XmlDocument(grossDoc);
    tracer.trace(outDoc);
    return outDoc;
  }

//------------------------------------------------------------------------------------------------
// XdsQueryProcessor Methods
//------------------------------------------------------------------------------------------------
  /**
   * Queries the directory with a document in the directory's form.
   */
  public Document query(Document document)
  {
    // Queries come from both the shim and the rules; the lock keeps queryProcessor, and the
    // operation ids added to each document, to one query at a time.
    synchronized (queryProcessor)
    {
      addOperationIDs(document);
      return queryProcessor.process(document);
    }
  }

//------------------------------------------------------------------------------------------------
// Helper Methods
//------------------------------------------------------------------------------------------------
  /** Context of the channel rules: the directory is the source, the application the destination */
  protected RuleDynamicContext createEventContext()
  {
    return new RuleDynamicContext(this, appQueryProcessor, srcCommandProcessor,
                                  destCommandProcessor, context);
  }

  /** Context of the output transformation: the application is reached as it is */
  protected RuleDynamicContext createOutputContext()
  {
    return new RuleDynamicContext(this, rawProcessor, srcCommandProcessor, rawProcessor, context);
  }

  /** Context of the input transformation: the roles of the output transformation reversed */
  protected RuleDynamicContext createInputContext()
  {
    return new RuleDynamicContext(rawProcessor, this, rawProcessor, srcCommandProcessor, context);
  }

  /**
   * Context for the publisher channel's processing of documents from this channel: the
   * application is queried through the subscription shim.
   */
  protected RuleDynamicContext createPublisherContext(Publisher publisher)
  {
    // The publisher's queries of the application go to the shim as they are, with no
    // transformation of this channel.
    return new RuleDynamicContext(publisher.new PublisherAppQueryProcessor(new ShimQueryProcessor()),
                                  publisher, publisher.srcCommandProcessor,
                                  publisher.destCommandProcessor, context);
  }

  /** Returns the publisher channel, which applies changes to the directory */
  protected Publisher getPublisher() throws VRDException
  {
    Publisher publisher = driver.publisher;
    if (publisher == null)
      throw new VRDException(9022);
    return publisher;
  }

  /** Returns the text of the first value of the named attr of an instance, or null */
  protected static String getAttrValue(Element instance, String attrName)
  {
    Element value = XdsUtil.getFirstValue(instance, attrName);
    return (value == null) ? null : XdsUtil.getNodeText(value);
  }

  /** Returns the latest timestamp of the events of a document, or null if none has one */
  protected static Date getLastTimestamp(Document nds)
  {
    Date last = null;
    Element input = XdsUtil.getFirstElementByTagNameNS(nds, null, "input");
    if (input == null)
      return null;
    // Only direct element children of input are events; of equal timestamps the first is kept.
    for (Node child = input.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        Date timestamp = XdsUtil.getTimestamp((Element) child);
        if (timestamp != null && (last == null || timestamp.after(last)))
          last = timestamp;
      }
    }
    return last;
  }

  /** Creates a status document and writes it to the status log */
  protected Document logStatus(int level, OperationData opData, String message)
  {
    Document statusDoc = NdsDtd.createStatusDocument(level, opData, message);
    StatusLog.log(statusDoc);
    return statusDoc;
  }

  protected Document processEvents(Document document, RuleDynamicContext context)
                                                                        throws VRDException
  {
    // Copied so the event transformation cannot change the caller's document.
    document = XdsUtil.cloneDocument(document);
    if (eventTransformationRule != null)
    {
      tracer.trace("tt_aexform", messageSource);
      document = eventTransformationRule.applyRules(document, context);
      PersistentLog.logEvent(23, 7, document.getDocumentElement());
    }
    else
    {
      tracer.trace("tt_nexform", messageSource);
      PersistentLog.logEvent(23, 7, messageSource.getMessageString("tt_nexform"));
    }
    Element inputData = XdsUtil.getFirstElementByTagNameNS(document, null, "input");

    if (inputData == null)
    {
      // Without an input element the whole transaction gives one error status and nothing is
      // thrown.
      return logStatus(NdsDtd.LEVEL_ERROR, null, Errors.getMessage(9042, "nds", "input"));
    }
    Element saveInputData = document.createElementNS(null, "input");
    // As in the publisher, the "input" element is replaced by an empty one, and each event is
    // moved into it alone, so processEvent always sees exactly one event.
    inputData.getParentNode().replaceChild(saveInputData, inputData);

    Element outputData = NdsDtd.createDoc("output");
    // The next event is always the first child left, because appendChild below moves each event
    // out of inputData; the loop ends when none is left.
    for (Element inputElement = XdsUtil.getFirstChildElement(inputData); inputElement != null;
                 inputElement = XdsUtil.getFirstChildElement(inputData))
    {
      saveInputData.appendChild(inputElement);
      Document output = processEvent(document, context);
      Element outputData2 = (output != null) ?
          XdsUtil.getFirstElementByTagNameNS(output, null, "output") : null;
      if (outputData2 != null)
      {
        for (Node child = outputData2.getFirstChild(); child != null; child = child.getNextSibling())
        {
          // graftSubtree must leave child in outputData2: if it moved child, getNextSibling would
          // return null and the loop would stop after the first node.
          XdsUtil.graftSubtree(outputData, child);
        }
      }
      // Emptied so that the next event is again alone in the document.
      XdsUtil.removeAllChildren(saveInputData);
    }
    return outputData.getOwnerDocument();
  }

  /**
   * Processes one event. Retry and fatal errors are thrown to stop the transaction; any other
   * error is logged and becomes the event's status.
   */
  protected Document processEvent(Document eventDoc, RuleDynamicContext context)
                                                                        throws VRDException
  {
    Document ansDoc = null;
    String opType = null;
    OperationData opData = null;
    try
    {
      Element domInput = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "input");
      Element event = XdsUtil.getFirstChildElement(domInput);
      // An input without an event throws here and becomes a status through the Throwable catch.
      opType = event.getNodeName();
      opData = new OperationData(event);
      String sourceDN = event.getAttributeNS(null, "src-dn");
      ThreadVars.put("currentObject", sourceDN);
      // Migrate queries go to the application unfiltered; every other event is filtered and may
      // be vetoed, which is reported as warning 8015.
      if (!opType.equals("query"))
      {
        tracer.trace(APPLYING_SUBSCRIBER_FILTER, messageSource);
        // The filter may remove the event or change it, so the event is read again from the
        // filtered document.
        eventDoc = filter.filterDocument(eventDoc, filterChannel, 2, false);
        PersistentLog.logEvent(30, 7, eventDoc.getDocumentElement());
        domInput = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "input");
        event = (domInput != null) ? XdsUtil.getFirstChildElement(domInput) : null;
        if (event == null)
        {
          // opData was taken before filtering, so the status names the operation as it arrived.
          return logStatus(2, opData, Warnings.getMessage(8015));
        }
        opType = event.getNodeName();
        sourceDN = event.getAttributeNS(null, "src-dn");
      }
      else
      {
        tracer.trace(SKIPPING_SUBSCRIBER_FILTER, messageSource, opType);
      }
      tracer.trace(SUBSCRIBER_PROCESSING_OP, messageSource, opType, sourceDN);
      if (opType.equals("add"))
      {
        ansDoc = processAdd(eventDoc, context);
      }
      else if (opType.equals("modify"))
      {
        ansDoc = processModify(eventDoc, context);
      }
      else if (opType.equals("delete") || opType.equals("rename") ||
               opType.equals("move") || opType.equals("modify-password"))
      {
        ansDoc = processAssociatedCommand(eventDoc, opType, context);
      }
      else if (opType.equals("sync"))
      {
        ansDoc = processSync(eventDoc, context);
      }
      else if (opType.equals("query"))
      {
        ansDoc = processMigrate(eventDoc, context);
      }
      else // other commands go to the application as they are
      {
        ansDoc = processCommand(eventDoc, context, true);
      }
    }
    catch (VRDException e)
    {
      // A retry leaves the transaction in the cache, a fatal error stops the driver: both are
      // handled by the caller.
      if (e.isRetry() || e.isFatal())
        throw e;
      // Any other error becomes this event's status; the loop in processEvents goes on with the
      // next event.
      ansDoc = NdsDtd.createStatusDocument(e, opData);
      StatusLog.log(ansDoc);
    }
    catch (Throwable t)
    {
      ansDoc = NdsDtd.createStatusDocument(t, opData);
      StatusLog.log(ansDoc);
    }
    finally
    {
      ThreadVars.remove("currentObject");
    }
    return ansDoc;
  }

  protected Document processAdd(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element add = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add");
    OperationData opData = new OperationData(add);
    String sourceDN = add.getAttributeNS(null, "src-dn");
    String association = XdsUtil.getAssociationValue(add);
    String className = add.getAttributeNS(null, "class-name");
    Entry srcEntry = XdsUtil.getSrcEntry(add);
    // An add of an object that already has an association is merged with the associated
    // application object; the matching, create and placement rules are skipped.
    if (association.length() != 0)
    {
      tracer.trace(FOUND_ASSOCIATION, messageSource, association);
      // The event document is passed, so its attributes take part in the merge.
      return processMerge(srcEntry, association, className, opData, context, eventDoc);
    }
    else if (matchingRule != null)
    {
      tracer.trace("tt_amrule", messageSource);
      eventDoc = matchingRule.applyRules(eventDoc, context);
      PersistentLog.logEvent(28, 7, eventDoc.getDocumentElement());
      add = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add");
      if (add == null)
      {
        return logStatus(2, opData, Warnings.getMessage(8016));
      }
      // A match in the application shows as association elements added to the add.
      Element[] matches = XdsUtil.getChildElementsByTagNameNS(add, null, "association");
      // More than one match is error 9062 and nothing is associated.
      if (matches.length > 1)
      {
        return logStatus(NdsDtd.LEVEL_ERROR, opData, Errors.getMessage(9062));
      }
      association = XdsUtil.getAssociationValue(add);
      if (association.length() != 0)
      {
        // The matched application object must not be associated with another object already.
        Entry[] associated = Association.lookupEntry(this.context, registry.getDriverDN(), association);
        if (associated != null)
        {
          for (int i = 0; i < associated.length; i++)
          {
            // Without a source entry any existing association of the matched object counts as a
            // conflict.
            if (srcEntry == null || associated[i].getEntryID() != srcEntry.getEntryID())
            {
              return logStatus(NdsDtd.LEVEL_ERROR, opData, Errors.getMessage(9063));
            }
          }
        }
        ThreadVars.put("currentObject", sourceDN + " (" + association + ")");
        tracer.trace("tt_mchfnd", messageSource, association);
        // The association is recorded before the merge, so the matched object stays linked even if
        // the merge later fails.
        Association.addAssociation(this.context, registry.getDriverDN(), srcEntry, association, 1);
        return processMerge(srcEntry, association, className, opData, context, eventDoc);
      }
      tracer.trace("tt_nmchfnd", messageSource);
      PersistentLog.logEvent(28, 6, messageSource.getMessageString("tt_nmchfnd"));
      // No match found, continue on to add
    }
    else
    {
      tracer.trace("tt_nmrule", messageSource);
      PersistentLog.logEvent(28, 7, messageSource.getMessageString("tt_nmrule"));
    }

    if (createRule != null)
    {
      tracer.trace("tt_acrule", messageSource);
      eventDoc = createRule.applyRules(eventDoc, context);
      PersistentLog.logEvent(25, 7, eventDoc.getDocumentElement());
      // A create rule that removes the add vetoes it, reported as warning 8017.
      if (XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add") == null)
      {
        return logStatus(2, opData, Warnings.getMessage(8017));
      }
    }
    else
    {
      tracer.trace("tt_ncrule", messageSource);
      PersistentLog.logEvent(25, 7, messageSource.getMessageString("tt_ncrule"));
    }

    if (placementRule != null)
    {
      tracer.trace("tt_aprule", messageSource);
      eventDoc = placementRule.applyRules(eventDoc, context);
      PersistentLog.logEvent(24, 7, eventDoc.getDocumentElement());
      add = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add");
      if (add == null)
      {
        return logStatus(2, opData, Warnings.getMessage(8018));
      }
      String destDN = add.getAttributeNS(null, "dest-dn");
      // After placement an add must carry a dest-dn; an empty one is reported as error 9064.
      if (destDN.length() == 0)
      {
        return logStatus(NdsDtd.LEVEL_ERROR, opData, Errors.getMessage(9064));
      }
      ThreadVars.put("currentObject", sourceDN + " (" + destDN + ")");
    }
    else
    {
      tracer.trace("tt_nprule", messageSource);
      PersistentLog.logEvent(24, 7, messageSource.getMessageString("tt_nprule"));
    }
    // The add, as changed by the rules above, still passes the command transformation.
    return processCommand(eventDoc, context, true);
  }

  protected Document processModify(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element modify = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "modify");
    OperationData opData = new OperationData(modify);
    // A modify of an object without association is read back from the directory as a full add,
    // so the object gets matched or created in the application.
    if (XdsUtil.getAssociationValue(modify).length() == 0)
    {
      tracer.trace(CONVERTING_MODIFY_TO_ADD, messageSource);
      Document addDoc = convertModifyToAdd(eventDoc, this, false, opData);
      return processAdd(addDoc, context);
    }
    return processCommand(eventDoc, context, true);
  }

  /**
   * Processes an event that needs the associated application object (delete, rename, move,
   * modify-password); without an association it is reported as warning 8019.
   */
  protected Document processAssociatedCommand(Document eventDoc, String opType,
                                              RuleDynamicContext context) throws VRDException
  {
    Element operation = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, opType);
    if (XdsUtil.getAssociationValue(operation).length() == 0)
    {
      tracer.trace(NO_ASSOCIATION, messageSource, opType);
      return logStatus(2, new OperationData(operation), Warnings.getMessage(8019));
    }
    return processCommand(eventDoc, context, true);
  }

  // Merges with an associated application object, or reads the directory object and processes
  // it as an add
  protected Document processSync(Document syncDoc, RuleDynamicContext context) throws VRDException
  {
    Element sync = XdsUtil.getFirstElementByTagNameNS(syncDoc, null, "sync");
    OperationData opData = new OperationData(sync);
    String className = sync.getAttributeNS(null, "class-name");
    String association = XdsUtil.getAssociationValue(sync);
    Entry srcEntry = XdsUtil.getSrcEntry(sync);
    // Falls back to the event's src-dn when the source entry is unknown.
    String srcDN = (srcEntry != null) ? srcEntry.getDN() : sync.getAttributeNS(null, "src-dn");

    if (association.length() != 0)
    {
      PersistentLog.logEvent(19, 6,
                             srcDN, 1L, "Object Class", className, association,
                             messageSource.getMessageString(SYNC_MERGE), 0L, 0L, sync);
      tracer.trace(FOUND_ASSOCIATION, messageSource, association);
      // No event document is passed, so the merge starts from the directory object rather than the
      // event.
      return processMerge(srcEntry, association, className, opData, context, null);
    }
    PersistentLog.logEvent(19, 6,
                           srcDN, 1L, "Object Class", className, null,
                           messageSource.getMessageString(SYNC_ADD), 0L, 0L, sync);
    // Only the attributes the filter lists for the class on this channel are read.
    Document srcObject = readObject(srcEntry, null, className,
                                    filter.getClassAttrs(className, filterChannel, 2, false),
                                    this, false);
    srcObject = convertInstanceToAdd(srcObject, null, opData);
    Element add = XdsUtil.getFirstElementByTagNameNS(srcObject, null, "add");
    if (add != null)
    {
      // The add replaces the sync element in syncDoc, so processAdd sees an ordinary add.
      add = (Element)XdsUtil.cloneSubtree(syncDoc, add);
      // The read add may lack the source id and DN; they are filled in from the sync.
      if (add.getAttributeNS(null, "src-entry-id").length() == 0)
        XdsUtil.copyAttributeNS(sync, null, "src-entry-id", add);
      if (add.getAttributeNS(null, "src-dn").length() == 0)
        XdsUtil.copyAttributeNS(sync, null, "src-dn", add);
      sync.getParentNode().replaceChild(add, sync);
      // The subtree now lives in syncDoc and needs its own namespace declarations.
      DOMUtil.addNamespaceDecls(add);
      return processAdd(syncDoc, context);
    }
    // Null when the read object gave no add; processEvents then adds nothing to the output.
    return null;
  }

  protected Document processMerge(Entry srcEntry, String association, String className,
                    OperationData opData, RuleDynamicContext context, Document eventDoc) throws VRDException
  {
    tracer.trace("tt_merge", messageSource);
    Document instanceDoc = eventDoc;
    if (instanceDoc != null)
    {
      // The add is turned into an instance and filtered so that only the attributes the directory
      // is a merge source for take part in the merge.
      instanceDoc = convertAddToInstance(instanceDoc);
      instanceDoc = filter.filterDocument(instanceDoc, filterChannel, 0, true);
    }
    // Two documents are expected: index 0 for the directory, index 1 for the application, either
    // may be null.
    Document[] docs = createMergeDocuments(srcEntry,
                                           this,
                                           instanceDoc,
                                           association,
                                           context.destQueryProcessor0,
                                           null,
                                           className,
                                           opData);
    instanceDoc = null;
    String srcDN = (srcEntry != null) ? srcEntry.getDN() : "";
    // docs[0] holds changes for the directory and goes to the publisher channel's commands;
    // docs[1] holds changes for the application and is processed now.
    if (docs[0] != null)
    {
      tracer.trace("tt_updnds", messageSource);
      tracer.trace(docs[0]);
      PersistentLog.logEvent(44, 6,
                             srcDN, 1L, "Object Class", className,
                             "publisher", association, 0L, 0L, docs[0].getDocumentElement());
      Publisher publisher = getPublisher();
      // The publisher's status is logged, not returned; the returned status is the application's.
      StatusLog.log(publisher.processCommand(docs[0], createPublisherContext(publisher), true));
    }
    if (docs[1] != null)
    {
      tracer.trace("tt_updapp", messageSource);
      tracer.trace(docs[1]);
      PersistentLog.logEvent(44, 6,
                             srcDN, 1L, "Object Class", className,
                             "subscriber", association, 0L, 0L, docs[1].getDocumentElement());
      return processCommand(docs[1], context, true);
    }
    // Neither side had changes: success with no text.
    return logStatus(0, opData, "");
  }

  /**
   * Migrates objects from the application: the query of the event goes to the application, and
   * each instance found is handed to the publisher channel as a sync.
   */
  protected Document processMigrate(Document queryDoc, RuleDynamicContext context) throws VRDException
  {
    Element query = XdsUtil.getFirstElementByTagNameNS(queryDoc, null, "query");
    OperationData opData = new OperationData(query);
    tracer.trace(MIGRATING_FROM_APP, messageSource);
    Document result = appQueryProcessor.query(queryDoc, false);
    // checkShimError is called here with true, so a retry or fatal status of the application stops
    // the migrate.
    Driver.checkShimError(result, true);

    Element input = NdsDtd.createDoc("input");
    Document syncDoc = input.getOwnerDocument();
    // Finds instances at any depth of the reply, in document order.
    NodeList instances = (result != null) ?
        result.getElementsByTagNameNS(null, "instance") : null;
    int count = (instances != null) ? instances.getLength() : 0;
    for (int i = 0; i < count; i++)
    {
      Element instance = (Element) instances.item(i);
      Element sync = syncDoc.createElementNS(null, "sync");
      XdsUtil.copyAttributeNS(instance, null, "class-name", sync);
      XdsUtil.copyAttributeNS(instance, null, "src-dn", sync);
      // Only an association that is a direct child of the instance is copied to the sync.
      Element association = XdsUtil.getFirstChildElementByTagNameNS(instance, null, "association");
      if (association != null)
        sync.appendChild(XdsUtil.cloneSubtree(syncDoc, association));
      input.appendChild(sync);
    }
    tracer.trace(MIGRATE_INSTANCES, messageSource, String.valueOf(count));
    // With no instances the publisher is not called, and the status is still success.
    if (count > 0)
    {
      Publisher publisher = getPublisher();
      publisher.execute(syncDoc, createPublisherContext(publisher));
    }
    return logStatus(0, opData, "");
  }

  protected void processReset(Document eventDoc, Entry srcEntry, RuleDynamicContext context)
  {
    tracer.trace("tt_rstnds", messageSource);
    tracer.trace(eventDoc);
    // srcEntry must not be null, its DN is read here.
    PersistentLog.logEvent(46, 6,
                           srcEntry.getDN(), 1L, "publisher", null, null, null, 0L, 0L, eventDoc.getDocumentElement());
    try
    {
      Publisher publisher = getPublisher();
      // A failure is only logged; processReset never throws.
      StatusLog.log(publisher.processCommand(eventDoc, createPublisherContext(publisher), true));
    }
    catch (VRDException e)
    {
      StatusLog.log(e);
    }
  }

  /** Applies the command transformation, then the notify and reset filters */
  protected Document applyCommandTransformation(Document xdsDoc, RuleDynamicContext context)
                                                                        throws VRDException
  {
    if (commandTransformationRule != null)
    {
      tracer.trace("tt_acxform", messageSource);
      xdsDoc = commandTransformationRule.applyRules(xdsDoc, context);
      PersistentLog.logEvent(29, 7, xdsDoc.getDocumentElement());
    }
    else
    {
      tracer.trace("tt_ncxform", messageSource);
      PersistentLog.logEvent(29, 7, messageSource.getMessageString("tt_ncxform"));
    }
    // The notify and reset filters always run after the command transformation and see its result.
    return applyNotifyAndResetFilters(xdsDoc, context);
  }

  /**
   * Sends commands to the application, through the command transformation when applyRules is
   * true, and through the output and input transformations. Retry and fatal status of the shim is
   * thrown.
   */
  Document processCommand(Document xdsDoc, RuleDynamicContext context, boolean applyRules)
                                 throws VRDException
  {
    if (applyRules)
      xdsDoc = applyCommandTransformation(xdsDoc, context);
    return submitToApp(xdsDoc, true, true, true);
  }

  /**
   * Submits a document to the subscription shim and processes its reply: the reply passes through
   * the input transformation, then the output processor writes the associations it holds back to
   * the directory and logs its status.
   *
   * @param document the document, in the directory's form unless outputTransform is false
   * @param outputTransform true to apply the output mapping and transformation to the document
   * @param inputTransform true to apply the input transformation to the reply
   * @param checkErrors true to throw a retry or fatal status of the reply
   * @return the reply, or null when the shim returned none
   */
  protected Document submitToApp(Document document, boolean outputTransform,
                                 boolean inputTransform, boolean checkErrors) throws VRDException
  {
    // Operation ids are added before the output transformation, in the directory's form of the
    // document.
    addOperationIDs(document);
    if (outputTransform)
      document = applyOutputTransformation(document, createOutputContext());
    XmlDocument inDoc = new XmlDocument(document);
    tracer.trace(SUBMITTING_DOC_TO_APP, messageSource);
    tracer.trace(inDoc);
    XmlDocument outDoc = shim.execute(inDoc, this);
    if (tracer.getLevel() > 1)
    {
      tracer.trace(APP_RETURNED, messageSource);
      tracer.trace(outDoc);
    }
    Document result = null;
    if (outDoc != null)
    {
      result = outDoc.getDocumentNS();
      if (inputTransform && result != null)
        result = applyInputTransformation(result, createInputContext());
    }
    // Runs also when the shim gave no reply, with null; associations in a reply are written before
    // the check below can throw.
    outputProcessor.process(result);
    if (checkErrors)
      Driver.checkShimError(result, false);
    return result;
  }

  /**
   * Submits commands to the application, through the output and input transformations when
   * transform is true; a failure is answered with its status.
   */
  Document submitCommands(Document document, boolean transform)
  {
    try
    {
      // checkErrors is false, so a retry or fatal status in the reply is returned, not thrown.
      return submitToApp(document, transform, transform, false);
    }
    catch (VRDException e)
    {
      Document errDoc = NdsDtd.createStatusDocument(e, null);
      StatusLog.log(errDoc);
      if (e.isFatal())
        driver.killDriver();
      return errDoc;
    }
    catch (Throwable t)
    {
      StatusLog.log(t);
      return NdsDtd.createStatusDocument(t, null);
    }
  }

  /** Queries the application through the subscription shim, for the publisher channel */
  class ShimQueryProcessor implements XmlQueryProcessor
  {
    public XmlDocument query(XmlDocument query)
    {
      return shim.execute(query, Subscriber.this);
    }
  }

  /** Queries the application from the channel rules, through the output and input transformations */
  class AppQueryProcessor implements XdsQueryProcessor
  {
    public Document query(Document document)
    {
      try
      {
        return query(document, true);
      }
      catch (VRDException e)
      {
        Document errDoc = NdsDtd.createStatusDocument(e, null);
        if (e.isFatal())
        {
          tracer.trace(KILL_FROM_SUBSCRIBER_QUERY, messageSource);
          driver.killDriver();
        }
        return errDoc;
      }
      catch (Throwable t)
      {
        StatusLog.log(t);
        return NdsDtd.createStatusDocument(t, null);
      }
    }

    Document query(Document document, boolean check) throws VRDException
    {
      // Operation ids are added before the output transformation.
      addOperationIDs(document);
      RuleDynamicContext outputContext = createOutputContext();
      // forceDirect is set on the output context for queries to the application.
      outputContext.forceDirect = true;
      document = applyOutputTransformation(document, outputContext);
      XmlDocument inDoc = new XmlDocument(document);
      if (tracer.getLevel() > 1)
      {
        tracer.trace(QUERYING_SUBSCRIBER_SHIM, messageSource);
        tracer.trace(inDoc);
      }
      XmlDocument outDoc = shim.execute(inDoc, Subscriber.this);
      if (tracer.getLevel() > 1)
      {
        tracer.trace(SUBSCRIBER_SHIM_RET, messageSource);
        tracer.trace(outDoc);
      }
      Document retDoc = null;
      if (outDoc != null && (retDoc = outDoc.getDocumentNS()) != null)
      {
        retDoc = applyInputTransformation(retDoc, createInputContext());
      }
      // Only query(Document) passes true; callers passing false get the error status in the
      // returned document.
      if (check)
        Driver.checkShimError(retDoc, true);
      return retDoc;
    }
  }

  /** Commands from the channel rules to the directory, the source of this channel */
  class SrcCommandProcessor implements XdsCommandProcessor
  {
    public Document execute(Document document)
    {
      Document ansDoc;
      // Commands from rules may arrive while another is running, so processor takes one document
      // at a time.
      synchronized (processor)
      {
        addOperationIDs(document);
        ansDoc = processor.process(document);
      }
      // The status of every directory command from the rules is logged, success included.
      StatusLog.log(ansDoc);
      return ansDoc;
    }
  }

  /** Commands from the channel rules to the application, through the output transformation */
  class DestCommandProcessor implements XdsCommandProcessor
  {
    public Document execute(Document document)
    {
      return submitCommands(document, true);
    }
  }

  /** The application as it is, for the output and input transformations */
  class RawAppProcessor implements XdsCommandProcessor, XdsQueryProcessor
  {
    public Document execute(Document document)
    {
      return submitCommands(document, false);
    }

    public Document query(Document document)
    {
      XmlDocument outDoc;
      try
      {
        addOperationIDs(document);
        XmlDocument inDoc = new XmlDocument(document);
        if (tracer.getLevel() > 1)
        {
          tracer.trace(QUERYING_SUBSCRIBER_SHIM, messageSource);
          tracer.trace(inDoc);
        }
        outDoc = shim.execute(inDoc, Subscriber.this);
        // Replaced by its namespace form before the trace and the check read it.
        if (outDoc != null)
          outDoc.setDocument(outDoc.getDocumentNS());
        if (tracer.getLevel() > 1)
        {
          tracer.trace(SUBSCRIBER_SHIM_RET, messageSource);
          tracer.trace(outDoc);
        }
        Driver.checkShimError(outDoc, true);
      }
      catch (VRDException e)
      {
        Document errDoc = NdsDtd.createStatusDocument(e, null);
        if (e.isFatal())
        {
          tracer.trace(KILL_FROM_SUBSCRIBER_QUERY, messageSource);
          driver.killDriver();
        }
        return errDoc;
      }
      catch (Throwable t)
      {
        StatusLog.log(t);
        return NdsDtd.createStatusDocument(t, null);
      }
      // The shim gave no reply: null is returned without a status.
      if (outDoc == null)
      {
        return null;
      }
      return outDoc.getDocumentNS();
    }
  }
}
