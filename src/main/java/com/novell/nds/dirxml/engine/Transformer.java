package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.event.DSEAttributeValue;
import com.novell.nds.dirxml.engine.event.DSEAttributeValueFactory;
import com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor;
import com.novell.nds.dirxml.engine.rules.Filter;
import com.novell.nds.dirxml.engine.rules.RuleDynamicContext;
import com.novell.nds.dirxml.engine.rules.RuleProcessor;
import com.novell.nds.dirxml.engine.rules.RuleStaticContext;
import com.novell.nds.dirxml.engine.rules.XSLTRuleProcessor;
import com.novell.nds.dirxml.engine.rules.util.RuleUpgrader;
import com.novell.nds.dirxml.engine.rules.util.UpgradeException;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.xml.dom.DOMUtil;
import com.novell.xml.dom.DocumentFactory;
import com.novell.xml.dom.NodeImpl;
import com.novell.xml.util.NamespaceName;
import com.novell.xsl.Stylesheet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import novell.jclient.JCClassDef;
import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCPathValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An abstract class providing functionality and operations shared by the
 * publisher and subscriber transformers.
 */
public abstract class Transformer
{
	/************************************************************************
	 **
	 * Lifetime references
	 *
	 */

	/**
	 * The <code>Driver</code> that owns this <code>Transformer</code>.
	 */
	protected Driver          driver                  = null;

	/**
	 * The driver configuration.
	 */
	protected ConfigAbstraction registry;

	/**
	 * Reusable root element.
	 */
	protected Element         rootElement;

	/**
	 * Reusable JClient context.
	 */
	protected JCContext       context                 = null;

	/**
	 * Reusable engine tracer.
	 */
	protected EngineTrace     tracer;

	/**
	 * Reusable Filter object.
	 */
	protected Filter          filter;

	/**
	 * Set to one of <code>CHANNEL_SUBSCRIBER</code> or
	 * <code>CHANNEL_PUBLISHER</code> depending upon which concrete
	 * subclass of <code>Transformer</code> was used to construct the
	 * instance.
	 */
	protected final int       channel;

	/**
	 * Channel number to use when filtering.  See {@link Filter#getClassAttrs}.
	 */
	protected final int       filterChannel;

	/**
	 * The message source for the Transformer class.
	 */
	protected static LocalizedMessageSource messageSource     =
	    new LocalizedMessageSource("com.novell.nds.dirxml.engine.Transformer");

	/**
	 * Message localization key for the text of the ENGINE_CHANNEL
	 * channel.
	 */
	protected final static String ENGINE_CHANNEL                = "tt_engchan";

	/**
	 * Message localization key for the text of the SUBSCRIBER_CHANNEL
	 * channel.
	 */
	protected final static String SUBSCRIBER_CHANNEL            = "tt_subchan";

	/**
	 * Message localization key for the text of the PUBLISHER_CHANNEL
	 * channel.
	 */
	protected final static String PUBLISHER_CHANNEL             = "tt_pubchan";

	/**
	 * Message localization key for the text of the
	 * LOADING_INPUT_TRANSFORM trace message.
	 */
	protected final static String LOADING_INPUT_TRANSFORM       = "tt_lixform";

	/**
	 * Message localization key for the text of the
	 * LOADING_OUTPUT_TRANSFORM trace message.
	 */
	protected final static String LOADING_OUTPUT_TRANSFORM      = "tt_loxform";

	/**
	 * Message localization key for the text of the
	 * LOADING_MAPPING_TRANSFORM trace message.
	 */
	protected final static String LOADING_MAPPING_TRANSFORM     = "tt_lmxform";

	/**
	 * Message localization key for the text of the
	 * LOADING_CREATE_TRANSFORM trace message.
	 */
	protected final static String LOADING_CREATE_TRANSFORM      = "tt_lcxform";

	/**
	 * Message localization key for the text of the
	 * LOADING_MATCH_TRANSFORM trace message.
	 */
	protected final static String LOADING_MATCH_TRANSFORM       = "tt_laxform";

	/**
	 * Message localization key for the text of the
	 * LOADING_PLACEMENT_TRANSFORM trace message.
	 */
	protected final static String LOADING_PLACEMENT_TRANSFORM   = "tt_lpxform";

	/**
	 * Message localization key for the text of the
	 * LOADING_EVENT_TRANSFORM trace message.
	 */
	protected final static String LOADING_EVENT_TRANSFORM       = "tt_lexform";

	/**
	 * Message localization key for the text of the
	 * LOADING_COMMAND_TRANSFORM trace message.
	 */
	protected final static String LOADING_COMMAND_TRANSFORM     = "tt_ldxform";

	/**
	 * Message localization key for the text of the
	 * APPLYING_INPUT_TRANSFORM trace message.
	 */
	protected final static String APPLYING_INPUT_TRANSFORM      = "tt_aixform";

	/**
	 * Message localization key for the text of the
	 * APPLYING_OUTPUT_TRANSFORM trace message.
	 */
	protected final static String APPLYING_OUTPUT_TRANSFORM     = "tt_aoxform";

	/**
	 * Message localization key for the text of the
	 * APPLYING_INPUT_MAPPING_RULE trace message.
	 */
	protected final static String APPLYING_INPUT_MAPPING_RULE   = "tt_aimxform";

	/**
	 * Message localization key for the text of the
	 * APPLYING_OUTPUT_MAPPING_RULE trace message.
	 */
	protected final static String APPLYING_OUTPUT_MAPPING_RULE  = "tt_aomxform";

	/**
	 * Message localization key for the text of the NO_INPUT_TRANSFORM
	 * trace message.
	 */
	protected final static String NO_INPUT_TRANSFORM            = "tt_nixform";

	/**
	 * Message localization key for the text of the NO_OUTPUT_TRANSFORM
	 * trace message.
	 */
	protected final static String NO_OUTPUT_TRANSFORM           = "tt_noxform";

	/**
	 * Message localization key for the text of the NO_MAPPING_RULE
	 * trace message.
	 */
	protected final static String NO_MAPPING_RULE               = "tt_nmxform";

	/**
	 * Message localization key for the text of the
	 * APPLYING_COMMAND_TRANSFORM trace message.
	 */
	protected final static String APPLYING_COMMAND_TRANSFORM    = "tt_acxform";

	/**
	 * Message localization key for the text of the NO_COMMAND_TRANSFORM
	 * trace message.
	 */
	protected final static String NO_COMMAND_TRANSFORM          = "tt_ncxform";

	/**
	 * Message localization key for the text of the
	 * RESOLVING_ASSOCIATION_REFS trace message.
	 */
	protected final static String RESOLVING_ASSOCIATION_REFS    = "tt_rassref";

	/**
	 * Message localization key for the text of the
	 * FIXING_UP_ASSOCIATION_REFS trace message.
	 */
	protected final static String FIXING_UP_ASSOCIATION_REFS    = "tt_fuassref";

	/**
	 * Message localization key for the text of the FOUND_RULE trace
	 * message.
	 */
	protected final static String FOUND_RULE                    = "tt_frul";

	/**
	 * Message localization key for the text of the
	 * FOUND_DIRXMLSCRIPT_RULE trace message.
	 */
	protected final static String FOUND_DIRXMLSCRIPT_RULE       = "tt_fdsrul";

	/**
	 * Message localization key for the text of the
	 * FOUND_STYLESHEET_RULE trace message.
	 */
	protected final static String FOUND_STYLESHEET_RULE         = "tt_fsrul";

	/**
	 * Message localization key for the text of the
	 * ERROR_INIT_RULE_PROCESSOR trace message.
	 */
	protected final static String ERROR_INIT_RULE_PROCESSOR     = "tt_eirulp";

	/**
	 * Message localization key for the text of the RULE_NOT_FOUND
	 * trace message.
	 */
	protected final static String RULE_NOT_FOUND                = "tt_rulnf";

	/**
	 * Message localization key for the text of the
	 * PERFORMING_FILTERED_READ trace message.
	 */
	protected final static String PERFORMING_FILTERED_READ      = "tt_pfilrd";

	/**
	 * Message localization key for the text of the FILTERED_RESULT
	 * trace message.
	 */
	protected final static String FILTERED_RESULT               = "tt_filrdr";

	/**
	 * Message localization key for the text of the SYNTHETIC_ADD trace
	 * message.
	 */
	protected final static String SYNTHETIC_ADD                 = "tt_synadd";

	/**
	 * Message localization key for the text of the
	 * APPLYING_EVENT_TRANSFORM trace message.
	 */
	protected final static String APPLYING_EVENT_TRANSFORM      = "tt_aexform";

	/**
	 * Message localization key for the text of the NO_EVENT_TRANSFORM
	 * trace message.
	 */
	protected final static String NO_EVENT_TRANSFORM            = "tt_nexform";

	/**
	 * Message localization key for the text of the APPLYING_MATCHING_RULE
	 * trace message.
	 */
	protected final static String APPLYING_MATCHING_RULE        = "tt_amrule";

	/**
	 * Message localization key for the text of the NO_MATCHING_RULE
	 * trace message.
	 */
	protected final static String NO_MATCHING_RULE              = "tt_nmrule";

	/**
	 * Message localization key for the text of the MATCH_FOUND trace
	 * message.
	 */
	protected final static String MATCH_FOUND                   = "tt_mchfnd";

	/**
	 * Message localization key for the text of the NO_MATCH_FOUND trace
	 * message.
	 */
	protected final static String NO_MATCH_FOUND                = "tt_nmchfnd";

	/**
	 * Message localization key for the text of the APPLYING_CREATE_RULE
	 * trace message.
	 */
	protected final static String APPLYING_CREATE_RULE          = "tt_acrule";

	/**
	 * Message localization key for the text of the NO_CREATE_RULE trace
	 * message.
	 */
	protected final static String NO_CREATE_RULE                = "tt_ncrule";

	/**
	 * Message localization key for the text of the
	 * APPLYING_PLACEMENT_RULE trace message.
	 */
	protected final static String APPLYING_PLACEMENT_RULE       = "tt_aprule";

	/**
	 * Message localization key for the text of the NO_PLACEMENT_RULE
	 * trace message.
	 */
	protected final static String NO_PLACEMENT_RULE             = "tt_nprule";

	/**
	 * Message localization key for the text of the DO_MERGE trace
	 * message.
	 */
	protected final static String DO_MERGE                      = "tt_merge";

	/**
	 * Message localization key for the text of the MERGE_UPDATE_NDS
	 * trace message.
	 */
	protected final static String MERGE_UPDATE_NDS              = "tt_updnds";

	/**
	 * Message localization key for the text of the MERGE_UPDATE_APP
	 * trace message.
	 */
	protected final static String MERGE_UPDATE_APP              = "tt_updapp";

	/**
	 * Message localization key for the text of the UPGRADING_RULE trace
	 * message.
	 */
	protected final static String UPGRADING_RULE                = "tt_upgrule";

	/**
	 * Message localization key for the text of the FILTERING_NOTIFY
	 * trace message.
	 */
	protected final static String FILTERING_NOTIFY              = "tt_fltntfy";

	/**
	 * Message localization key for the text of the RESET_UPDATE_NDS
	 * trace message.
	 */
	protected final static String RESET_UPDATE_NDS              = "tt_rstnds";

	/**
	 * Message localization key for the text of the RESET_UPDATE_APP
	 * trace message.
	 */
	protected final static String RESET_UPDATE_APP              = "tt_rstapp";

	/**
	 * Message localization key for the text of the FOUND_NON_CLASS_ATTR
	 * trace message.
	 */
	protected final static String FOUND_NON_CLASS_ATTR          = "tt_aacfa";

	/**
	 * Message localization key for the text of the REJECTING_AUX_CLASS
	 * trace message.
	 */
	protected final static String REJECTING_AUX_CLASS           = "tt_aacrc";

	/**
	 * Message localization key for the text of the ADDING_AUX_CLASS
	 * trace message.
	 */
	protected final static String ADDING_AUX_CLASS              = "tt_aacac";

	/**
	 * Names for the mapping rules.
	 */
	protected final static String[] MAPPING_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.SchemaMappingRuleProcessor",
		"DirXML-MappingRule"
	};

	/**
	 * Names for the event transformation rule.
	 */
	protected final static String[] EVENT_TRANSFORMATION_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor",
		"DirXML-EventTransformationRule"
	};

	/**
	 * Names for the matching rule.
	 */
	protected final static String[] MATCHING_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor",
		"DirXML-MatchingRule"
	};

	/**
	 * Names for the create rule.
	 */
	protected final static String[] CREATE_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor",
		"DirXML-CreateRule"
	};

	/**
	 * Names for the placement rule.
	 */
	protected final static String[] PLACEMENT_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor",
		"DirXML-PlacementRule"
	};

	/**
	 * Names for the command transformation rule.
	 */
	protected final static String[] COMMAND_TRANSFORMATION_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor",
		"DirXML-CommandTransformationRule"
	};

	/**
	 * Names for the input transformation.
	 */
	protected final static String[] INPUT_TRANSFORMATION_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor",
		"DirXML-InputTransform"
	};

	/**
	 * Names for the output transformation.
	 */
	protected final static String[] OUTPUT_TRANSFORMATION_RULE =
	{
		"com.novell.nds.dirxml.engine.rules.DirXMLScriptProcessor",
		"DirXML-OutputTransform"
	};

	/**
	 * Name of the Public Key attribute.
	 */
	protected final static String PUBLIC_KEY = "Public Key";

	/**
	 * The input transformation.
	 */
	protected RuleProcessor inputTransformation = null;

	/**
	 * The output transformation.
	 */
	protected RuleProcessor outputTransformation = null;

	/**
	 * The event transformation rule.
	 */
	protected RuleProcessor eventTransformationRule = null;

	/**
	 * The matching rule.
	 */
	protected RuleProcessor matchingRule = null;

	/**
	 * The create rule.
	 */
	protected RuleProcessor createRule = null;

	/**
	 * The placement rule.
	 */
	protected RuleProcessor placementRule = null;

	/**
	 * The command transformation rule.
	 */
	protected RuleProcessor commandTransformationRule = null;

	/**
	 * Optional schema mapper for input.
	 */
	protected RuleProcessor inputMapper = null;

	/**
	 * Optional schema mapper for output.
	 */
	protected RuleProcessor outputMapper = null;

	/**
	 * Construction-time quick access channel name.
	 */
	private String channelName;

	/**
	 * Construction-time quick access root DN.
	 */
	private String rootDN;

	/**
	 * Error count
	 */
	private int iErrorCount;

	/**
	 * Warning count
	 */
	private int iWarningCount;

	void setRegistry(ConfigAbstraction registry) {
		this.registry = registry;
	}

	/**
	 * Returns an id for this transformer's channel.
	 *
	 * @return an id corresponding to the channel pdocessed by this transformer.
	 */
	public int getChannelID() { return channel; }

	/**
	 * Returns a descriptive name for this transformer's channel.
	 *
	 * @return the localized channel name
	 */
	public String getChannelName() { return channelName; }

	/**
	 * Returns a descriptive name for the specified transformer
	 * channel.
	 *
	 * @param channelID the numeric id of the channel.
	 * @return the localized channel name
	 */
	public static String getChannelName(int channelID)
	{
		String key;
		switch(channelID) {
		// The ids follow the constructor: 1 is subscriber, 2 is publisher, and anything else gets
		// the engine channel name.
		case Driver.CHANNEL_SUBSCRIBER:
			key = SUBSCRIBER_CHANNEL;
			break;
		case Driver.CHANNEL_PUBLISHER:
			key = PUBLISHER_CHANNEL;
			break;
		default:
			key = ENGINE_CHANNEL;
			break;
		}
		return messageSource.getMessageString(key);
	}

	public EngineTrace getTracer() { return tracer; }

	/**
	 * Constructs a transformer for the specified channel.
	 *
	 * @param registry the driver configuration.
	 * @param channel specifies which channel is active: 1 for the
	 * subscriber, 2 for the publisher.
	 * @param tracer the trace object to which this transformer will
	 * write Trace messages.
	 * @exception VRDException if initialization fails.
	 */
	Transformer(Driver driver, ConfigAbstraction registry, int channel,
				EngineTrace tracer)
		throws VRDException
	{
		this.driver = driver;
		this.registry = registry;
		this.channel = channel;
		// Channel 1 filters as channel 0; every other channel, so channel 2, filters as channel 1.
		this.filterChannel = this.channel == Driver.CHANNEL_SUBSCRIBER ? 0 : 1;

		// The channel is checked after the fields are set, so an invalid value still throws before
		// any filter or context work is done.
		if (this.channel != Driver.CHANNEL_SUBSCRIBER &&
			this.channel != Driver.CHANNEL_PUBLISHER)
		{
			String errMsg = "Transformer: channel must be CHANNEL_SUBSCRIBER or CHANNEL_PUBLISHER";
			throw new IllegalArgumentException(errMsg);
		}

		this.filter = this.registry.getFilter();
		channelName = getChannelName(this.channel);
		this.tracer = tracer;
		initTransformer();

		rootElement = null;
		// The leading backslash gives the tree root DN the same form as trustee values, so the
		// case-insensitive compare with rootDN matches them.
		rootDN = "\\" + this.registry.getTreeName();
	}

	/**
	 * Initializes this transformer's JClient context.
	 *
	 * @exception VRDException if anything goes wrong.
	 */
	protected void initTransformer()
		throws VRDException
	{
		// Get a new JCContext.  Shutdown() will free it.
		//
		context = registry.getContext();
	}

	/**
	 * Loads the driver's rules into this transformer.
	 *
	 * @throws VRDException if anything goes wrong.
	 */
	protected void loadDriverRules()
		throws VRDException
	{
		long channelRuleIDs[] = new long[1];

		// Load the input transformation.
		tracer.trace(LOADING_INPUT_TRANSFORM, messageSource, channelName);
		inputTransformation = newRuleProcessor(INPUT_TRANSFORMATION_RULE,
											   registry.getDriver(), false);

		// Load the output transformation.
		tracer.trace(LOADING_OUTPUT_TRANSFORM, messageSource, channelName);
		outputTransformation = newRuleProcessor(OUTPUT_TRANSFORMATION_RULE,
												registry.getDriver(), true);

		// Load the mappings.
		tracer.trace(LOADING_MAPPING_TRANSFORM, messageSource, channelName);
		inputMapper = newRuleProcessor(MAPPING_RULE, registry.getDriver(),
									   false);
		outputMapper = newRuleProcessor(MAPPING_RULE, registry.getDriver(),
										true);
	}

	/**
	 * Loads a channel's rules into this transformer.
	 *
	 * @throws VRDException if anything goes wrong.
	 */
	protected void loadChannelRules(Entry channelEntry, boolean primary)
		throws VRDException
	{
		if (channelEntry != null)
		{
			// Load the event transformation rule.
			tracer.trace(LOADING_EVENT_TRANSFORM, messageSource, channelName);
			eventTransformationRule = newRuleProcessor(EVENT_TRANSFORMATION_RULE,
													   channelEntry, primary);

			// Load the matching rule.
			tracer.trace(LOADING_MATCH_TRANSFORM, messageSource, channelName);
			matchingRule = newRuleProcessor(MATCHING_RULE, channelEntry, primary);

			// Load the create rule.
			tracer.trace(LOADING_CREATE_TRANSFORM, messageSource, channelName);
			createRule = newRuleProcessor(CREATE_RULE, channelEntry, primary);

			// Load the placement rule.
			tracer.trace(LOADING_PLACEMENT_TRANSFORM, messageSource, channelName);
			placementRule = newRuleProcessor(PLACEMENT_RULE, channelEntry, primary);

			// Load the command transformation rule.
			tracer.trace(LOADING_COMMAND_TRANSFORM, messageSource, channelName);
			commandTransformationRule =
				newRuleProcessor(COMMAND_TRANSFORMATION_RULE, channelEntry,
								 primary);
		}
	}

	/**
	 * Applies the input transformation and input mapping to an XDS
	 * document and resolves its association refs.
	 *
	 * @exception VRDException if anything goes wrong.
	 */
	Document applyInputTransformation(
		Document document,
		RuleDynamicContext dynamicContext)
		throws VRDException
	{
		Document transformedInput = document;

		// Apply the input transformation.
		//
		if (inputTransformation != null)
		{
			tracer.trace(APPLYING_INPUT_TRANSFORM,messageSource);
			transformedInput = inputTransformation.applyRules(
				transformedInput, dynamicContext);
			PersistentLog.logEvent(
				21,
				7,
				transformedInput.getDocumentElement());
		}
		else
		{
			tracer.trace(NO_INPUT_TRANSFORM, messageSource);
			PersistentLog.logEvent(
				21,
				7,
				messageSource.getMessageString(NO_INPUT_TRANSFORM));
		}

		// Apply the input mapping.
		//
		if (inputMapper != null)
		{
			tracer.trace(APPLYING_INPUT_MAPPING_RULE, messageSource);
			transformedInput = inputMapper.applyRules(
				transformedInput, dynamicContext);
			PersistentLog.logEvent(
				26,
				7,
				transformedInput.getDocumentElement());
		}
		else
		{
			tracer.trace(NO_MAPPING_RULE, messageSource);
			PersistentLog.logEvent(
				26,
				7,
				messageSource.getMessageString(NO_MAPPING_RULE));
		}

		// Resolve association refs.
		tracer.trace(RESOLVING_ASSOCIATION_REFS, messageSource);
		// The refs are resolved only after the input mapping. With true, refs that cannot be
		// resolved are removed.
		resolveAssociationRefs(transformedInput, true);

		return transformedInput;
	}

	/**
	 * Applies output transformation rules to a newly transformed XDS document
	 * before sending it to the connected system.
	 *
	 * @exception VRDException if anything goes wrong.
	 */
	Document applyOutputTransformation(
		Document document,
		RuleDynamicContext dynamicContext)
		throws VRDException
	{
		Document transformedOutput = document;

		// Add the association refs.
		tracer.trace(FIXING_UP_ASSOCIATION_REFS, messageSource);
		// The association refs are added to the original document before the output mapping and
		// transformation run.
		addAssociationRefs(document, false);

		// Apply the output mapping.
		//
		if (outputMapper != null)
		{
			tracer.trace(APPLYING_OUTPUT_MAPPING_RULE, messageSource);
			transformedOutput = outputMapper.applyRules(
				transformedOutput, dynamicContext);
			PersistentLog.logEvent(
				27,
				7,
				transformedOutput.getDocumentElement());
		}
		else
		{
			tracer.trace(NO_MAPPING_RULE, messageSource);
			PersistentLog.logEvent(
				27,
				7,
				messageSource.getMessageString(NO_MAPPING_RULE));
		}

		// Apply the output transformation.
		//
		if (outputTransformation != null)
		{
			tracer.trace(APPLYING_OUTPUT_TRANSFORM,messageSource);
			transformedOutput = outputTransformation.applyRules(
				transformedOutput, dynamicContext);
			PersistentLog.logEvent(
				22,
				7,
				transformedOutput.getDocumentElement());
		}
		else
		{
			tracer.trace(NO_OUTPUT_TRANSFORM, messageSource);
			PersistentLog.logEvent(
				22,
				7,
				messageSource.getMessageString(NO_OUTPUT_TRANSFORM));
		}

		return transformedOutput;
	}

	/**
	 * Creates the specified RuleProcessor. Rules linked through
	 * DirXML-NextTransformation are chained behind the first one, and
	 * the first one is returned. Returns null only if no rule is found
	 * in the specified Entry.
	 */
	RuleProcessor newRuleProcessor(
		String [] classNames,
		Entry entry,
		boolean primary)
		throws VRDException
	{
		String    className           = classNames[0];
		String    ruleName            = classNames[1];
		long      channelRuleIDs[]    = new long[1];
		HashSet   checkDuplicates     = new HashSet();
		RuleProcessor head = null;
		RuleProcessor tail = null;
		RuleStaticContext staticContext = driver.getStaticContext(primary);

		while(true)
		{
			// getRule reports the id of the rule through the array. It is reset to -1 before each
			// call so a stale id from the previous link is never used for the circular-chain
			// check.
			channelRuleIDs[0] = -1;
			Document ruleDoc = registry.getRule(entry, ruleName,
				channelRuleIDs);

			// Make sure there are no circular links.
			if (channelRuleIDs[0] != -1)
			{
				Long ruleID = new Long(channelRuleIDs[0]);
				// Seeing the same rule id twice means the NextTransformation links form a loop,
				// which would otherwise make this loop run forever.
				if (!checkDuplicates.contains(ruleID))
				{
					checkDuplicates.add(ruleID);
				}
				else
				{
					// A circular chaining of rules.
					throw new VRDException(9023, className);
				}
			}

			if (ruleDoc == null)
			{
				if (head == null)
				{
					tracer.trace(RULE_NOT_FOUND, messageSource);
				}

				// The end of the chain. This returns null only when not even the first rule
				// exists.
				return head;
			}

			RuleProcessor ruleProc;
			try
			{
				ruleDoc = checkUpgradeRule(ruleDoc, primary);
				if (isStyleSheet(ruleDoc))
				{
					tracer.trace(FOUND_STYLESHEET_RULE, messageSource);
					ruleProc = new XSLTRuleProcessor(
						ruleDoc.getDocumentElement(), staticContext);
				}
				else if (!isDirXMLScript(ruleDoc))
				{
					tracer.trace(FOUND_RULE, messageSource);
					Class[] argClasses =
					{
						Class.forName("org.w3c.dom.Element"),
						Class.forName(
							"com.novell.nds.dirxml.engine.rules.RuleStaticContext")
					};
					Class ruleClass = Class.forName(className);
					Constructor ruleConstructor =
						ruleClass.getConstructor(argClasses);
					try
					{
						ruleProc = (RuleProcessor)
							ruleConstructor.newInstance(
								new Object[]{ruleDoc.getDocumentElement(),
											 staticContext});
					}
					catch (InvocationTargetException e)
					{
						// Unwraps the constructor's own exception, so the Throwable handler below
						// wraps the real cause instead of the reflection wrapper.
						throw e.getTargetException();
					}
				}
				else
				{
					tracer.trace(FOUND_DIRXMLSCRIPT_RULE, messageSource);
					ruleProc = new DirXMLScriptProcessor(
							ruleDoc.getDocumentElement(), staticContext);
				}

				if (head == null)
				{
					head = ruleProc;
				}

				if (tail != null)
				{
					tail.setNextRule(ruleProc);
				}

				tail = ruleProc;
				// The next link is looked up on the entry of the rule just loaded.
				entry = new Entry(channelRuleIDs[0]);
				ruleName = "DirXML-NextTransformation";
			}
			catch(VRDException e)
			{
				tracer.trace(ERROR_INIT_RULE_PROCESSOR, messageSource);
				throw e;
			}
			catch(Throwable t)
			{
				tracer.trace(ERROR_INIT_RULE_PROCESSOR, messageSource);
				throw new VRDException(t);
			}
		}
	} // newRuleProcessor

	// Return true if this rule is in the form of an XSLT stylesheet.
	boolean isStyleSheet(Document rule)
	{
		Element ruleRoot = rule.getDocumentElement();
		NamespaceName nsURI = DOMUtil.getNamespaceName(ruleRoot);
		String nodeName = DOMUtil.getLocalName(ruleRoot);

		return (nsURI.equals(Stylesheet.NAMESPACE)) &&
			(nodeName.equals("stylesheet") || nodeName.equals("transform"));
	}

	// Return true if this rule is in dirxmlScript.dtd format.
	boolean isDirXMLScript(Document rule)
	{
		Element ruleRoot = rule.getDocumentElement();
		NamespaceName nsURI = DOMUtil.getNamespaceName(ruleRoot);
		String nodeName = DOMUtil.getLocalName(ruleRoot);

		return ruleRoot.getNamespaceURI() == null &&
			ruleRoot.getLocalName().equals("policy");
	}

	/**
	 * Upgrades create, placement and matching rules in the older format
	 * to DirXML Script. Other rules are returned unchanged.
	 *
	 * Returns the transformed rule
	 * throws VRDException
	 */
	Document checkUpgradeRule(Document document, boolean primary)
		throws VRDException
	{
		Document newDocument = document;

		Element rootElement = newDocument.getDocumentElement();
		if ( rootElement.getNamespaceURI() == null &&
			 ( rootElement.getLocalName().equals("create-rules") ||
			   rootElement.getLocalName().equals("placement-rules") ||
			   rootElement.getLocalName().equals("matching-rules") ) )
		{
			// This rule is in dirxml.dtd form.
			// Update it to dirxmlScript.dtd form.

			if (rootElement.getLocalName().equals("placement-rules"))
			{
				extractDNFormat(rootElement, primary);
			}

			tracer.trace(UPGRADING_RULE, messageSource);

			tracer.pushIndent(1);
			try
			{
				RuleUpgrader ruleTool = new RuleUpgrader(
					new SyntaxProviderImpl());
				newDocument = ruleTool.upgradeRules(
					newDocument);
			}
			catch (UpgradeException e)
			{
				// The base URI is only known for NodeImpl documents; for any other document the
				// error message carries an empty string.
				String baseuri = "";
				if (document instanceof NodeImpl)
				{
					baseuri = ((NodeImpl) document).getBaseURI();
				}
				throw new VRDException(9132, baseuri, e.getMessage());
			}
			finally
			{
				tracer.popIndent();
			}
		}

		return newDocument;

	} // checkUpgradeRule

	/**
	 *	Extract the application dn format from rule and
	 *	set up Driver to translate DNs to/from that format
	 * throws VRDException
	 */
	void extractDNFormat(Element rootElement, boolean primary) throws VRDException
	{
		char[] appDelims = null;

		String aDNformatValue = rootElement.getAttributeNS(null, primary ?
			"dest-dn-format" : "src-dn-format");
		// An explicit DN format takes priority over explicit delimiters, and an unknown format or
		// invalid delimiters abort the load. With neither attribute present the driver's
		// delimiters stay as they are.
		if (aDNformatValue.length() != 0)
		{
			String delims = XdsDN.getDelims(aDNformatValue);
			if (delims != null)
			{
				appDelims = delims.toCharArray();
			}
			else
			{
				throw new VRDException(9034, aDNformatValue);
			}
		}
		else
		{
			String aDNdelimsValue = rootElement.getAttributeNS(null, primary ?
				"dest-dn-delims" : "src-dn-delims");
			if (aDNdelimsValue.length() != 0)
			{
				char[] delims = aDNdelimsValue.toCharArray();
				if (XdsDN.validateDelims(delims))
				{
					appDelims = delims;
				}
				else
				{
					throw new VRDException(9035, aDNdelimsValue);
				}
			}
		}

		// Update the driver object with this information
		if (appDelims != null)
			driver.setAppDNDelims(appDelims, 3);
	}

	/**
	 * Applies input filtering for attributes qualified with notify=true
	 */
	Document applyNotifyAndResetFilters(
		Document document,
		RuleDynamicContext dynamicContext)
	{
		Document filteredDocument = null;
		ArrayList resetList = new ArrayList();

		tracer.trace(FILTERING_NOTIFY, messageSource);
		filteredDocument = filter.filterNotifyAttrs(
			document, filterChannel, resetList);

		if (resetList.size() > 0)
		{
			generateAttrResets(resetList, dynamicContext);
		}

		return filteredDocument;
	}

	/**
	 * Generate and process reset synchronization operations for
	 * the attributes reported by the notify filter.
	 *
	 * @param resetList a list of Filter.ResetItems.
	 */
	void generateAttrResets(List resetList, RuleDynamicContext dynamicContext)
	{
		for (int i = 0; i < resetList.size(); ++i)
		{
			Filter.ResetItem item = (Filter.ResetItem) resetList.get(i);
			Document sourceDoc = null;

			// For an add, use an empty instance instead of reading the
			// object, so that every reset attribute loses its values.

			boolean addDoc = item.getOpName().equals("add");

			if (addDoc)
			{
				sourceDoc = DocumentFactory.newDocument();
				sourceDoc.appendChild(sourceDoc.createElementNS(null, "instance"));
			}

			try
			{
				// Create a document using the results of
				// attribute read as the instance.

				sourceDoc = createSingleInputMergeDocument(
					item.getEntry(), item.getAssociation(), item.getClassName(),
					item.getAttrNames(), dynamicContext.destQueryProcessor0,
					filterChannel == 1, sourceDoc, null);
			}
			catch (VRDException e)
			{
				continue;
			}

			// On filter channel 0, optimize the modify against the source
			// right away and drop it if nothing is left.
			if (filterChannel == 0)
			{
				try {
					sourceDoc = optimizeModify(
						sourceDoc, dynamicContext.srcQueryProcessor0, true);
				}
				catch (VRDException e) {}

				// optimizeModify returns null when the modify changes nothing, and that reset is
				// then dropped.
				if (sourceDoc == null)
					continue;
			}

			// Pass the result on to the correct channel.
			processReset(sourceDoc, item.getEntry(), dynamicContext);
		}
	}

	/**
	 * Add the given document to the operation queue. May merge any
	 * operations for reset synchronization.
	 */
	protected abstract void processReset(
		Document sourceDoc,
		Entry entry,
		RuleDynamicContext dynamicContext);

	/**
	 * Replaces the modify in the given XDS with an add built from a
	 * read of the whole object.
	 *
	 * @param deltaXDS an XDS containing the modify operation.
	 */
	Document convertModifyToAdd(
		Document deltaXDS,
		XdsQueryProcessor queryProcessor,
		boolean src,
		OperationData outOpData)
		throws VRDException
	{
		Document result = deltaXDS;
		Element modifyOp = XdsUtil.getFirstElementByTagNameNS(
			deltaXDS, null, "modify");
		if (modifyOp != null)
		{
			// Perform a query on the entire object so that we can convert
			// the <modify> to an <add>.  Only the attrs passing the filter
			// are read.
			Element input = null;
			Element parentOp = (Element)modifyOp.getParentNode();
			Entry srcEntry = null;
			String associationValue = null;

			String className =
				modifyOp.getAttributeNS(null, "class-name");
			String eventID =
				modifyOp.getAttributeNS(null, "event-id");
			JCTimestamp modifyTimestamp =
				XdsUtil.getJCTimestamp(modifyOp);

			if (src)
			{
				associationValue = XdsUtil.getAssociationValue(modifyOp);
			}
			else
			{
				srcEntry = XdsUtil.getSrcEntry(modifyOp);
			}

			String[] filterAttrs = filter.getClassAttrs(
				className, filterChannel, 2, false);
			// If the read returns no instance, readObject throws before input is used, so input is
			// never null here.
			input = XdsUtil.getFirstElementByTagNameNS(
				readObject(srcEntry, associationValue, className, filterAttrs,
						   queryProcessor, false), null, "instance");

			// Here we set up the src-dn.
			if (input.getAttributeNS(null, "src-dn").length() == 0)
			{
				input.setAttributeNS(
					null, "src-dn",
					modifyOp.getAttributeNS(null, "src-dn"));
			}

			// Clone the instance over the modify operation.
			Element cloneInput = (Element)XdsUtil.cloneSubtree(
				deltaXDS, input);
			if (eventID.length() > 0)
				cloneInput.setAttributeNS(null, "event-id", eventID);

			// The modify is replaced in place by the cloned instance, which convertInstanceToAdd
			// then renames into the add.
			parentOp.replaceChild(cloneInput, modifyOp);

			DOMUtil.addNamespaceDecls(cloneInput);
			result = convertInstanceToAdd(
				deltaXDS, modifyTimestamp, outOpData);
		}
		return result;
	}

	/**
	 * Converts the instance into an add.  An optional timestamp is
	 * used to drop non-naming values which were changed after that
	 * timestamp.
	 */
	Document convertInstanceToAdd(
		Document deltaXDS,
		JCTimestamp instanceTimestamp,
		OperationData outOpData)
	{
		Element instanceOp = XdsUtil.getFirstElementByTagNameNS(
			deltaXDS, null, "instance");
		if (instanceOp != null)
		{
			Element attr;
			// Each pass takes the first remaining attr child, so every handled attr must either be
			// renamed to add-attr or removed, or this loop never ends.
			while( (attr = XdsUtil.getFirstChildElementByTagNameNS(
				instanceOp, null, "attr")) != null)
			{
				// If the instance has a time stamp to compare we will only
				// want to consider values which were touched before the
				// instance.  Scan for values which are after the instance's
				// time stamp.  Remove that value and if no value remains
				// remove the attr.
				if (instanceTimestamp != null)
				{
					Element values[] = XdsUtil.getChildElementsByTagNameNS(
						attr, null, "value");
					int valCount = values.length;
					for(int i = 0; i < values.length; i++)
					{
						// Values without a timestamp are kept.
						JCTimestamp valueTime = XdsUtil.getJCTimestamp(values[i]);
						// A value is dropped only when it has a timestamp, is not a naming value
						// and is strictly later than the instance timestamp. Seconds are compared
						// first and the event counter breaks ties: with both at the same second, a
						// value at event 5 is dropped against an instance at event 3, while one at
						// event 3 is kept.
						if (valueTime != null && !values[i].getAttributeNS(null, "naming").equals("true") &&
							( valueTime.seconds.after(instanceTimestamp.seconds) ||
							  valueTime.seconds.equals(instanceTimestamp.seconds) &&
							  valueTime.event > instanceTimestamp.event
								)
							)
						{
							attr.removeChild(values[i]);
							valCount--;
						}
					}
					// valCount starts at the number of values and drops once per removed value, so
					// zero means every value was newer than the instance and the whole attr goes;
					// continue skips the rename because the attr is no longer in the instance.
					if (valCount == 0)
					{
						instanceOp.removeChild(attr);
						continue;
					}
				}

				XdsUtil.renameElementNS(attr, null, "add-attr");
			}

			// Remove the event id from the instance.
			instanceOp.removeAttributeNS(null, "event-id");

			if (outOpData != null)
				outOpData.setTo(instanceOp);
			XdsUtil.renameElementNS(instanceOp, null, "add");
		}

		if (tracer.getLevel() > 1)
		{
			tracer.trace(SYNTHETIC_ADD, messageSource);
			tracer.trace(deltaXDS);
		}

		return deltaXDS;
	}

	/**
	 * Renames add operations to instance and their add-attr children
	 * to attr.
	 */
	Document convertAddToInstance(
		Document deltaXDS)
	{
		Element addOp;
		while((addOp = XdsUtil.getFirstElementByTagNameNS(
			deltaXDS, null, "add")) != null)
		{
			Element addAttr;
			while((addAttr = XdsUtil.getFirstChildElementByTagNameNS(
				addOp, null, "add-attr")) != null)
			{
				XdsUtil.renameElementNS(addAttr, null, "attr");
			}

			XdsUtil.renameElementNS(addOp, null, "instance");
		}

		return deltaXDS;
	}

	/**
	 * Queries a single object by entry or association and returns the
	 * result.
	 *
	 * @param entry the entry to read, or null.
	 * @param association the association to read, or null.
	 * @param className the class of the object.
	 * @param ruleAttrs the attributes to read.
	 * @param trusted true to read Object Class as well.
	 * @exception VRDException if no instance is returned.
	 */
	Document readObject(
		Entry entry,
		String association,
		String className,
		String[] ruleAttrs,
		XdsQueryProcessor queryProcessor,
		boolean trusted)
		throws VRDException
	{
		Element input = NdsDtd.createDoc("input");
		Document inputDoc = input.getOwnerDocument();

		Element queryElem = inputDoc.createElementNS(null, "query");
		input.appendChild(queryElem);
		queryElem.setAttributeNS(null, "scope",
			"entry");
		if (entry != null) {
			XdsUtil.setDestEntry(queryElem, entry);
		}

		if (association != null) {
			Element assoc = inputDoc.createElementNS(null, "association");
			XdsUtil.setNodeText(assoc, association);
			queryElem.appendChild(assoc);
		}

		if (className != null) {
			queryElem.setAttributeNS(null, "class-name", className);
			// Object Class is added only when attributes were listed and trusted is set.
			if (ruleAttrs != null) {
				for (int i = 0; i < ruleAttrs.length; i++) {
					Element readAttr = inputDoc.createElementNS(null, "read-attr");
					readAttr.setAttributeNS(null, "attr-name", ruleAttrs[i]);
					queryElem.appendChild(readAttr);
				}
				if (trusted) {
					Element objectClassElem = inputDoc.createElementNS(null, "read-attr");
					objectClassElem.setAttributeNS(null, "attr-name", "Object Class");
					queryElem.appendChild(objectClassElem);
				}
			}
		}

		tracer.trace(PERFORMING_FILTERED_READ, messageSource,
			(entry != null) ? entry.getDN() : association);
		tracer.trace(inputDoc);

		Document resultDoc = queryProcessor.query(inputDoc);

		// Failure with a retry status element reports that status text (9006). Failure without one
		// reports the DN or association that was not found (9024).
		if (resultDoc == null ||
			XdsUtil.getFirstElementByTagNameNS(resultDoc,
			null, "instance") == null)
		{
			String dn;
			if (entry != null)
				dn = entry.getDN();
			else
				dn = association;

			Element statusElem = XdsUtil.getFirstElementByTagNameWithAttrValueNS(
				resultDoc, null, "status", null, "level", "retry");
			if (statusElem == null)
			{
				throw new VRDException(9024, dn);
			}
			else
			{
				throw new VRDException(9006,
					XdsUtil.getNodeText(statusElem));
			}
		}

		if (tracer.getLevel() > 1)
		{
			tracer.trace(FILTERED_RESULT, messageSource);
			tracer.trace(resultDoc);
		}

		return resultDoc;
	}

	/**
	 * Creates merge documents for both channels. Element 0 and element 1
	 * of the returned array are the modifies for filter channel 0 and
	 * filter channel 1; either may be null.
	 *
	 * @param sourceEntry the entry of the object.
	 * @param association an association.
	 * @param className the class of the object created for merge.
	 * @exception VRDException if anything goes wrong.
	 */
	Document[] createMergeDocuments(
		Entry sourceEntry,
		XdsQueryProcessor sourceQueryProcessor,
		Document ruleChannelDoc,
		String association,
		XdsQueryProcessor destQueryProcessor,
		Document ruleChannelDoc2,
		String className,
		OperationData outOpData)
		throws VRDException
	{
		// Determine the attributes to read for each channel
		String[] subscriberAttrs = filter.getClassAttrs(
			className, 0, 0, true);
		String[] publisherAttrs = filter.getClassAttrs(
			className, 1, 0, true);
		int subscriberCount = subscriberAttrs.length;

		// If the only item is empty string, set to 0
		if (subscriberCount == 1 && subscriberAttrs[0].length() == 0)
			subscriberCount = 0;

		int publisherCount = publisherAttrs.length;
		// If the only item is empty string, set to 0
		if (publisherCount == 1 && publisherAttrs[0].length() == 0)
			publisherCount = 0;

		Document [] results = { null, null };
		// When only the subscriber side has merge attributes, its values go out as the filter
		// channel 1 document; when only the publisher side has them, they go out as the channel 0
		// document.
		if (subscriberCount > 0 && publisherCount == 0)
			results[1] = createSingleInputMergeDocument(
				sourceEntry, association, className, subscriberAttrs,
				sourceQueryProcessor,
				true, ruleChannelDoc, outOpData);

		if (subscriberCount == 0 && publisherCount > 0)
			results[0] = createSingleInputMergeDocument(
				sourceEntry, association, className, publisherAttrs,
				destQueryProcessor,
				false, ruleChannelDoc2, outOpData);

		if (subscriberCount > 0 && publisherCount > 0)
		{
			boolean publisherAssoc = true;
			boolean subscriberAssoc = false;

			Element sourceElem[] = {null};
			Element destElem[] = {null};
			HashMap subscriberValues =
				readAttributesIntoTable(
					sourceEntry, association, className, subscriberAttrs,
					sourceQueryProcessor,
					publisherAssoc, ruleChannelDoc,
					false, destElem);
			HashMap publisherValues =
				readAttributesIntoTable(
					sourceEntry, association, className, publisherAttrs,
					destQueryProcessor,
					subscriberAssoc, ruleChannelDoc2,
					false, sourceElem);

			// Ensure that the same value is not included on both sides of the
			// merge.
			removeDuplicateValues(
				subscriberValues, publisherValues, className, true);

			HashMap[] removeAllOps =
				createRemoveAllTables(className);

			// The values were decrypted when read so they could be compared; they are encrypted
			// again here, each with the key of its own side, before being put into the documents.
			encryptSensitiveData(publisherValues, true);
			encryptSensitiveData(subscriberValues, false);

			results[0] = modifyFromTables(
				null, removeAllOps[0], publisherValues,
				sourceEntry, null, className, outOpData, false, true, sourceElem[0]);

			results[1] = modifyFromTables(
				null, removeAllOps[1], subscriberValues,
				sourceEntry, association, className, outOpData, true, true, destElem[0]);
		}

		// Optimize the first document against the source.

		if (results[0] != null)
		{
			results[0] = optimizeModify(
				results[0], sourceQueryProcessor, true);
		}

		return results;
	}

	// Helper method - for a given channel and attribute name, decide
	// whether this engine should treat this attribute as single valued
	// -- useful for single-valued merge.
	private boolean isAttrSingleValued(
		String className, String attrName, boolean isOutput)
	{
		try
		{
			if (isOutput)
			{
				return (SchemaCache.getAttributeDef(attrName).getConstraints() &
					1L) != 0L;
			}
			else
			{
				return ((registry.getAppSchema().getAttrDef(className,
					attrName).flags & 2) == 0);
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Creates a single merge modify document from the attribute values
	 * of one side. Used by <code>createMergeDocuments</code> and for
	 * reset synchronization.
	 *
	 * @param sourceEntry the entry of the object.
	 * @param association an association.
	 * @param className the class of the object created for merge.
	 * @param initialAttrs a list of initial attributes to include.
	 * @param publisherSide true to read by entry, false to read by
	 * association.
	 * @param sourceDoc an optional document to use, rather than reading
	 * the object.
	 * @param outOpData optional operation data to append to the returned
	 * operation.
	 * @exception VRDException if anything goes wrong.
	 */
	private Document createSingleInputMergeDocument(
		Entry sourceEntry,
		String association,
		String className,
		String[] initialAttrs,
		XdsQueryProcessor queryProcessor,
		boolean publisherSide,
		Document sourceDoc,
		OperationData outOpData)
		throws VRDException
	{
		Document result = sourceDoc;
		if (result == null)
		{
			if (publisherSide)
			{
				result = readObject(
					sourceEntry, null, className,
					initialAttrs, queryProcessor, false);
			}
			else
			{
				result = readObject(
					null, association, className,
					initialAttrs, queryProcessor, false);
			}
		}

		Element existElem =
			XdsUtil.getFirstElementByTagNameNS(
				result, null, "instance");
		HashSet attrNames = new HashSet();
		Element mergeOp = NdsDtd.createDoc("input");
		Document mergeDoc = mergeOp.getOwnerDocument();

		Element modifyOp = mergeDoc.createElementNS(null, "modify");
		modifyOp.setAttributeNS(null, "class-name", className);
		mergeOp.appendChild(modifyOp);

		// Graft the entry information of the instance into the merge
		// operation.

		if (publisherSide)
		{
			Element assoc = mergeDoc.createElementNS(null, "association");
			XdsUtil.setNodeText(assoc, association);
			modifyOp.appendChild(assoc);
			XdsUtil.setSrcEntry(modifyOp, sourceEntry);
			XdsUtil.copyAttributeNS(
				existElem, null, "qualified-src-dn", modifyOp);
		}
		else
		{
			XdsUtil.setDestEntry(modifyOp, sourceEntry);
			Element assoc = XdsUtil.getFirstChildElementByTagNameNS(
				existElem, null, "association");
			if (assoc != null)
			{
				XdsUtil.graftSubtree(modifyOp, assoc);
			}
			XdsUtil.copyAttributeNS(
				existElem, null, "src-dn", modifyOp);
			XdsUtil.copyAttributeNS(
				existElem, null, "src-entry-id", modifyOp);
			XdsUtil.copyAttributeNS(
				existElem, null, "qualified-src-dn", modifyOp);
		}

		// Walk all of the attr elements of the instance and add their
		// values to the modify element.

		Element[] attrElems = XdsUtil.getChildElementsByTagNameNS(
			existElem, null, "attr");

		for (int i = 0; i < attrElems.length; ++i)
		{
			String attrName = attrElems[i].getAttributeNS(null, "attr-name");
			CaseIgnoreStringKey attrName2 = new CaseIgnoreStringKey(attrName);
			boolean attrSingleValued = isAttrSingleValued(
				className, attrName, !publisherSide);

			Element modifyAttr;

			// The first attr element with a given name, compared ignoring case, opens a
			// modify-attr that starts with remove-all-values, so the merge replaces the values on
			// the other side instead of adding to them.
			if (!attrNames.contains(attrName2))
			{
				modifyAttr = mergeDoc.createElementNS(
					null, "modify-attr");
				modifyAttr.setAttributeNS(null, "attr-name",
					attrName);
				modifyOp.appendChild(modifyAttr);
				attrNames.add(attrName2);

				// Always remove all values for the first discovered value
				// of an attribute.

				Element removeAllValues =
					mergeDoc.createElementNS(null, "remove-all-values");
				modifyAttr.appendChild(removeAllValues);
			}
			else
			{
				// If attribute is single valued, discard everything but
				// the first value.

				modifyAttr = XdsUtil.getFirstChildElementByTagNameWithAttrValueIgnoreCaseNS(
					modifyOp, null, "modify-attr", null, "attr-name", attrName);
				// A single-valued attribute that already has a value skips any later attr elements
				// of the same name.
				if (attrSingleValued &&
					XdsUtil.getFirstElementByTagNameNS(
						modifyAttr, null, "value") != null)
				{
					continue;
				}
			}

			Element addValue = mergeDoc.createElementNS(null, "add-value");
			modifyAttr.appendChild(addValue);

			// If the attribute is single valued, then grab the first
			// value in the list of values and break from the loop.

			Element[] values =
				XdsUtil.getChildElementsByTagNameNS(
					attrElems[i], null, "value");

			for (int j = 0; j < values.length; ++j)
			{
				XdsUtil.graftSubtree(addValue, values[j]);
				if (attrSingleValued)
				{
					break;
				}
			}
		}

		// Remove all values of the requested attributes that the
		// instance did not contain.

		for(int i = 0; i < initialAttrs.length; i++)
		{
			if (!attrNames.contains(new CaseIgnoreStringKey(initialAttrs[i])))
			{
				Element modifyAttr = mergeDoc.createElementNS(
					null, "modify-attr");
				modifyAttr.setAttributeNS(null, "attr-name",
					initialAttrs[i]);
				modifyOp.appendChild(modifyAttr);

				Element removeAllValues = mergeDoc.createElementNS(
					null, "remove-all-values");
				modifyAttr.appendChild(removeAllValues);
			}
		}

		modifyOp.setAttributeNS(null, "from-merge", "true");

		if (outOpData != null)
			outOpData.setTo(modifyOp);

		DOMUtil.addNamespaceDecls(modifyOp);

		return mergeDoc;
	}

	/**
	 * Reads attribute values into a table keyed by attribute name.
	 * Utilized for merge and optimizing modify.
	 */
	private HashMap readAttributesIntoTable(
		Entry entry,
		String association,
		String className,
		String[] filterAttrs,
		XdsQueryProcessor queryProcessor,
		boolean primary,
		Document ruleChannelDoc,
		boolean trustedProcess,
		Element[] instanceOut)
		throws VRDException
	{
		Document result = ruleChannelDoc;
		if (result == null)
		{
			if (primary)
			{
				result = readObject(
					entry, null, className,
					filterAttrs, queryProcessor, trustedProcess);
			}
			else
			{
				result = readObject(
					null, association, className,
					filterAttrs, queryProcessor, trustedProcess);
			}
		}

		Element instance = XdsUtil.getFirstElementByTagNameNS(
			result, null, "instance");
		if (instanceOut != null)
		{
			instanceOut[0] = instance;
		}

		HashMap table = new HashMap();

		Element[] attrs = XdsUtil.getChildElementsByTagNameNS(
			instance, null, "attr");

		// Scratch element for converting decrypted values back to XML;
		// created on the first sensitive attribute.
		Element useOpXML = null;
		for (int i = 0; i < attrs.length; i++)
		{
			String attrName = attrs[i].getAttributeNS(null, "attr-name");
			CaseIgnoreStringKey attrKey = new CaseIgnoreStringKey(attrName);
			// Sensitive attribute values are decrypted before they are
			// stored in the table.
			boolean isOpaque = Driver.isSensitiveData(
				attrName);

			// We have at least one attr that will need data converted to xml
			if (useOpXML == null && isOpaque)
			{
				// The scratch element is created only once, on the first sensitive attribute, and
				// every decrypted value is moved out of it straight away so the next one lands as
				// its first child.
				useOpXML = result.createElementNS(null, "bogus");
			}

			AttrEntry attrEntry = (AttrEntry)table.get(attrKey);
			if (attrEntry == null)
			{
				attrEntry = new AttrEntry(attrName,
										  result.createDocumentFragment());
				table.put(attrKey, attrEntry);
			}

			Element values[] = XdsUtil.getChildElementsByTagNameNS(
				attrs[i], null, "value");
			for(int j = 0; j < values.length; j++)
			{
				if (isOpaque)
				{
					DSEAttributeValue attrValue =
						DSEAttributeValueFactory.createValue(
							attrName, values[j]);
					// The primary side decrypts with the out key and the other side with the in
					// key; encryptSensitiveData uses the keys the other way round for the same
					// side flag.
					attrValue.decrypt(((primary) ? driver.getOutKey() : driver.getInKey()));
					attrValue.toXML(useOpXML);
					Element newElem = (Element)useOpXML.getFirstChild();
					useOpXML.removeChild(newElem);
					// ACL values are normalized before they go into the table, so trustee [Root]
					// and [Self] forms compare equal across both sides.
					if (attrName.equalsIgnoreCase("ACL"))
						normalizeACL(newElem);
					attrEntry.addValue(newElem);
				}
				else
				{
					if (attrName.equalsIgnoreCase("ACL"))
					{
						// Turn trustees naming the tree root or the object
						// itself into "[Root]" or "[Self]".
						normalizeACL(values[j]);
					}
					attrEntry.addValue(values[j]);
				}
			}
		}
		return table;
	}

	private void normalizeACL(Element acl)
	{
		Element trustee = XdsUtil.getFirstChildElementByTagNameWithAttrValueNS(
			acl, null, "component", null,
			"name", "trustee");

		if (trustee != null)
		{
			String trusteeDN = XdsUtil.getNodeText(trustee);
			if (trusteeDN.equalsIgnoreCase(rootDN))
			{
				XdsUtil.setNodeText(
					trustee,
					"\\[Root]");
			}
			else
			{
				Element nodeElem =
					XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(
						acl, "*", "*", null,
						"src-dn");
				if (nodeElem != null &&
					trusteeDN.equalsIgnoreCase(
						nodeElem.getAttributeNS(null, "src-dn")))
				{
					XdsUtil.setNodeText(
						trustee,
						"\\[Self]");
				}
			}
		}
	}

	/**
	 * Removes values present in both tables from both tables.  For
	 * merges, single-valued attributes are additionally reduced to
	 * one side.
	 */
	private void removeDuplicateValues(
		HashMap subscriberValues, HashMap publisherValues,
		String className, boolean addAttrOperations)
		throws VRDException
	{
		Iterator subscriberNameIterator = subscriberValues.keySet().iterator();
		while( subscriberNameIterator.hasNext() )
		{
			CaseIgnoreStringKey subAttrName =
				(CaseIgnoreStringKey)subscriberNameIterator.next();
			AttrEntry subAttr =
				(AttrEntry)subscriberValues.get(subAttrName);
			AttrEntry pubAttr =
				(AttrEntry)publisherValues.get(subAttrName);
			if (pubAttr == null)
			{
				continue;
			}

			// Cycle through the values removing all of the values
			// from both sides that have the same value.

			boolean removedValue = false;
			Node subAttrValue = subAttr.xmlValues.getFirstChild();
			while (subAttrValue != null)
			{
				Node nextValue = subAttrValue.getNextSibling();

				// The next sibling is saved first because removeValue detaches the node from its
				// fragment.
				if (pubAttr.removeValue((Element)subAttrValue))
				{
					removedValue = true;
					subAttr.removeValue((Element)subAttrValue);
				}
				subAttrValue = nextValue;
			}

			if (addAttrOperations)
			{
				// If both sides are single valued, clear the second table
				// when no common value was found. If only one side is
				// single valued, clear the other side.

				boolean singleValSubscriber =
					isAttrSingleValued(className, subAttrName.toString(), true);
				boolean singleValPublisher =
					isAttrSingleValued(className, subAttrName.toString(), false);

				// When both sides are single valued and share a value, that value is already gone
				// from both tables, so nothing is written. When they share none, the subscriber
				// value wins and the publisher table is cleared.
				if (singleValSubscriber && singleValPublisher)
				{
					if (!removedValue)
					{
						pubAttr.removeAllValues();
					}
				}
				else
				{
					if (singleValSubscriber)
					{
						pubAttr.removeAllValues();
					}
					else if (singleValPublisher)
					{
						subAttr.removeAllValues();
					}
				}
			}
		}
	}

	private HashMap[] createRemoveAllTables(
		String className)
	{
		// One table of remove-all-values elements per filter channel.
		HashMap[] removeAllTables =
		{
			new HashMap(),
			new HashMap()
		};

		Element subscriberDoc = NdsDtd.createDoc("input");
		Document doc = subscriberDoc.getOwnerDocument();

		Filter.ClassEntry classFilterObject = filter.getClassEntry(className);
		if (classFilterObject != null)
		{
			Iterator attrIter = classFilterObject.getAttrIterator();
			while (attrIter.hasNext())
			{
				Filter.AttrEntry attrFilterObject =
					(Filter.AttrEntry)attrIter.next();

				boolean publisherSource =
					attrFilterObject.isMergeSource(0);
				boolean subscriberSource =
					attrFilterObject.isMergeSource(1);

				if (subscriberSource && !publisherSource)
				{
					removeAllTables[0].put(
						new CaseIgnoreStringKey(attrFilterObject.getName()),
						doc.createElementNS(
							null, "remove-all-values"));
				}
				else if (publisherSource && !subscriberSource)
				{
					removeAllTables[1].put(
						new CaseIgnoreStringKey(attrFilterObject.getName()),
						doc.createElementNS(
							null, "remove-all-values"));
				}
			}
		}
		return removeAllTables;
	}

	/**
	 * Generates a non-merge style XDS modify document (or takes one
	 * as a parameter) for a given association or entry, source class,
	 * operation data, and transformed add and remove tables.
	 */
	private Document modifyFromTables(
		Element baseModifyOp,
		HashMap removeOpReplacements,
		HashMap addOpReplacements,
		Entry destEntry,
		String destAssociation,
		String className,
		OperationData opData,
		boolean existFlag,
		boolean fromMerge,
		Element memoryInstance)
	{
		// Returns null when there is nothing to remove or add. The method also returns null later
		// if every table entry turns out to be empty.
		if ( (removeOpReplacements == null || removeOpReplacements.size() == 0) &&
			 (addOpReplacements == null || addOpReplacements.size() == 0) )
		{
			return null;
		}

		boolean createModify = false;

		Set attrsInPreviousCreate = new HashSet();
		Document modifyOp;
		if (baseModifyOp == null)
		{
			Element mergeOp = NdsDtd.createDoc("input");
			modifyOp = mergeOp.getOwnerDocument();
			baseModifyOp = modifyOp.createElementNS(null, "modify");
			baseModifyOp.setAttributeNS(null, "class-name", className);
			mergeOp.appendChild(baseModifyOp);
		}
		else
		{
			modifyOp = baseModifyOp.getOwnerDocument();
		}

		if (fromMerge)
		{
			baseModifyOp.setAttributeNS(null,
				"from-merge", "true");
		}

		if (destAssociation != null)
		{
			Element assoc = modifyOp.createElementNS(null,
				"association");
			XdsUtil.setNodeText(assoc, destAssociation);
			baseModifyOp.appendChild(assoc);
			XdsUtil.setSrcEntry(baseModifyOp, destEntry);
			if (memoryInstance != null) {
				XdsUtil.copyAttributeNS(
					memoryInstance, null, "qualified-src-dn",
					baseModifyOp);
			}
		}
		else
		{
			XdsUtil.setDestEntry(baseModifyOp, destEntry);

			if (memoryInstance != null)
			{
				Element assoc = XdsUtil.getFirstChildElementByTagNameNS(
					memoryInstance, null, "association");
				if (assoc != null)
				{
					XdsUtil.graftSubtree(baseModifyOp, assoc);
				}
				XdsUtil.copyAttributeNS(
					memoryInstance, null, "src-dn", baseModifyOp);
				XdsUtil.copyAttributeNS(
					memoryInstance, null, "src-entry-id",
					baseModifyOp);
				XdsUtil.copyAttributeNS(
					memoryInstance, null, "qualified-src-dn",
					baseModifyOp);
			}
		}

		Object attrValueDoc;
		Iterator attrIter;

		// Create remove value and remove all operations.
		//
		if (removeOpReplacements != null)
		{
			attrIter = removeOpReplacements.keySet().iterator();

			while (attrIter.hasNext())
			{
				CaseIgnoreStringKey attrName = (CaseIgnoreStringKey)attrIter.next();
				attrValueDoc = removeOpReplacements.get(attrName);
				attrsInPreviousCreate.add(attrName);

				if (attrValueDoc instanceof AttrEntry)
				{
					DocumentFragment valueFragment = ((AttrEntry)attrValueDoc).xmlValues;
					if (valueFragment.getFirstChild() != null)
					{
						Element attrElement = modifyOp.createElementNS(
							null, "modify-attr");

						attrElement.setAttributeNS(
							null, "attr-name", attrName.toString());
						baseModifyOp.appendChild(attrElement);

						Element removeValueElem = modifyOp.createElementNS(
							null, "remove-value");
						attrElement.appendChild(removeValueElem);

						XdsUtil.graftSubtree(removeValueElem, valueFragment);
						createModify = true;
					}
				}
				else if (attrValueDoc instanceof Node)
				{
					Node attrValue = (Node)attrValueDoc;
					Element attrElement = modifyOp.createElementNS(
						null, "modify-attr");

					attrElement.setAttributeNS(
						null, "attr-name", attrName.toString());
					baseModifyOp.appendChild(attrElement);
					XdsUtil.graftSubtree(attrElement, attrValue);
					createModify = true;
				}
			}
		}

		// Create add values operations.
		//
		if (addOpReplacements != null)
		{
			attrIter = addOpReplacements.keySet().iterator();

			while (attrIter.hasNext())
			{
				CaseIgnoreStringKey attrName = (CaseIgnoreStringKey)attrIter.next();

				AttrEntry attrValue = (AttrEntry)addOpReplacements.get(
					attrName);
				DocumentFragment valueFragment = attrValue.xmlValues;
				if (valueFragment.getFirstChild() != null)
				{
					boolean singleValued = isAttrSingleValued(
						className, attrName.toString(), destAssociation == null);

					Element attrElement = modifyOp.createElementNS(
						null, "modify-attr");

					attrElement.setAttributeNS(null, "attr-name",
											   attrName.toString());
					baseModifyOp.appendChild(attrElement);

					// A single-valued attribute not handled above has its
					// old value removed first.
					if (singleValued && !attrsInPreviousCreate.contains(attrName))
					{
						attrElement.appendChild(modifyOp.createElementNS(
							null, "remove-all-values"));
					}

					Element addValueElem = modifyOp.createElementNS(
						null, "add-value");
					attrElement.appendChild(addValueElem);

					if (singleValued)
					{
						// For single-valued attributes only the first value in the fragment is
						// written.
						XdsUtil.graftSubtree(addValueElem, valueFragment.getFirstChild());
					}
					else
					{
						XdsUtil.graftSubtree(addValueElem, valueFragment);
					}
					createModify = true;
				}
			}
		}

		if (!createModify)
		{
			return null;
		}

		if (opData != null)
		{
			opData.setTo(baseModifyOp);
		}

		DOMUtil.addNamespaceDecls(baseModifyOp);

		return modifyOp;
	}

	/**
	 * Hash key comparing attribute values by their DSE value.
	 */
	protected static class AttrValueKey
	{
		int hash;
		Element valueElement;
		DSEAttributeValue dseValue;

		/**
		 * Builds the DSE value once and caches its hash; the value element must not change
		 * afterwards, or the stored hash and later equality checks disagree.
		 */
		AttrValueKey(String attrName, Element valueElem)
			throws VRDException
		{
			this.valueElement = valueElem;
			dseValue = DSEAttributeValueFactory.createValue(
				attrName, valueElement);
			hash = dseValue.hashCode();
		}

		public int hashCode()
		{
			return hash;
		}

		public boolean equals(Object anObject)
		{
			if (anObject instanceof AttrValueKey)
			{
				// Compares against the other key's value element rather than the other key's DSE
				// value, so equality is decided by this key's DSE value against the other side's
				// XML; hashCode uses the DSE value hash, so two keys must agree on both to collide
				// in a map.
				return dseValue.equals(((AttrValueKey)anObject).valueElement);
			}

			if (anObject instanceof Element)
			{
				return dseValue.equals((Element)anObject);
			}

			return false;
		}
	}

	/**
	 * The distinct values of one attribute, kept both as XML and in a
	 * map keyed by value.
	 */
	protected static class AttrEntry
	{
		DocumentFragment xmlValues;
		HashMap attrValues;
		String attrName;

		AttrEntry(String attr, DocumentFragment f)
		{
			attrName = attr;
			xmlValues = f;
			attrValues = new HashMap();
		}

		/**
		 * Will add value to the map and xmlValues if not already there
		 */
		boolean addValue(Element e)
			throws VRDException
		{
			AttrValueKey key = new AttrValueKey(attrName, e);
			if (!attrValues.containsKey(key))
			{
				attrValues.put(key, e);
				xmlValues.appendChild(e);
				return true;
			}
			return false;
		}

		/**
		 * Removes a matching value from the map and from the fragment.
		 */
		boolean removeValue(Element e)
			throws VRDException
		{
			AttrValueKey key = new AttrValueKey(attrName, e);
			Object removed = attrValues.remove(key);
			if (removed != null)
			{
				Element domElement = (Element)removed;
				domElement.getParentNode().removeChild(domElement);
				return true;
			}
			return false;
		}

		void removeAllValues()
		{
			attrValues.clear();
			XdsUtil.removeAllChildren(xmlValues);
		}
	}

	/**
	 * Removes from a modify the changes that would not alter the
	 * object's current values.
	 */
	Document optimizeModify(
		Document opDoc,
		XdsQueryProcessor queryProcessor,
		boolean src)
		throws VRDException
	{
		Document result = null;

		Element modifyElem = XdsUtil.getFirstElementByTagNameNS(
			opDoc, null, "modify");
		if (modifyElem != null)
		{
			Element parentOp = (Element)modifyElem.getParentNode();

			Entry entry = XdsUtil.getDestEntry(modifyElem);
			String association = XdsUtil.getAssociationValue(modifyElem);
			OperationData modifyData = new OperationData(modifyElem);
			String className =
				modifyElem.getAttributeNS(null, "class-name");
			boolean isMerge = modifyElem.getAttributeNS(
				null, "from-merge").equals("true");

			// Attributes that are not optimized are kept here and put
			// back unchanged.

			DocumentFragment extraAttrs =
				opDoc.createDocumentFragment();

			// Find the names of the attributes that we need to read.

			Element[] modifyAttrs = XdsUtil.getChildElementsByTagNameNS(
				modifyElem, null, "modify-attr");

			TreeSet attrSet = new TreeSet(
				StringUtil.getCaseIgnoreComparator());
			for (int i = 0; i < modifyAttrs.length; ++i)
			{
				// Every modify-attr is detached here. The ones that are optimized are rebuilt from
				// the tables by modifyFromTables, and the rest are parked in extraAttrs and put
				// back at the end.
				modifyElem.removeChild(modifyAttrs[i]);

				String attr = modifyAttrs[i].getAttributeNS(
					null, "attr-name");
				if (attr.length() == 0)
				{
					continue;
				}

				// Public Key and attributes the filter excludes from
				// optimization are not read.

				Filter.AttrEntry attrFilter =
					filter.getAttrEntry(className, attr);
				// The attr is read and optimized only when it is not Public Key and the filter
				// either has no entry for it or allows optimizing on this side (1 for src, 0
				// otherwise).
				if (!attr.equalsIgnoreCase(PUBLIC_KEY) &&
					(attrFilter == null || attrFilter.getOptimizeModify(
						src ? 1 : 0)))
				{
					attrSet.add(attr);
				}
				else
				{
					extraAttrs.appendChild(modifyAttrs[i]);
					// A nulled slot tells the later loop that this attr was not optimized and must
					// be skipped.
					modifyAttrs[i] = null;
				}
			}

			HashMap resetMap =
				readAttributesIntoTable(
					entry, association, className,
					(String[])attrSet.toArray(new String[attrSet.size()]),
					queryProcessor, src, null, src, null);

			// Copy the current values into a table the modify is
			// applied to.

			HashMap matchMap = new HashMap();
			Iterator iter = resetMap.keySet().iterator();
			Object attrName;
			while( iter.hasNext() )
			{
				AttrEntry resetEntry = (AttrEntry)resetMap.get(
					attrName = iter.next());
				DocumentFragment frag = resetEntry.xmlValues;
				AttrEntry entry2 = new AttrEntry(
					attrName.toString(),
					(DocumentFragment)frag.cloneNode(false));
				// The clone is made value by value through addValue, so matchMap gets its own
				// elements and its own key map; changing matchMap later leaves resetMap's values
				// untouched.
				for(Element child = (Element)frag.getFirstChild();
						child != null; child = (Element)child.getNextSibling())
				{
					entry2.addValue((Element)child.cloneNode(true));
				}

				matchMap.put(attrName, entry2);
			}

			// Collect the auxiliary classes the object currently has.
			HashSet auxClassesResult = null;
			if (src)
			{
				auxClassesResult = new HashSet();
				AttrEntry objectClassAttr = (AttrEntry)resetMap.get(new CaseIgnoreStringKey("Object Class"));
				if (objectClassAttr != null)
				{
					for(Node value = objectClassAttr.xmlValues.getFirstChild();
						value != null; value = value.getNextSibling() )
					{
						String className2 = XdsUtil.getNodeText(value);
						CaseIgnoreStringKey className3 = new CaseIgnoreStringKey(className2);
						JCClassDef classDef = SchemaCache.getClassDef(className2);
						// Characteristic flag 0x20 marks a class as auxiliary; only classes with
						// it set are counted as current auxiliary classes.
						if (classDef != null &&
							(classDef.getCharacteristics() &
								NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0L)
						{
							auxClassesResult.add(className3);
						}
					}
				}
			}

			// Apply the operations of the modify to the copied values.

			for(int i = 0; i < modifyAttrs.length; ++i)
			{
				if (modifyAttrs[i] == null)
				{
					continue;
				}

				String attrName2 =
					modifyAttrs[i].getAttributeNS(null, "attr-name");
				boolean isOpaque = Driver.isSensitiveData(attrName2);
				CaseIgnoreStringKey attrName3 = new CaseIgnoreStringKey(attrName2);

				AttrEntry entry2 = (AttrEntry)matchMap.get(attrName3);
				if (entry2 == null)
				{
					entry2 = new AttrEntry(attrName3.toString(),
										   opDoc.createDocumentFragment());
					matchMap.put(attrName3, entry2);
				}

				Element[] attr = XdsUtil.getChildElements(modifyAttrs[i]);
				for(int j = 0; j < attr.length; j++)
				{
					String localName = attr[j].getNodeName();

					if (localName.equals("remove-all-values"))
					{
						entry2.removeAllValues();
						// Removing all Object Class values also forgets every auxiliary class
						// gathered so far, so later add-values rebuild the set from scratch.
						if (auxClassesResult != null && attrName3.equals("Object Class"))
						{
							auxClassesResult.clear();
						}
					}
					else if (localName.equals("remove-value"))
					{
						Element[] values =
							XdsUtil.getChildElementsByTagNameNS(
								attr[j], null, "value");
						for (int k = 0; k < values.length; k++)
						{
							Element value = values[k];

							// Decrypt sensitive values of trusted drivers
							// before comparing them.
							if (isOpaque && driver.isTrustedDriver())
							{
								DSEAttributeValue attrValue =
									DSEAttributeValueFactory.createValue(
										attrName2, value);
								attrValue.decrypt(((src) ? driver.getInKey() : driver.getOutKey()));
								Element newElem = opDoc.createElementNS(null, "hack");
								attrValue.toXML(newElem);
								value = (Element)newElem.getFirstChild();
							}

							entry2.removeValue(value);
							if (auxClassesResult != null && attrName3.equals("Object Class"))
							{
								String name = XdsUtil.getNodeText(value);
								auxClassesResult.remove(new CaseIgnoreStringKey(name));
							}
						}
					}
					else if (localName.equals("add-value"))
					{
						Element[] values =
							XdsUtil.getChildElementsByTagNameNS(
								attr[j], null, "value");

						for (int k = 0; k < values.length; k++)
						{
							// For a single-valued attribute each added value replaces the table
							// contents, so after several add-values only the last one is left.
							if (isAttrSingleValued(
								className, attrName2, src))
							{
								entry2.removeAllValues();
							}

							Element value = values[k];

							// Decrypt sensitive values of trusted drivers
							// before comparing them.
							if (isOpaque && driver.isTrustedDriver())
							{
								DSEAttributeValue attrValue =
									DSEAttributeValueFactory.createValue(
										attrName2, value);
								attrValue.decrypt(((src) ? driver.getInKey() : driver.getOutKey()));
								Element newElem = opDoc.createElementNS(null, "hack");
								attrValue.toXML(newElem);
								value = (Element)newElem.getFirstChild();
							}

							entry2.addValue( (Element)XdsUtil.cloneSubtree(
								entry2.xmlValues.getOwnerDocument(), value));
							if (auxClassesResult != null && attrName3.equals("Object Class"))
							{
								String name = XdsUtil.getNodeText(value);
								CaseIgnoreStringKey name2 = new CaseIgnoreStringKey(name);
								JCClassDef classDef = SchemaCache.getClassDef(name);
								if (classDef != null &&
									(classDef.getCharacteristics() &
										NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0L)
								{
									auxClassesResult.add(name2);
								}
							}
						}
					}
				}

				// If all of the values of an attribute have been removed,
				// then remove the attribute from the table.
				if ( entry2.xmlValues.getFirstChild() == null )
				{
					// matchMap is keyed by CaseIgnoreStringKey, but this removes by the raw String
					// name, so whether the entry is found depends on how CaseIgnoreStringKey
					// compares against a String.
					matchMap.remove(attrName2);
				}
			}

			// Remove any values that are already present.
			removeDuplicateValues(resetMap, matchMap, className, false);

			encryptSensitiveData(resetMap, src);
			encryptSensitiveData(matchMap, src);

			// Now that we have fixed up the value elements, build the
			// terminal operation.

			if (src)
			{
				result = modifyFromTables(
					modifyElem, resetMap, matchMap, entry, null,
					className, modifyData, !src, isMerge, null);
			}
			else
			{
				Entry srcEntry = XdsUtil.getSrcEntry(modifyElem);

				result = modifyFromTables(
					modifyElem, resetMap, matchMap, srcEntry,
					association, className, modifyData, !src, isMerge, null);
			}

			// Put back the attributes that were not optimized.
			if (extraAttrs.getFirstChild() != null)
			{
				// When unoptimized attributes exist the original document is returned even if
				// modifyFromTables found nothing to change, so those attributes are never lost.
				result = opDoc;
				modifyElem.appendChild(extraAttrs);
			}

			// Add auxiliary classes if a modify from the source remains.
			if ( src && result != null )
			{
				// Auxiliary classes are added only for the source side and only while some modify
				// remains.
				addAuxClassesToModify(result, auxClassesResult);
			}
		}
		return result;
	}

	/**
	 * Adds to the modify the auxiliary classes needed by attributes that
	 * are not attributes of the object's class, as long as their
	 * mandatory attributes are present.
	 */
	protected void addAuxClassesToModify(
		Document doc,
		HashSet currentAuxClasses)
		throws VRDException
	{
		boolean getPresentAttrs = false;
		Element modifyElem = XdsUtil.getFirstElementByTagNameNS(
			doc, null, "modify");
		if (modifyElem == null)
		{
			return;
		}

		HashSet directAttrs =
			SchemaCache.getClassAttrs(
				modifyElem.getAttributeNS(null, "class-name"));

		HashSet presentAttributes = new HashSet();
		HashSet addAuxs = new HashSet();
		if (directAttrs == null)
		{
			return;
		}

		NodeList attrElements =
			modifyElem.getElementsByTagNameNS(null, "add-value");
		for (int i = 0; i < attrElements.getLength(); i++)
		{
			String attrName =
				((Element)(((Element)attrElements.item(i)).getParentNode())).getAttributeNS(null, "attr-name");
			CaseIgnoreStringKey attrNameKey = new CaseIgnoreStringKey(attrName);
			presentAttributes.add(attrNameKey);
			if (!directAttrs.contains(attrNameKey))
			{
				tracer.trace(3, FOUND_NON_CLASS_ATTR, messageSource,
					attrName);
				HashSet attrAuxClasses =
					SchemaCache.getAttrAuxClasses(attrName);
				// Add the classes this attr maps to unless the object
				// already has one of them.
				if (attrAuxClasses != null)
				{
					Iterator iter = attrAuxClasses.iterator();
					boolean valid = true;
					CaseIgnoreStringKey auxClassKey;
					while(iter.hasNext())
					{
						auxClassKey = (CaseIgnoreStringKey)iter.next();
						// If the object already has any of the auxiliary classes this attribute
						// maps to, none of them are added.
						if (currentAuxClasses.contains(auxClassKey))
						{
							valid = false;
							break;
						}
					}

					if (valid)
					{
						iter = attrAuxClasses.iterator();
						while (iter.hasNext())
						{
							auxClassKey = (CaseIgnoreStringKey)iter.next();
							addAuxs.add(auxClassKey);
						}
					}
				}
			}
		}

		// For all classes which are candidates for addition,
		// remove any that have mandatory attributes that are
		// not present.
		Iterator iter = addAuxs.iterator();
		while( iter.hasNext() )
		{
			CaseIgnoreStringKey auxClassName =
				(CaseIgnoreStringKey)iter.next();
			String [] mandatory =
				SchemaCache.getClassDef(auxClassName.toString()).getMandatoryAttributes();
			if (mandatory != null && mandatory.length > 0)
			{
				// Read the attributes already on the entry, once.
				if (!getPresentAttrs)
				{
					addPresentAttributeNames(
						XdsUtil.getDestEntry(modifyElem),
						presentAttributes);
					getPresentAttrs = true;
				}

				for (int i = 0; i < mandatory.length; ++i)
				{
					if (!presentAttributes.contains(
							new CaseIgnoreStringKey(mandatory[i])))
					{
						tracer.trace(3, REJECTING_AUX_CLASS, messageSource,
							auxClassName.toString(), mandatory[i]);
						iter.remove();
						break;
					}
				}
			}
		}

		if (addAuxs.size() > 0)
		{
			// append modify attr changing object class
			Element objectClass = doc.createElementNS(null, "modify-attr");
			modifyElem.appendChild(objectClass);
			objectClass.setAttributeNS(
				null, "attr-name", "Object Class");
			Element addValues = doc.createElementNS(null, "add-value");
			objectClass.appendChild(addValues);
			iter = addAuxs.iterator();
			while (iter.hasNext())
			{
				CaseIgnoreStringKey attrValue =
					(CaseIgnoreStringKey)iter.next();
				tracer.trace(3, ADDING_AUX_CLASS, messageSource,
					attrValue.toString());
				Element value = doc.createElementNS(null, "value");
				addValues.appendChild(value);
				XdsUtil.setNodeText(value, attrValue.toString());
				// The added classes are recorded in the caller's set, so later calls with the same
				// set do not add them again.
				currentAuxClasses.add(attrValue);
			}
		}

	}

	/**
	 * Adds to the add the auxiliary classes needed by attributes that
	 * are not attributes of the object's class, as long as their
	 * mandatory attributes are present.
	 */
	protected void addAuxClassesToAdd(
		Document doc)
		throws VRDException
	{
		Element addOp = XdsUtil.getFirstElementByTagNameNS(
			doc, null, "add");

		if (addOp == null)
		{
			return;
		}

		HashSet directAttrs =
			SchemaCache.getClassAttrs(
				addOp.getAttributeNS(null, "class-name"));

		HashSet presentAttributes = new HashSet();
		HashSet addAuxs = new HashSet();
		HashSet currentAuxClasses = new HashSet();
		if (directAttrs == null)
		{
			return;
		}

		NodeList attrElements =
			addOp.getElementsByTagNameNS(null, "add-attr");

		for (int i = 0; i < attrElements.getLength(); i++)
		{
			Element classAttr = (Element)attrElements.item(i);
			if (classAttr.getAttributeNS(
				null, "attr-name").equalsIgnoreCase(
					"Object Class"))
			{
				NodeList classValues =
					classAttr.getElementsByTagNameNS(null, "value");
				for (int j = 0; j < classValues.getLength(); j++)
				{
					String value = XdsUtil.getNodeText(classValues.item(j));
					CaseIgnoreStringKey key =
						new CaseIgnoreStringKey(value);
					JCClassDef classDef = SchemaCache.getClassDef(value);
					if (classDef != null &&
						(classDef.getCharacteristics() &
							NdsConstants.CLASS_CHARACTERISTICS_AUXILIARY) != 0L)
					{
						currentAuxClasses.add(key);
					}
				}
			}

		}

		for (int i = 0; i < attrElements.getLength(); i++)
		{
			String attrName =
				((Element)(attrElements.item(i))).getAttributeNS(null, "attr-name");
			CaseIgnoreStringKey attrNameKey = new CaseIgnoreStringKey(attrName);
			presentAttributes.add(attrNameKey);
			if (!directAttrs.contains(attrNameKey))
			{
				tracer.trace(3, FOUND_NON_CLASS_ATTR, messageSource,
					attrName);
				HashSet attrAuxClasses =
					SchemaCache.getAttrAuxClasses(attrName);
				// Add the classes this attr maps to unless the object
				// already has one of them.
				if (attrAuxClasses != null)
				{
					Iterator iter = attrAuxClasses.iterator();
					boolean valid = true;
					CaseIgnoreStringKey auxClassKey;
					while(iter.hasNext())
					{
						auxClassKey = (CaseIgnoreStringKey)iter.next();
						if (currentAuxClasses.contains(auxClassKey))
						{
							valid = false;
							break;
						}
					}

					if (valid)
					{
						iter = attrAuxClasses.iterator();
						while (iter.hasNext())
						{
							auxClassKey = (CaseIgnoreStringKey)iter.next();
							addAuxs.add(auxClassKey);
						}
					}
				}
			}
		}

		// For all classes which are candidates for addition,
		// remove any that have mandatory attributes that are
		// not present.
		for (Iterator iter = addAuxs.iterator(); iter.hasNext(); )
		{
			CaseIgnoreStringKey auxClassName =
				(CaseIgnoreStringKey)iter.next();
			String [] mandatory =
				SchemaCache.getClassDef(auxClassName.toString()).getMandatoryAttributes();
			if (mandatory != null && mandatory.length > 0)
			{
				for (int i = 0; i < mandatory.length; ++i)
				{
					if (!presentAttributes.contains(
							new CaseIgnoreStringKey(mandatory[i])))
					{
						tracer.trace(3, REJECTING_AUX_CLASS, messageSource,
							auxClassName.toString(), mandatory[i]);
						iter.remove();
						break;
					}
				}
			}
		}

		if (addAuxs.size() > 0)
		{
			// append add attr changing object class
			Element objectClass = doc.createElementNS(null, "add-attr");
			addOp.appendChild(objectClass);
			objectClass.setAttributeNS(
				null, "attr-name", "Object Class");
			for (Iterator iter = addAuxs.iterator(); iter.hasNext(); )
			{
				CaseIgnoreStringKey attrValue =
					(CaseIgnoreStringKey)iter.next();
				tracer.trace(3, ADDING_AUX_CLASS, messageSource,
					attrValue.toString());

				Element value = doc.createElementNS(null, "value");
				objectClass.appendChild(value);
				XdsUtil.setNodeText(value, attrValue.toString());
			}
		}
	}

	/**
	 * Adds the names of the attributes present on the entry to the
	 * given set.
	 */
	protected void addPresentAttributeNames(
		Entry entry,
		HashSet presentList)
		throws VRDException
	{
		JCContext localContext = null;
		try
		{
			// Read through a duplicate of the shared context.
			localContext = context.duplicate();
			entry.goTo(localContext);
			JCValue [] values = JClient.readEntry(
				localContext, 0L, null);
			for (int i = 0; i < values.length; i++)
			{
				presentList.add(new CaseIgnoreStringKey(
					values[i].attributeName));
			}
		}
		catch (JCException e)
		{
			throw new VRDException(e);
		}
		finally
		{
			if (localContext != null)
			{
				localContext.free();
			}
		}
	}

	// Each entry is a triple of element name, key attribute name and
	// key attribute value identifying a DN reference.
	protected final static String[][] refElementsTypes =
	{
		{ "value", "type", "dn" },
		{ "component", "name", "serverDn" },
		{ "component", "name", "holdEntryDn" },
		{ "component", "name", "trustee" },
		{ "component", "name", "volume" },
		{ "component", "name", "server" },
		{ "component", "name", "dn" }
	};

	/**
	 * Adds association refs to source or destination objects.
	 *
	 * @param xds the XDS document containing objects.
	 * @param src true if unresolved refs should be stripped.
	 */
	protected void addAssociationRefs(Node xds,
									  boolean src)
	{
		// For each of the element types to find refs in.
		for(int i = 0; i < refElementsTypes.length; i++)
		{
			Element[] refs = XdsUtil.getElementsByTagNameWithAttrValueNS(
				xds, null,
				refElementsTypes[i][0], null,
				refElementsTypes[i][1], refElementsTypes[i][2]);

			for(int j = 0; j < refs.length; j++)
			{
				addAssociationRef(refs[j], src);
			}
		}
	}

	/**
	 * Adds an association refs to a source or destination ref element.
	 *
	 * @param ref the source or destination ref element.
	 * @param src true if the ref should be stripped when no association
	 * is found.
	 */
	private void addAssociationRef(Element ref, boolean src)
	{
		if (ref.getAttributeNS(null, "association-ref").length() > 0)
		{
			return;
		}

		// Special trustee values need no association.

		if (checkForSpecialTrustees(ref, true))
		{
			return;
		}

		boolean foundAssociation = false;
		try
		{
			JCValue[] pathValues = Association.getAssociations(
				context, registry.getDriverDN(), new Entry(XdsUtil.getNodeText(ref)));
			if (pathValues != null)
			{
				for( int i = 0; i < pathValues.length; i++ )
				{
					String associationValue =
						((JCPathValue)pathValues[i]).getVolumePath();

					if (associationValue == null || associationValue.length() == 0)
						continue;

					// If more than one, add extra values and backlinks.
					if (foundAssociation)
					{
						ref = appendValueClone(ref);
					}
					else
					{
						foundAssociation = true;
					}

					ref.setAttributeNS(
						null, "association-ref", associationValue);
				}
			}
		}
		catch(VRDException e)
		{
			// Fall back to the associations recorded for the last
			// deleted object if it is the one referenced.
			try
			{
				// Element 0 is the deleted object's DN and the rest are its associations; empty
				// ones are skipped.
				String [] lastDeletedIDs = (String [])
					driver.workManager.getVariable("dirxml.engine.lastdeleted");
				if (lastDeletedIDs != null &&
						new XdsDN(lastDeletedIDs[0], NdsConstants.QSLASH_DELIMS_ARRAY).equals(
						new XdsDN(XdsUtil.getNodeText(ref), NdsConstants.QSLASH_DELIMS_ARRAY)))
				{
					for (int i = 1; i < lastDeletedIDs.length; i++)
					{
						if (lastDeletedIDs[i] == null || lastDeletedIDs[i].length() == 0)
							continue;

						// If more than one, add extra values and backlinks.
						if (foundAssociation)
						{
							ref = appendValueClone(ref);
						}
						else
						{
							foundAssociation = true;
						}

						ref.setAttributeNS(null, "association-ref",
							lastDeletedIDs[i]);
					}
				}
			} catch (VRDException e2) {
				// We did not even have a value in the map
			}
		}

		if (foundAssociation == false)
		{
			issueReferenceWarning(ref);

			if (src)
				stripValue(ref);
		}
	}

	protected static final String[] specialTrustees =
	{
		"\\[Root]", "\\[Inheritance Mask]", "\\[Public]", "\\[Self]", "\\[Creator]"
	};

	// Returns true if the trustee component is, or was turned into, a
	// special trustee value.
	private boolean checkForSpecialTrustees(Element ref, boolean subscriber)
	{
		// Only bother checking if this is a trustee.
		if (ref.getNodeName().equals("component") &&
			 ref.getAttributeNS(null, "name").equals("trustee"))
		{
			String trusteeValue = XdsUtil.getNodeText(ref);

			// Check possibilities for correspondence to a "special trustee" value like:
			// \[Root]
			// \[Inheritance Mask]
			// \[Public]
			// \[Self]
			// \[Creator]

			for (int i = 0; i < specialTrustees.length; i++)
			{
				// The match is exact and case-sensitive. Only the [Root] translation below uses
				// the subscriber flag; [Self] is recognized on either channel.
				if (trusteeValue.equals(specialTrustees[i]))
				{
					return true;
				}
			}

			// There may be a need to translate [Root] values.
			if (subscriber &&
				 trusteeValue.equalsIgnoreCase(rootDN))
			{
				// \[Root]
				XdsUtil.setNodeText(ref, "\\[Root]");
				return true;
			}

			Element nodeElem =
				XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(
					ref, "*", "*", null,
					"src-dn");
			if (nodeElem != null &&
				trusteeValue.equalsIgnoreCase(
					nodeElem.getAttributeNS(null, "src-dn")))
			{
				// \[Self]
				XdsUtil.setNodeText(ref, "\\[Self]");
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves association refs on source or destination object refs.
	 *
	 * @param doc the XDS document containing objects.
	 * @param src true if refs without an association ref and unresolved
	 * refs should be stripped.
	 */
	protected void resolveAssociationRefs(Node doc, boolean src)
	{
		if (src)
		{
			// For each of the element types to find refs in.
			for(int i = 0; i < refElementsTypes.length; i++)
			{
				Element[] attrElements =
					XdsUtil.getElementsByTagNameWithAttrValueNS(
						doc,
						null, refElementsTypes[i][0],
						null, refElementsTypes[i][1], refElementsTypes[i][2]);
				for(int j = 0; j < attrElements.length; j++)
				{
					if (attrElements[j].getAttributeNS(null,
						"association-ref").length() == 0 &&
						!checkForSpecialTrustees(attrElements[j], false))
					{
						issueReferenceWarning(attrElements[j]);
						stripValue(attrElements[j]);
					}
				}
			}
		}

		Element[] elements = XdsUtil.getElementsByTagNameWithAttrNS(
			doc, "*", "*", null, "association-ref");
		for(int i = 0; i < elements.length; i++)
		{
			resolveAssociationRef(elements[i], src);
		}
	}

	/**
	 * Resolves an association refs on a source or destination object ref.
	 *
	 * @param ref the source or destination object ref.
	 * @param src true if the ref should be stripped when it cannot be
	 * resolved.
	 */
	private void resolveAssociationRef(Element ref, boolean src)
	{
		boolean valueResolved = false;
		try
		{
			String association = ref.getAttributeNS(
				null, "association-ref");
			if (association.length() > 0)
			{
				Entry[] destEntries = Association.lookupEntry(
					context, registry.getDriverDN(), association);
				if (destEntries != null)
				{
					for (int i = 0; i < destEntries.length; i++)
					{
						// If more than one, add extra values and backlinks.
						if (valueResolved)
						{
							ref = appendValueClone(ref);
						}
						else
						{
							valueResolved = true;
							ref.removeAttributeNS(
								null, "association-ref");
						}

						// Option 16 asks for qualified names when the ECV setting asks for
						// qualified DN values; otherwise no option is passed.
						int options = registry.getECVs().getQualifiedDNValues()?
							16 : 0;
						XdsUtil.setNodeText(ref, DDSServ.getLocalEntryName(
							destEntries[i].getEntryID(), options));
					}
				}
			}
		}
		catch (DSErr e)
		{
			// The ref stays unresolved.
		}
		catch (VRDException e)
		{
			// do nothing here
		}

		if (valueResolved == false &&
			!checkForSpecialTrustees(ref, false))
		{
			issueReferenceWarning(ref);
			if (src)
				stripValue(ref);
		}
	}

	/**
	 * Strips a ref value, and any enclosing value or attribute elements
	 * left empty by that.
	 *
	 * @param ref the source or destination object ref.
	 */
	protected void stripValue(Element ref)
	{
		if (ref.getNodeName().equals("component"))
		{
			// A component belongs to a structured value, so the enclosing value element is removed
			// as a whole.
			ref = (Element)ref.getParentNode();
		}

		Node value = ref.getParentNode();
		value.removeChild(ref);
		// Walks upward, removing each value or attribute wrapper left with no child element, and
		// stops at the first one that still has content or is not one of these element types.
		for (; ; )
		{
			String nodeName = value.getNodeName();
			if (nodeName.equals("add-value") ||
				nodeName.equals("remove-value") ||
				nodeName.equals("modify-attr") ||
				nodeName.equals("add-attr") ||
				nodeName.equals("attr"))
			{
				if (XdsUtil.getFirstChildElement(value) == null)
				{
					Node attr = value.getParentNode();
					if (attr == null)
						break;

					attr.removeChild(value);
					value = attr;
				}
				else
					break;
			}
			else
				break;
		}
	}

	/**
	 * @param modifiedNode is the <component> which is being called
	 *  with getNodeText
	 */
	protected void issueReferenceWarning(Element modifiedNode)
	{
		Element attrElem =
			XdsUtil.getFirstAncestorElementByTagNameWithAttrNS(
				modifiedNode, "*", "*", null, "attr-name");
		String attrName;
		if (attrElem != null)
			attrName = attrElem.getAttributeNS(null, "attr-name");
		else
			attrName = "<Unknown>";

		StatusLog.logWarning(8003,
			XdsUtil.getNodeText(modifiedNode), attrName);
	}

	/**
	 * Appends a clone of an value element.
	 */
	protected Element appendValueClone(Element elem)
	{
		if (elem.getNodeName().equals("value"))
		{
			Element clone = (Element)elem.cloneNode(true);
			elem.getParentNode().insertBefore(
				clone, elem.getNextSibling());
			DOMUtil.addNamespaceDecls(clone);
			return clone;
		}
		else
		{
			// A component is cloned by cloning its parent value, and the clone's component with
			// the same name is returned.
			Element oldValue = (Element)elem.getParentNode();
			Element value = (Element)oldValue.cloneNode(true);
			oldValue.getParentNode().insertBefore(value, oldValue.getNextSibling());
			DOMUtil.addNamespaceDecls(value);
			return XdsUtil.getFirstChildElementByTagNameWithAttrValueIgnoreCaseNS(
				value, null,
				"component",
				null, "name", elem.getAttributeNS(null, "name"));
		}
	}

	/**
	 * Gives every operation of the input document that has no event id
	 * a new one that does not clash with the existing ids.
	 */
	protected void addOperationIDs(Document partialDoc)
	{
		Element docRoot = XdsUtil.getFirstElementByTagNameNS(
			partialDoc, null, "input");
		if (docRoot != null)
		{
			// Collect the event ids already in use.
			Element[] operations = XdsUtil.getChildElementsByTagNameNS(
				docRoot, "*", "*");
			HashSet origEventIDs = new HashSet();
			String eventID;
			int mergeEventID = 0;
			int i;
			for (i = 0; i < operations.length; i++)
			{
				eventID = operations[i].getAttributeNS(null, "event-id");
				if (eventID != null && !eventID.equals(""))
					origEventIDs.add(eventID);
			}

			for (i = 0; i < operations.length; i++)
			{
				eventID = operations[i].getAttributeNS(null, "event-id");
				if (eventID == null || eventID.equals(""))
				{
					// Numbers count up from 0 and skip any id already in use. add also records
					// each new id, so no two operations get the same one.
					do {
						eventID = String.valueOf(mergeEventID++);
					} while (!origEventIDs.add(eventID));
					operations[i].setAttributeNS(null, "event-id", eventID);
				}
			}
		}
	}

	/**
	 * Cleans up resources
	 */
	protected void shutdown()
	{
		// Frees the context that initTransformer obtained, then drops every reference so this
		// transformer cannot be used again.
		if (context != null)
		{
			context.free();
		}

		inputTransformation = null;
		outputTransformation = null;
		registry = null;
		rootElement = null;
		context = null;
		eventTransformationRule = null;
		matchingRule = null;
		createRule = null;
		placementRule = null;
		commandTransformationRule = null;
		inputMapper = null;
		outputMapper = null;
	}

	/**
	 * Encrypt all sensitive data for a class or set of attributes
	 */
	private void encryptSensitiveData(HashMap valueTable, boolean subscriberSide)
		throws VRDException
	{
		Iterator iterator = valueTable.keySet().iterator();
		while( iterator.hasNext() )
		{
			CaseIgnoreStringKey attrName =
				(CaseIgnoreStringKey)iterator.next();
			if (Driver.isSensitiveData(attrName.toString()))
			{
				AttrEntry entry = (AttrEntry)valueTable.get(attrName);
				DocumentFragment fragment = entry.xmlValues;

				for (Element value = (Element)fragment.getFirstChild(); value != null; )
				{
					DSEAttributeValue attrValue =
						DSEAttributeValueFactory.createValue(
							attrName.toString(), value);
					// Encrypts each value in place, replacing it in the fragment with its
					// re-encoded form. The next sibling is taken from the new element because the
					// old one has left the fragment.
					attrValue.encrypt(((subscriberSide) ? driver.getInKey() : driver.getOutKey()));
					Element newValue =
						fragment.getOwnerDocument().createElementNS(null, "hack");
					attrValue.toXML(newValue);
					Element newElem = (Element)newValue.getFirstChild();
					fragment.replaceChild(newElem, value);
					value = (Element)newElem.getNextSibling();
				}
			}
		}
	}

}
