/*
 * Runs the publisher channel of a driver: a dedicated thread initializes and starts the
 * application shim, and the shim then pushes documents into execute. Each pushed document passes
 * through the input transformation, then per-event processing (event transformation, filter,
 * association lookup, matching, create and placement rules), and finally the output transformation
 * before the output document is returned to the shim. Directory commands go through the shared
 * input processor while its lock is held. Writebacks and merge updates are queued on the driver as
 * numbered work items instead. Calls to execute are serialized on executeGate, and shutdown drops
 * the input processor so later commands fail.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.PublicationShim;
import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.driver.XmlQueryProcessor;
import com.novell.nds.dirxml.engine.rules.RuleDynamicContext;
import com.novell.nds.dirxml.engine.url.NDSURLConnection;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.xml.dom.DOMUtil;

import novell.jclient.JCContext;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Instances of this class represent publisher channels. The publisher channel receives
 * events from the application shim, runs them through the configured transformations,
 * matching, creation and placement rules, and applies the resulting commands to the
 * directory. Each "input" element received produces a corresponding "output" element
 * holding the status of the processing.
 *
 * @see Driver
 */
public class Publisher extends Transformer implements XmlCommandProcessor, XdsQueryProcessor,
                                                      Runnable, KeyAccepter
{
//------------------------------------------------------------------------------------------------
//  Instance Data
//------------------------------------------------------------------------------------------------
  protected XmlInputProcessor processor;
  /**
   * Application shim supplied at construction; it is initialized and started on the publisher
   * thread and released by shutdown.
   */
  protected PublicationShim shim;
  /**
   * Lock held for the whole of each execute call, so documents pushed by the shim are processed
   * one at a time; shutdown sets it to null.
   */
  protected Object executeGate = new Object();
  protected boolean shutdown = false;
  /**
   * Command processor for writebacks toward the source: documents are not run but queued as driver
   * work of kind 0, and a queued status is returned.
   */
  protected XdsCommandProcessor srcCommandProcessor = new SrcCommandProcessor();
  /**
   * Command processor that runs documents straight through the input processor and logs the
   * resulting status.
   */
  protected XdsCommandProcessor destCommandProcessor = new DestCommandProcessor();
  /**
   * Rule context with no query or command processors, used where rules run outside a pushed event:
   * the shim's init and start replies, the init parameters and direct queries.
   */
  protected RuleDynamicContext nullDynamicContext =
                        new RuleDynamicContext(null, null, null, null, context);
//------------------------------------------------------------------------------------------------
//  Message Keys
//------------------------------------------------------------------------------------------------
  protected static LocalizedMessageSource messageSource =
               new LocalizedMessageSource("com.novell.nds.dirxml.engine.Publisher", Transformer.messageSource);

  /**
   * Keys looked up in messageSource to build trace and log text for this channel.
   */
  protected static final String CREATING_PUBLISHER = "pt_crtpub";
  protected static final String CREATING_PUBLISHER_THREAD = "pt_crtpthd";
  protected static final String PUBLISHER_THREAD_CREATED = "pt_crdpthd";
  protected static final String RECEIVING_DOC_FROM_APP = "pt_rcvdom";
  protected static final String IN_PUBLISHER_THREAD = "pt_inpubth";
  protected static final String INIT_PUBLISHER_SHIM = "pt_ipubshm";
  protected static final String INIT_PUBLISHER_RET = "pt_ipubret";
  protected static final String START_PUBLISHER_RET = "pt_spubret";
  protected static final String KILL_FROM_PUBLISHER = "pt_killpub";
  protected static final String ENDING_PUBLISHER_THREAD = "pt_endpub";
  protected static final String APPLYING_PUBLISHER_FILTER = "pt_apubfil";
  protected static final String SKIPPING_PUBLISHER_FILTER = "pt_spubfil";
  protected static final String PUBLISHER_PROCESSING_OP = "pt_pubproc";
  protected static final String FOUND_ASSOCIATED_OBJECT = "pt_fndassob";
  protected static final String MERGE_SCHEDULING_UPDATE = "pt_mrgschup";
  protected static final String MERGE_MISSING_ASSOCIATION = "pt_mrgnoass";
  protected static final String MERGE_NO_OBJECTS = "pt_mrgnoobj";
  protected static final String CONVERTING_MODIFY_TO_ADD = "pt_cnvmadd";
  protected static final String OPTIMIZE_MODIFY_RET = "pt_omodret";
  protected static final String OPTIMIZE_MODIFY_VETO = "pt_omveto";
  protected static final String QUERYING_PUBLISHER_SHIM = "pt_qpubshm";
  protected static final String PUBLISHER_SHIM_RET = "pt_qpubret";
  protected static final String KILL_FROM_PUBLISHER_QUERY = "pt_qkillpub";
  protected static final String SYNC_MERGE = "pt_syncmerge";
  protected static final String SYNC_ADD = "pt_syncadd";
  protected static final String QUEUED_WRITEBACK = "pt_queuedwb";
  /**
   * Thread created by start to run this channel; waitForThreadEnd joins it.
   */
  Thread publisherThread;

//------------------------------------------------------------------------------------------------
//  Public Methods
//------------------------------------------------------------------------------------------------
  /**
   * Constructor for the Publisher. The constructor creates a new Publisher object,
   *   saves away the reference to the publication shim and then loads the channel rules
   *   and creates the input processor.
   *
   * @param driver the Driver that created the Publisher
   * @param config the Driver configuration
   * @param shim the publication shim
   * @param trace the Driver trace console
   */
  public Publisher( Driver driver, ConfigAbstraction config, PublicationShim shim,
                    EngineTrace trace) throws VRDException
  {
    // The base transformer is set up first as the publisher channel; tracer and registry used
    // below come from it.
    super(driver, config, Driver.CHANNEL_PUBLISHER, trace);
    tracer.trace(CREATING_PUBLISHER, messageSource);
    this.shim = shim;
    // init runs after the shim is stored; it loads rules and builds the input processor.
    init();
  }

  protected void init() throws VRDException
  {
    // Driver-wide rules load first, then channel rules only when the registry has a publisher
    // entry; without one, no channel rules are loaded.
    loadDriverRules();
    Entry channel;
    if ((channel = registry.getPublisher()) != null)
      loadChannelRules(channel, false);
    // The input processor is built last and bound to the driver DN; processCommand refuses to run
    // while it is null.
    processor = new XmlInputProcessor(registry.getContext(), driver, tracer);
    processor.setDriverDN(registry.getDriverDN());
  }

  protected void start()
  {
    tracer.trace(CREATING_PUBLISHER_THREAD, messageSource);
    // The thread name is the driver DN from thread-group variables plus a suffix, e.g. a DN of
    // cn=Drv gives "cn=Drv - Publisher"; if the variable is unset the name begins with "null". The
    // thread joins the caller's thread group.
    String driverDN = (String) ThreadGroupVars.get("vrDriverDN");
    publisherThread = new Thread(Thread.currentThread().getThreadGroup(), this,
                                 driverDN + " - Publisher");
    publisherThread.start();
    tracer.trace(PUBLISHER_THREAD_CREATED, messageSource);
  }

  /**
   * Waits up to msDelay milliseconds for the publisher thread and reports whether it has ended;
   * true is also returned when start was never called or when join throws. A delay of 0 waits
   * without limit, as Thread.join does.
   */
  protected boolean waitForThreadEnd(long msDelay)
  {
    if (publisherThread != null)
    {
      try
      {
        publisherThread.join(msDelay);
        return !publisherThread.isAlive();
      }
      catch (Throwable t)
      {
      }
    }
    return true;
  }


  /**
   * This method processes a change to the application into one or more commands against
   * the directory. This method accepts an XmlDocument containing an "input" element and
   * returns an XmlDocument containing an "output" element. The Engine processes each
   * event in the "input" element and places the results in the "output" element.
   *
   * @param doc an XmlDocument containing an "input" element
   * @param processor allows the driver to query the application
   * @return an XmlDocument containing an "output" element or a status document
   */
  public XmlDocument execute(XmlDocument doc, XmlQueryProcessor processor)
  {
    XmlDocument inDoc;
    // Holding executeGate for the whole call keeps a second shim document from interleaving with
    // this one and from replacing its log timestamp.
    synchronized (executeGate)
    {
      tracer.trace(RECEIVING_DOC_FROM_APP, messageSource);
      tracer.trace(doc);
      registry.getLogSettings();
      // The log timestamp is kept in a thread variable for the duration of this document and
      // removed before the lock is released.
      ThreadVars.put("logEventTS", LogSettings.getLogTimestamp());
      Document grossDoc = null;
      try
      {
        PersistentLog.logEvent(20, 7, doc.getDocumentNS().getDocumentElement());
        // One raw processor wraps the shim's query processor and serves both transformation
        // stages, answering queries directly and queuing commands as driver work of kind 2.
        RawAppProcessor rawProcessor = new RawAppProcessor(processor);
        grossDoc = applyInputTransformation(
                           doc.getDocumentNS(),
                           new RuleDynamicContext(rawProcessor, this, rawProcessor,
                                                  destCommandProcessor, context));
        // The transformed input is recorded as driver state before any event is processed.
        registry.writeDriverState(grossDoc, "input");
        // Event processing uses a different context: application queries go through
        // PublisherAppQueryProcessor, which transforms each query and its reply, and source
        // commands are queued by srcCommandProcessor.
        grossDoc = processEvents(
                           grossDoc,
                           new RuleDynamicContext(
                               new PublisherAppQueryProcessor(processor), this, srcCommandProcessor,
                               destCommandProcessor, context));
        // The output transformation converts the gathered output element for the shim; its context
        // gives this channel and the raw processor the opposite roles from the input stage.
        grossDoc = applyOutputTransformation(
                           grossDoc,
                           new RuleDynamicContext(this, rawProcessor, destCommandProcessor,
                                                  rawProcessor, context));
      }
      catch (VRDException e)
      {
        // Any failure replaces the whole result with a status document; only a fatal VRDException
        // also kills the driver, while other throwables are just logged.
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
      // The reply wraps whichever document resulted, so on error the shim receives the status
      // document.
      inDoc = new XmlDocument(grossDoc);
      tracer.trace(inDoc);
      ThreadVars.remove("logEventTS");
    }
    return inDoc;
  }

  /**
   * Processes the events of an already transformed input document.
   *
   * @param document The input document to process.
   * @return the resulting output document, or a status document on error.
   */
   public Document execute(Document document, RuleDynamicContext context)
   {
     // Unlike the XmlDocument overload, no input or output transformation and no tracing of the
     // input happen here; the caller supplies the rule context and gets back the output or status
     // document.
     Document outDoc;
     synchronized (executeGate)
     {
       registry.getLogSettings();
       ThreadVars.put("logEventTS", LogSettings.getLogTimestamp());
       Document grossDoc = null;
       try
       {
         PersistentLog.logEvent(20, 7, document.getDocumentElement());
         grossDoc = processEvents(document, context);
       }
       catch (VRDException e)
       {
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
       ThreadVars.remove("logEventTS");
       outDoc = grossDoc;
     }
     return outDoc;
   }

  protected void shutdown()
  {
    // The input processor is shut down and references dropped, after which processCommand throws a
    // VRDException; the base transformer is shut down last.
    if (processor != null)
      processor.shutdown();
    driver = null;
    processor = null;
    shim = null;
    executeGate = null;
    super.shutdown();
  }

//------------------------------------------------------------------------------------------------
// Runnable Methods
//------------------------------------------------------------------------------------------------
  public synchronized void run()
  {
    // Thread body: initializes the shim, then starts it and stays in start until it returns. Any
    // throwable sets killDriverOnExit, so the driver is killed after thread variables are cleared.
    boolean killDriverOnExit = false;

    tracer.setPublisherThread();
    // These thread variables let code running on this thread find the channel and its tracer; all
    // are removed before the thread ends.
    ThreadVars.put("channel", this);
    ThreadVars.put("default-tracer", tracer);
    tracer.trace(IN_PUBLISHER_THREAD, messageSource);
    try
    {
      registry.setDriverThreadID(registry.getDriverID(), false);
      NDSURLConnection.setThreadBaseContext(this.context);
      // Init parameters are built from the publisher options and saved state, passed through the
      // output transformation when one exists, then handed to shim.init.
      Document grossDoc = registry.getInitParams("publisher-options", "publisher-state");
      if (outputMapper != null)
        grossDoc = outputMapper.applyRules(grossDoc, nullDynamicContext);
      XmlDocument inDoc = new XmlDocument(grossDoc);
      tracer.trace(INIT_PUBLISHER_SHIM, messageSource);
      tracer.trace(inDoc);
      XmlDocument outDoc = shim.init(inDoc);
      if (tracer.getLevel() > 1)
      {
        tracer.trace(INIT_PUBLISHER_RET, messageSource);
        tracer.trace(outDoc);
      }
      grossDoc = null;
      inDoc = null;
      if (outDoc != null)
      {
        // The shim's init reply goes through the input transformation and is saved as driver state
        // before being checked for an error status.
        grossDoc = applyInputTransformation(outDoc.getDocumentNS(), nullDynamicContext);
        outDoc.setDocument(grossDoc);
        grossDoc = null;
        registry.writeDriverState(outDoc.getDocumentNS(), "output");
      }
      Driver.checkShimError(outDoc, true);
      // This init state is set only when checkShimError returns without throwing.
      driver.setInitState(Driver.INIT_STATE_PUBLISHER_INIT);
      outDoc = null;
      // Key delivery is wired up only for a trusted driver whose shim implements KeyDeliverer;
      // keys then arrive through acceptKey.
      if (driver.isTrustedDriver() && (shim instanceof KeyDeliverer))
      {
        ((KeyDeliverer) shim).setAccepter(this);
      }
      driver.setInitState(Driver.INIT_STATE_PUBLISHER_START);
      // start receives this channel as the processor for the shim's documents; when it returns,
      // its reply is transformed, saved and checked like the init reply.
      outDoc = shim.start(this);
      if (tracer.getLevel() > 1)
      {
        tracer.trace(START_PUBLISHER_RET, messageSource);
        tracer.trace(outDoc);
      }
      if (outDoc != null)
      {
        grossDoc = applyInputTransformation(outDoc.getDocumentNS(), nullDynamicContext);
        outDoc.setDocument(grossDoc);
        grossDoc = null;
        registry.writeDriverState(outDoc.getDocumentNS(), "output");
      }
      Driver.checkShimError(outDoc, true);
      // Returning from start while the driver is not shutting down is treated as an error, which
      // leads to the driver being killed below.
      if (!driver.isShuttingDown())
        throw new VRDException(9021);
    }
    catch (Throwable t)
    {
      // An error before the driver is up marks initialization as aborted.
      if (!driver.isUp())
      {
        driver.setInitState(Driver.INIT_STATE_ABORT);
      }
      StatusLog.log(t);
      killDriverOnExit = true;
    }
    // Thread variables are cleared before the driver is killed, and the thread's base context is
    // reset afterward.
    ThreadVars.removeAll();
    if (killDriverOnExit)
    {
      tracer.trace(KILL_FROM_PUBLISHER, messageSource);
      driver.killDriver();
    }
    NDSURLConnection.setThreadBaseContext(null);
    tracer.trace(ENDING_PUBLISHER_THREAD, messageSource);
  }

  /**
   * Called by the shim's key deliverer; the key is passed straight to the driver.
   */
  public void acceptKey(byte[] key)
  {
    driver.setInKey(key);
  }

//------------------------------------------------------------------------------------------------
// Helper Methods
//------------------------------------------------------------------------------------------------
  protected Document processEvents(Document document, RuleDynamicContext context)
                                                                        throws VRDException
  {
    Document ansDoc;
    // Rules and the element moves below work on the copy from cloneDocument rather than the
    // caller's document.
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

    // With no input element, a single error status document is returned instead of an output
    // document.
    if (inputData == null)
    {
      return NdsDtd.createStatusDocument( NdsDtd.LEVEL_ERROR, null,
                                          Errors.getMessage(9042, "nds", "input"));
    }
    // The input element is swapped for an empty one; each event is moved into it in turn so
    // processEvent sees a document holding just that event, and it is emptied again afterward.
    Element saveInputData = document.createElementNS(null, "input");
    inputData.getParentNode().replaceChild(saveInputData, inputData);

    Element outputData = NdsDtd.createDoc("output");
    // The loop always takes the current first child: each event leaves inputData, either moved
    // into saveInputData or removed, so the loop ends once no child elements remain. Operations
    // cloned by resolveAssociation are inserted right after the current one and are visited in
    // later passes.
    for (Element inputElement = XdsUtil.getFirstChildElement(inputData); inputElement != null;
                 inputElement = XdsUtil.getFirstChildElement(inputData))
    {
      String inputType = inputElement.getNodeName();
      // Only these operation types get an association lookup before processing; any other element
      // passes through unchanged.
      if (inputType.equals("add") || inputType.equals("modify") ||
          inputType.equals("delete") || inputType.equals("rename") ||
          inputType.equals("move") || inputType.equals("modify-password") ||
          inputType.equals("check-object-password") || inputType.equals("sync"))
      {
        Entry[] destEntries = resolveAssociation(inputElement);
        if (destEntries != null)
        {
          // If the first resolved entry has association state 0, the event is dropped with a
          // warning status, logged under the event's source DN, and skipped.
          if (destEntries[0].getAssociationState() == 0)
          {
            NdsDtd.addStatusElement(outputData, 2, new OperationData(inputElement),
                              Warnings.getMessage(8002, inputType));
            ThreadVars.put("currentObject", inputElement.getAttributeNS(null, "src-dn"));
            StatusLog.log((Element) outputData.getLastChild()); // log what was just added
            ThreadVars.remove("currentObject");
            inputData.removeChild(inputElement);
            continue;
          }
          // The class name is taken from the directory object found for the association.
          resolveClassName(inputElement, destEntries[0]);
        }
      }
      saveInputData.appendChild(inputElement);
      // Children of the event's output element are grafted into the shared output; a null result,
      // or one without an output element, adds nothing.
      Document output = processEvent(document, context);
      Element outputData2 = (output == null) ? null
                            : XdsUtil.getFirstElementByTagNameNS(output, null, "output");
      if (outputData2 != null)
      {
        for (Node child = outputData2.getFirstChild(); child != null; child = child.getNextSibling())
        {
          XdsUtil.graftSubtree(outputData, child);
        }
      }
      XdsUtil.removeAllChildren(saveInputData);
    }
    ansDoc = outputData.getOwnerDocument();
    return ansDoc;
  }

  /**
   * Processes the single event in eventDoc: applies the publisher filter except to query,
   * check-object-password and get-named-password, then dispatches on the element name. Failures
   * become status documents and a fatal VRDException also kills the driver. The result is logged
   * unless the operation is query, check-password, check-object-password or status; a null opType,
   * from a failure before the name was read, is logged too.
   */
  protected Document processEvent(Document eventDoc, RuleDynamicContext context)
  {
    Document ansDoc = null;
    String opType = null;
    OperationData opData = null;
    try
    {
      Element domInput = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "input");
      Element event = XdsUtil.getFirstChildElement(domInput);
      opType = event.getNodeName();
      opData = new OperationData(event);
      String sourceDN = event.getAttributeNS(null, "src-dn");
      ThreadVars.put("currentObject", sourceDN);
      if (!opType.equals("query") && !opType.equals("check-object-password") &&
          !opType.equals("get-named-password"))
      {
        tracer.trace(APPLYING_PUBLISHER_FILTER, messageSource);
        // The filter may strip the event entirely; a missing input and a missing event both return
        // the same warning status, and op type and source DN are reread from the filtered
        // document.
        eventDoc = filter.filterDocument(eventDoc, 1, 2, false);
        PersistentLog.logEvent(30, 7, eventDoc.getDocumentElement());
        domInput = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "input");
        if (domInput == null)
        {
          return NdsDtd.createStatusDocument( 2, opData, Warnings.getMessage(8015));
        }
        event = XdsUtil.getFirstChildElement(domInput);
        if (event == null)
        {
          return NdsDtd.createStatusDocument( 2, opData, Warnings.getMessage(8015));
        }
        opType = event.getNodeName();
        sourceDN = event.getAttributeNS(null, "src-dn");
      }
      else
      {
        tracer.trace(SKIPPING_PUBLISHER_FILTER, messageSource, opType);
      }
      tracer.trace(PUBLISHER_PROCESSING_OP, messageSource, opType, sourceDN);
      // currentObject becomes "src (dest)" when a dest DN is present, e.g. src-dn A and dest-dn B
      // give "A (B)"; a missing attribute reads as an empty string.
      String destDN = event.getAttributeNS(null, "dest-dn");
      if (destDN.length() == 0)
      {
        ThreadVars.put("currentObject", sourceDN);
      }
      else
      {
        ThreadVars.put("currentObject", sourceDN + " (" + destDN + ")");
      }
      if (opType.equals("add"))
      {
        ansDoc = processAdd(eventDoc, context);
      }
      else if (opType.equals("modify"))
      {
        ansDoc = processModify(eventDoc, context);
      }
      else if (opType.equals("delete"))
      {
        ansDoc = processDelete(eventDoc, context);
      }
      else if (opType.equals("rename"))
      {
        ansDoc = processRename(eventDoc, context);
      }
      else if (opType.equals("move"))
      {
        ansDoc = processMove(eventDoc, context);
      }
      else if (opType.equals("sync"))
      {
        ansDoc = processSync(eventDoc, context);
      }
      else if (opType.equals("modify-password"))
      {
        ansDoc = processModifyPassword(eventDoc, context);
      }
      else // other commands such as query, check-object-password or get-named-password
      {
        ansDoc = processCommand(eventDoc, context, true);
      }
    }
    catch (VRDException e)
    {
      // This status carries no operation data, unlike the one built for other throwables.
      ansDoc = NdsDtd.createStatusDocument(e, null);
      if (e.isFatal())
        driver.killDriver();
    }
    catch (Throwable t)
    {
      ansDoc = NdsDtd.createStatusDocument(t, opData);
    }
    finally
    {
      if (opType == null || !(opType.equals("query") ||
                              opType.equals("check-password") ||
                              opType.equals("check-object-password") ||
                              opType.equals("status") ))
      {
        StatusLog.log(ansDoc);
      }
      ThreadVars.remove("currentObject");
    }
    return ansDoc;
  }

  /**
   * Runs an add through the chain: an object already found by association is merged; otherwise the
   * matching rule may name an existing object to associate and merge with; failing that the create
   * and placement rules run and the add is executed. A rule that removes the add element ends
   * processing with a warning status.
   */
  protected Document processAdd(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element add = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add");
    OperationData opData = new OperationData(add);
    String sourceDN = add.getAttributeNS(null, "src-dn");
    String association = XdsUtil.getAssociationValue(add);
    String className = add.getAttributeNS(null, "class-name");
    Entry destEntry = XdsUtil.getDestEntry(add);
    if (destEntry != null && destEntry.getEntryID() != Entry.INVALID_ID)
    { // a destEntry with an entry ID is returned if an association matched a local object.
      tracer.trace(FOUND_ASSOCIATED_OBJECT, messageSource);
      return processMerge(destEntry, association, className, opData, context, eventDoc);
    }
    else if (matchingRule != null)
    {
      tracer.trace("tt_amrule", messageSource);
      // The matching rule may set the add's destination; a non-empty dest DN counts as a match.
      eventDoc = matchingRule.applyRules(eventDoc, context);
      PersistentLog.logEvent(28, 7, eventDoc.getDocumentElement());
      add = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add");
      if (add == null)
      {
        return NdsDtd.createStatusDocument(2, opData, Warnings.getMessage(8016));
      }
      destEntry = XdsUtil.getDestEntry(add);
      String dn;
      if (destEntry != null && (dn = destEntry.getDN()).length() != 0)
      {
        // Two specific one-character DN values each produce their own error status instead of a
        // merge.
        if (dn.equals("\ufffd"))
        {
          return NdsDtd.createStatusDocument(NdsDtd.LEVEL_ERROR, opData, Errors.getMessage(9062));
        }
        else if (dn.equals("\ufffc"))
        {
          return NdsDtd.createStatusDocument(NdsDtd.LEVEL_ERROR, opData, Errors.getMessage(9063));
        }
        ThreadVars.put("currentObject", sourceDN + " (" + dn + ")");
        tracer.trace("tt_mchfnd", messageSource, dn);
        // The association is stored on the matched object before the merge runs.
        Association.addAssociation(this.context, registry.getDriverDN(),
                              XdsUtil.getDestEntry(add), association, 1);
        return processMerge(destEntry, association, className, opData, context, eventDoc);
      }
      tracer.trace("tt_nmchfnd", messageSource);
      PersistentLog.logEvent(28, 6,
                             messageSource.getMessageString("tt_nmchfnd"));
      // No match found, continue on to add
    }
    else
    {
      tracer.trace("tt_nmrule", messageSource);
      PersistentLog.logEvent(28, 7, messageSource.getMessageString("tt_nmrule"));
    }

    // Reached only when no match was made; the create rule may veto the add by removing it.
    if (createRule != null)
    {
      tracer.trace("tt_acrule", messageSource);
      eventDoc = createRule.applyRules(eventDoc, context);
      PersistentLog.logEvent(25, 7, eventDoc.getDocumentElement());
      if (XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add") == null)
      {
        return NdsDtd.createStatusDocument(2, opData, Warnings.getMessage(8017));
      }
    }
    else
    {
      tracer.trace("tt_ncrule", messageSource);
      PersistentLog.logEvent(25, 7, messageSource.getMessageString("tt_ncrule"));
    }

    String destDN;
    if (placementRule != null)
    {
      tracer.trace("tt_aprule", messageSource);
      eventDoc = placementRule.applyRules(eventDoc, context);
      PersistentLog.logEvent(24, 7, eventDoc.getDocumentElement());
      if (XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add") == null)
      {
        return NdsDtd.createStatusDocument(2, opData, Warnings.getMessage(8018));
      }
      add = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "add");
      // Placement must leave a dest DN on the add; an empty one fails the add with an error
      // status.
      destDN = add.getAttributeNS(null, "dest-dn");
      if (destDN.length() == 0)
      {
        return NdsDtd.createStatusDocument(NdsDtd.LEVEL_ERROR, opData, Errors.getMessage(9064));
      }
      ThreadVars.put("currentObject", sourceDN + " (" + destDN + ")");
    }
    else
    {
      tracer.trace("tt_nprule", messageSource);
      PersistentLog.logEvent(24, 7, messageSource.getMessageString("tt_nprule"));
    }
    // Auxiliary classes are added just before the command goes through processCommand with rules
    // applied.
    addAuxClassesToAdd(eventDoc);
    return processCommand(eventDoc, context, true);
  }

  /**
   * Merges an event with an existing object. createMergeDocuments returns a pair: the first
   * document is run against the directory now and the second is queued as driver work of kind 1,
   * logged as going to the subscriber. Without a first document a success status with an empty
   * message is returned. eventDoc may be null, as from processSync, and then no conversion or
   * filtering is done.
   */
  protected Document processMerge(Entry destEntry, String association, String className,
                    OperationData opData, RuleDynamicContext context, Document eventDoc) throws VRDException
  {
    tracer.trace("tt_merge", messageSource);
    Document modifyDoc = eventDoc;
    if (modifyDoc != null)
    {
      // The add is turned into an instance and filtered, giving the source data passed to
      // createMergeDocuments.
      modifyDoc = convertAddToInstance(modifyDoc);
      modifyDoc = filter.filterDocument(modifyDoc, 1, 0, true);

    }
    Document[] docs = createMergeDocuments(destEntry,
                                           this,
                                           null,
                                           association,
                                           context.srcQueryProcessor0,
                                           modifyDoc,
                                           className,
                                           opData);
    modifyDoc = null;
    Document sourceDoc = null;
    if (docs[0] != null)
    {
      tracer.trace("tt_updnds", messageSource);
      tracer.trace(docs[0]);
      PersistentLog.logEvent(44, 6,
                             destEntry.getDN(), 1L, "Object Class", className,
                             "publisher", association, 0L, 0L, docs[0].getDocumentElement());
      sourceDoc = processCommand(docs[0], context, true);
    }
    else
    {
      sourceDoc = NdsDtd.createStatusDocument(0, opData, "");
    }
    if (docs[1] != null)
    {
      tracer.trace(MERGE_SCHEDULING_UPDATE, messageSource);
      tracer.trace(docs[1]);
      PersistentLog.logEvent(44, 6,
                             destEntry.getDN(), 1L, "Object Class", className,
                             "subscriber", association, 0L, 0L, docs[1].getDocumentElement());
      driver.addWork(1, docs[1]);
    }
    return sourceDoc;
  }

  /**
   * Queues eventDoc as driver work of kind 1 after tracing it and logging it against the source
   * entry's DN.
   */
  protected void processReset(Document eventDoc, Entry srcEntry, RuleDynamicContext context)
  {
    tracer.trace("tt_rstapp", messageSource);
    tracer.trace(eventDoc);
    PersistentLog.logEvent(46, 6,
                           srcEntry.getDN(),1L, "subscriber", null, null, null, 0L, 0L, eventDoc.getDocumentElement());
    driver.addWork(1, eventDoc);
  }

  /**
   * Finds directory entries for an operation. An entry with a valid ID is returned as is; with no
   * association value, any dest entry is returned, else null. Otherwise entries are looked up by
   * association: the first sets the operation's dest-dn and dest-entry-id, and each further entry
   * with nonzero association state gets a deep clone inserted after it, e.g. three entries with
   * the middle at state 0 give the original plus one clone.
   */
  protected Entry[] resolveAssociation(Element operationElement) throws VRDException
  {
    String association = XdsUtil.getAssociationValue(operationElement);
    Entry destEntry = XdsUtil.getDestEntry(operationElement);
    // A valid entry ID means the destination object is already resolved, so no association
    // lookup is made.
    if (destEntry != null && destEntry.getEntryID() != Entry.INVALID_ID)
    {
      return new Entry[] {destEntry};
    }
    if (association.length() == 0)
    {
      if (destEntry != null)
      {
        return new Entry[] {destEntry};
      }
      tracer.trace(MERGE_MISSING_ASSOCIATION, messageSource);
      return null;
    }
    Entry[] returnEntries = Association.lookupEntry(context, registry.getDriverDN(), association);
    if (returnEntries == null)
    {
      tracer.trace(MERGE_NO_OBJECTS, messageSource);
      return returnEntries;
    }
    Node sibling = operationElement.getParentNode();
    operationElement.setAttributeNS(null, "dest-dn", returnEntries[0].getDN());
    operationElement.setAttributeNS(null, "dest-entry-id", String.valueOf(returnEntries[0].getEntryID()));
    for (int i = 1; i < returnEntries.length; i++)
    {
      if (returnEntries[i].getAssociationState() != 0)
      {
        Element newOperation = (Element) operationElement.cloneNode(true);
        newOperation.setAttributeNS(null, "dest-dn", returnEntries[i].getDN());
        newOperation.setAttributeNS(null, "dest-entry-id", String.valueOf(returnEntries[i].getEntryID()));
        sibling.insertBefore(newOperation, operationElement.getNextSibling());
        DOMUtil.addNamespaceDecls(newOperation);
        operationElement = newOperation; // next clone is inserted after this one
      }
    }
    return returnEntries;
  }

  /**
   * A modify with no destination entry is converted into an add, reading the source through the
   * context's query processor, and handled by processAdd. Otherwise optimizeModify reduces it; a
   * null result is a veto and returns a success status with an empty message.
   */
  protected Document processModify(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element modify = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "modify");
    OperationData opData = new OperationData(modify);
    Entry destEntry = XdsUtil.getDestEntry(modify);
    if (destEntry == null)
    {
      tracer.trace(CONVERTING_MODIFY_TO_ADD, messageSource);
      Document addDoc = convertModifyToAdd(eventDoc, context.srcQueryProcessor0, true, opData);
      return processAdd(addDoc, context);
    }

    Document modifyDoc = optimizeModify(eventDoc, this, true);
    if (modifyDoc != null)
    {
      if (tracer.getLevel() > 2)
      {
        tracer.trace(OPTIMIZE_MODIFY_RET, messageSource);
        tracer.trace(modifyDoc);
      }
      return processCommand(modifyDoc, context, true);
    }
    tracer.trace(OPTIMIZE_MODIFY_VETO, messageSource);
    return NdsDtd.createStatusDocument(0, opData, "");
  }

  /**
   * Delete, rename, move and modify-password each need a destination entry; without one a warning
   * status is returned and nothing is sent to the directory.
   */
  protected Document processDelete(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element delete = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "delete");
    OperationData opData = new OperationData(delete);
    Entry destEntry = XdsUtil.getDestEntry(delete);
    if (destEntry == null)
    {
      return NdsDtd.createStatusDocument(2, opData, Warnings.getMessage(8019));
    }
    return processCommand(eventDoc, context, true);
  }

  /**
   * Same rule as processDelete: no destination entry gives a warning status.
   */
  protected Document processRename(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element rename = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "rename");
    OperationData opData = new OperationData(rename);
    Entry destEntry = XdsUtil.getDestEntry(rename);
    if (destEntry == null)
    {
      return NdsDtd.createStatusDocument(2, opData, Warnings.getMessage(8019));
    }
    return processCommand(eventDoc, context, true);
  }

  /**
   * Same rule as processDelete: no destination entry gives a warning status.
   */
  protected Document processMove(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element move = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "move");
    OperationData opData = new OperationData(move);
    Entry destEntry = XdsUtil.getDestEntry(move);
    if (destEntry == null)
    {
      return NdsDtd.createStatusDocument(2, opData, Warnings.getMessage(8019));
    }
    return processCommand(eventDoc, context, true);
  }

  /**
   * Same rule as processDelete: no destination entry gives a warning status.
   */
  protected Document processModifyPassword(Document eventDoc, RuleDynamicContext context) throws VRDException
  {
    Element modifyPassword = XdsUtil.getFirstElementByTagNameNS(eventDoc, null, "modify-password");
    OperationData opData = new OperationData(modifyPassword);
    Entry destEntry = XdsUtil.getDestEntry(modifyPassword);
    if (destEntry == null)
    {
      return NdsDtd.createStatusDocument(2, opData, Warnings.getMessage(8019));
    }
    return processCommand(eventDoc, context, true);
  }

  /**
   * Sets class-name from the base class read from the entry. A duplicate of the channel context is
   * moved to the entry so the shared context keeps its position, and it is freed in finally. Any
   * exception leaves the attribute unchanged.
   */
  protected void resolveClassName(Element operationElement, Entry destEntry)
  {
    JCContext context = null;
    try
    {
      context = this.context.duplicate();
      destEntry.goTo(context);
      operationElement.setAttributeNS(null, "class-name",
                                      NDSReader.getBaseClass(JClient.getEntryInfo(context, 2052)));
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (context != null)
        context.free();
    }
  }

  // Merges with an associated object, or reads the source object and processes it as an add
  protected Document processSync(Document syncDoc, RuleDynamicContext context) throws VRDException
  {
    Element sync = XdsUtil.getFirstElementByTagNameNS(syncDoc, null, "sync");
    OperationData opData = new OperationData(sync);
    String className = sync.getAttributeNS(null, "class-name");
    String association = XdsUtil.getAssociationValue(sync);
    Entry destEntry = XdsUtil.getDestEntry(sync);

    // A known destination entry means merge; passing a null event tells processMerge to skip add
    // conversion and filtering.
    if (destEntry != null)
    {
      PersistentLog.logEvent(19, 6,
                             destEntry.getDN(), 1L, "Object Class", className, association,
                             messageSource.getMessageString(SYNC_MERGE), 0L, 0L, sync);
      tracer.trace(FOUND_ASSOCIATED_OBJECT, messageSource);
      return processMerge(destEntry, association, className, opData, context, null);
    }
    PersistentLog.logEvent(19, 6,
                           association, 4L, "Object Class", className, association,
                           messageSource.getMessageString(SYNC_ADD), 0L, 0L, sync);
    // Otherwise the source object is read from the application with the attributes the filter
    // lists for its class and converted to an add, and that add replaces the sync element so
    // processAdd sees an add.
    Document srcObject = readObject(null, association, className,
                                    filter.getClassAttrs(className, 1, 2, false),
                                    context.srcQueryProcessor0, false);
    srcObject = convertInstanceToAdd(srcObject, null, opData);
    Element add = XdsUtil.getFirstElementByTagNameNS(srcObject, null, "add");
    if (add != null)
    {
      add = (Element)XdsUtil.cloneSubtree(syncDoc, add);
      sync.getParentNode().replaceChild(add, sync);
      DOMUtil.addNamespaceDecls(add);
      return processAdd(syncDoc, context);
    }
    // If conversion yields no add element, null is returned, which processEvents treats as no
    // output.
    return null;
  }

  /**
   * Answers a query by running it through the input processor without command transformation or
   * notify and reset filters; a VRDException becomes a status document.
   */
  public Document query(Document document)
  {
    try
    {
      return processCommand(document, nullDynamicContext, false);
    }
    catch (VRDException ve)
    {
      return NdsDtd.createStatusDocument(ve, null);
    }
  }

  /**
   * Query processor used during event processing: each query gets operation IDs, passes through
   * the output transformation in direct mode, goes to the shim, and the reply passes through the
   * input transformation before being returned.
   */
  class PublisherAppQueryProcessor implements XdsQueryProcessor
  {
    private XmlQueryProcessor appProcessor;

    PublisherAppQueryProcessor(XmlQueryProcessor appProcessor)
    {
      this.appProcessor = appProcessor;
    }
    public Document query(Document document)
    {
      XmlDocument outDoc;
      Document retDoc = null;
      try
      {
        RawAppProcessor rawProcessor = new RawAppProcessor(appProcessor);
        addOperationIDs(document);
        RuleDynamicContext outputContext =
                     new RuleDynamicContext(Publisher.this, rawProcessor, destCommandProcessor, rawProcessor, context);
        outputContext.forceDirect = true;
        document = applyOutputTransformation(document, outputContext);

        XmlDocument inDoc = new XmlDocument(document);
        if (tracer.getLevel() > 1)
        {
          tracer.trace(QUERYING_PUBLISHER_SHIM, messageSource);
          tracer.trace(inDoc);
        }
        outDoc = appProcessor.query(inDoc);
        if (tracer.getLevel() > 1)
        {
          tracer.trace(PUBLISHER_SHIM_RET, messageSource);
          tracer.trace(outDoc);
        }
        if (outDoc != null)
        {
          retDoc = outDoc.getDocumentNS();
          retDoc = applyInputTransformation(retDoc,
                                            new RuleDynamicContext(rawProcessor, Publisher.this,
                                                                   rawProcessor,
                                                                   destCommandProcessor, context));
          outDoc.setDocument(retDoc);
          retDoc = null;
        }
        // The error check runs after the reply has been transformed, so it sees the transformed
        // status.
        Driver.checkShimError(outDoc, true);
      }
      catch (VRDException e)
      {
        Document errDoc = NdsDtd.createStatusDocument(e, null);
        if (e.isFatal())
        {
          tracer.trace(KILL_FROM_PUBLISHER_QUERY, messageSource);
          driver.killDriver();
        }
        return errDoc;
      }
      catch (Throwable t)
      {
        StatusLog.log(t);
        return NdsDtd.createStatusDocument(t, null);
      }
      // A null reply from the shim is returned as null rather than as a status document.
      if (outDoc == null)
      {
        return null;
      }
      return outDoc.getDocumentNS();
    }
  }

  /**
   * Sends a command document to the input processor while holding its lock. With applyRules, the
   * command transformation and then the notify and reset filters are applied first. A password
   * writeback document found afterward in a thread variable is queued as driver work of kind 1 and
   * cleared. Throws once the channel has been shut down.
   */
  Document processCommand(Document xdsDoc, RuleDynamicContext context, boolean applyRules)
                                 throws VRDException
  {
    Document ansDoc;
    if (processor == null)
      throw new VRDException(9022);
    synchronized (processor)
    {
      if (applyRules)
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

        xdsDoc = applyNotifyAndResetFilters(xdsDoc, context);
      }
      addOperationIDs(xdsDoc);
      ansDoc = processor.process(xdsDoc);
      Document passwordDoc = (Document) ThreadVars.get("pwdWriteBack");
      if (passwordDoc != null)
      {
        driver.addWork(1, passwordDoc);
        ThreadVars.remove("pwdWriteBack");
      }
    }
    return ansDoc;
  }

  /**
   * Source-side commands are not executed here; they are queued as driver work of kind 0 and
   * answered with a queued status.
   */
  class SrcCommandProcessor implements XdsCommandProcessor
  {

    public Document execute(Document document)
    {
      driver.addWork(0, document);
      return NdsDtd.createStatusDocument(0, null, messageSource.getMessageString(QUEUED_WRITEBACK));
    }
  }

  /**
   * Runs commands directly through the input processor without command rules, and logs the
   * returned status.
   */
  class DestCommandProcessor implements XdsCommandProcessor
  {

    public Document execute(Document document)
    {
      Document ansDoc = processor.process(document);
      StatusLog.log(ansDoc);
      return ansDoc;
    }
  }

  /**
   * Talks to the shim without transformations: commands are queued as driver work of kind 2, and
   * queries go straight to the shim's query processor after operation IDs are added.
   */
  class RawAppProcessor implements XdsCommandProcessor, XdsQueryProcessor
  {
    private XmlQueryProcessor appProcessor;

    RawAppProcessor(XmlQueryProcessor appProcessor)
    {
      this.appProcessor = appProcessor;
    }
    public Document execute(Document document)
    {
      driver.addWork(2, document);
      return NdsDtd.createStatusDocument(0, null, messageSource.getMessageString(QUEUED_WRITEBACK));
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
          tracer.trace(QUERYING_PUBLISHER_SHIM, messageSource);
          tracer.trace(inDoc);
        }
        outDoc = appProcessor.query(inDoc);
        if (outDoc != null)
          outDoc.setDocument(outDoc.getDocumentNS());
        if (tracer.getLevel() > 1)
        {
          tracer.trace(PUBLISHER_SHIM_RET, messageSource);
          tracer.trace(outDoc);
        }
        Driver.checkShimError(outDoc, true);
      }
      catch (VRDException e)
      {
        Document errDoc = NdsDtd.createStatusDocument(e, null);
        if (e.isFatal())
        {
          tracer.trace(KILL_FROM_PUBLISHER_QUERY, messageSource);
          driver.killDriver();
        }
        return errDoc;
      }
      catch (Throwable t)
      {
        StatusLog.log(t);
        return NdsDtd.createStatusDocument(t, null);
      }
      // A null reply maps to null, as in PublisherAppQueryProcessor.
      if (outDoc == null)
      {
        return null;
      }
      return outDoc.getDocumentNS();
    }
  }
}
