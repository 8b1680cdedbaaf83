package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.LocalizedMessageSource;

import novell.jclient.JCContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * This is the entry point used to accept output from a driver and process
 * directly.
 *
 * <B>Schema documentation for event document:</B><br>
 * The XmlOutputProcessor accepts the XDS Output schema.
 *
 */
public class XmlOutputProcessor {

	/**
	 *
	 * @param context
	 * @param tracer
	 */
	public XmlOutputProcessor(JCContext context, EngineTrace tracer) {
		this.context = context;
		this.tracer = tracer;
	}

	/**
	 * Shut the processor down
	 */
	protected void shutdown() {
		if (context != null) {
			context.free();
		}
	}

	/**
	 * Set the driver DN
	 * @param driverDN The driver DN.
	 */
	public void setDriverDN(String driverDN) {
		this.driverDN = driverDN;
	}

	/**
	 * Return this processor's Driver DN
	 * @return The Driver DN.
	 */
	public String getDriverDN() {
		return driverDN;
	}


	/**
	 * Validate and process the passed document
	 *
	 * @param document The output XDS document
	 * @exception VRDException
	 */
	public void process(Document document)
		throws VRDException
	{
		// A null document is traced and ignored rather than treated as an error, so the caller
		// sees a normal return.
		if ( document == null )
		{
			tracer.trace( NO_DOCUMENT_RETURNED, messageSource );
			return;
		}

		// Only the first output element in the document is processed; any further output elements
		// are ignored.
		Element output = XdsUtil.getFirstElementByTagNameNS( document, null, "output" );
		if ( output == null )
		{
			tracer.trace( NO_TAG, messageSource, "output" );
			return;
		}

		tracer.trace( PROCESSING_RETURNED_DOCUMENT, messageSource );

		// Children are handled in document order, and a retry or fatal exception from one child
		// stops the rest from being processed.
		for (Node ch = output.getFirstChild(); ch != null; ch = ch.getNextSibling())
		{
			// Text, comment and other non-element children between commands are skipped.
			if (ch.getNodeType() == Node.ELEMENT_NODE)
			{
				// A command element
				try
				{
					processOperationElement((Element) ch);
				}
				catch ( VRDException ex )
				{
					// VRDException handling: all local exceptions will be
					// posted as status log entries.
					// Fatal and retry exceptions are rethrown
					if ( ex.isRetry() || ex.isFatal() )
					{
						// Retry and fatal exceptions leave this method so the caller can decide;
						// any other failure only affects its own command.
						throw ex;
					}
					else
					{
						StatusLog.log( ex );
					}
				}
			}
		}
	}

	/**
	 * Process a single element. Do not catch VRDExceptions. Let caller
	 * handle them.
	 */
	protected void processOperationElement( Element ch ) throws VRDException
	{
		String nodeName = ch.getNodeName();

		String dn = ch.getAttributeNS( null, "dest-dn" );
		// The returned class name is discarded, so this call has no effect on processing.
		ch.getAttributeNS( null, "class-name" );
		tracer.trace( PROCESSING_OPERATION_FOR, messageSource, nodeName, dn );

		/**
		 * retry loop: If the operation needs to be retried perform 60 retries.
		 * If the exception is thrown again, after the last retry, let the
		 * exception pass. Sleep between retries for RETRY_INTERVAL seconds.
		 */
		int retry = 0;
		// Each pass runs the command once; a successful pass breaks out, and only a retriable
		// exception loops back.
		while (true)
		{
			try {

				// Element names other than the four handled here fall through to the break and are
				// silently accepted.
				if (nodeName.equals("add-association"))
				{
					Entry destEntry = XdsUtil.getDestEntry(ch);
					if (destEntry == null)
						throw new VRDException(9040, ch
								.getNodeName(), "dest-dn");

					String assocValue = XdsUtil.getChildText(ch);
					Association.addAssociation(context, driverDN, destEntry,
							assocValue, 1);
				}
				else if (nodeName.equals("modify-association"))
				{
					Element[] assocs = XdsUtil.getChildElementsByTagNameNS(ch,
							null, "association");
					// Exactly two association children are required: the first is the old value
					// and the second is the new one.
					if (assocs.length != 2)
						throw new VRDException(
								9044,
								nodeName);

					String oldAssocValue = XdsUtil.getChildText(assocs[0]);
					String newAssocValue = XdsUtil.getChildText(assocs[1]);
					Association.modifyAssociation(context, driverDN,
							oldAssocValue, newAssocValue,
							1);
				}
				else if (nodeName.equals("remove-association"))
				{
					String assocValue = XdsUtil.getChildText(ch);
					// Removal is expressed as a modify to a null value with the last argument 0,
					// where add and modify pass 1.
					Association.modifyAssociation(context, driverDN, assocValue,
							null, 0);
				}
				else if (nodeName.equals("status"))
				{
					StatusLog.log(ch);
				}
				// Reached only when the command finished without an exception, ending the retry
				// loop.
				break;
			}
			catch (VRDException ex)
			{
				// Retriable exceptions are logged and retried up to RETRY_MAX
				// times; everything else is rethrown.

				if (retry < RETRY_MAX)
				{
					// Once retry reaches RETRY_MAX, even a retriable exception is rethrown, so a
					// command runs at most 61 times.
					if (ex.isRetry())
					{
						try
						{
							// sleep for a while between retries
							StatusLog.log(ex);
							// RETRY_MAX pauses of RETRY_INTERVAL seconds give up to 60 * 5 = 300
							// seconds of waiting.
							Thread.sleep(RETRY_INTERVAL * 1000);

							// trace the retry event
							tracer.trace(RETRYING_OPERATION_FOR, messageSource,
									nodeName, dn);

							// increment the retry counter and retry
							retry++;
							continue;
						}
						catch (InterruptedException e)
						{
						}
					}
				}

				// Also reached when the sleep is interrupted, so an interrupt ends retrying and
				// rethrows the original exception without restoring the interrupt flag.
				throw ex;
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Attributes:

	// the tracer
	protected EngineTrace tracer;

	// the associated JClient context
	private JCContext context;

	// the driver DN for this processor
	private String driverDN = "";

	// /////////////////////////////////////////////////////////////////////////
	// Message Source:
	// /////////////////////////////////////////////////////////////////////////

	/** Message key - no document was returned. **/
	final protected static String NO_DOCUMENT_RETURNED = "xot_ndocr";
	/** Message key - the given tag was not found in the output. **/
	final protected static String NO_TAG = "xot_notag";
	/** Message key - processing returned Xml document. **/
	final protected static String PROCESSING_RETURNED_DOCUMENT = "xot_pretdoc";
	/** Message key - processing an operation for an object. **/
	final protected static String PROCESSING_OPERATION_FOR = "xot_popfor";
	/** Message key - retrying an operation for an object. **/
	final protected static String RETRYING_OPERATION_FOR = "xot_ropfor";

	// For retriable messages see the VRDException.isRetry() function.
	// retry at most RETRY_MAX times, and sleep RETRY_INTERVAL seconds between
	// retries.
	protected final static int RETRY_MAX = 60;
	/**
	 * RETRY_INTERVAL is in seconds.
	 */
	protected final static int RETRY_INTERVAL = 5;

	protected static LocalizedMessageSource messageSource = new LocalizedMessageSource(
			"com.novell.nds.dirxml.engine.XmlOutputProcessor");
}
