package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.driver.XdsQueryProcessor;
import com.novell.nds.dirxml.engine.DirXML;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.PersistentLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.util.mail.SMTPPassword;
import com.novell.nds.dirxml.util.mail.SendMail;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Hashtable;

import novell.jclient.JCCEstringValue;
import novell.jclient.JCCIstringValue;
import novell.jclient.JCContext;
import novell.jclient.JCReadFilter;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	This class is used to apply a Send Email From Template action
 */
class DoSendEmailFromTemplate extends Action
{
	/** Params for action */
	private Arg args[] = null;
	private String sNotificationDN;
	private String sTemplateDN;
	private String sServer = null;
	private String sUserID = null;
	private String sPassword = null;
	private String sSubject = null;
	private String sMessage = null;
	private String sFromAddress = null;
	private boolean bHtml = false;

	private final static String SMTP_FROM_ATTR = "notfSMTPEmailFrom";
	private final static String SMTP_SERVER_ATTR = "notfSMTPEmailHost";
	private final static String SMTP_USER_ATTR = "notfSMTPEmailUserName";
	private final static String SUBJECT_ATTR = "notfMergeTemplateSubject";
	private final static String MESSAGE_ATTR = "notfMergeTemplateData";

	// String case types for local reads from the directory
	private final static int TYPE_CI_STRING = 0;
	private final static int TYPE_CE_STRING = 1;

	static String toMsg  = RuleConstants.messageSource.getMessageString("rct_noemailto");
	static String srvrMsg= RuleConstants.messageSource.getMessageString("rct_nosmtpsrvr");

	protected DoSendEmailFromTemplate(Element e, RuleStaticContext ruleContext) 
		throws VRDException
	{
		super(e, ruleContext);

		// Get the notification, template and password attributes.
		sNotificationDN = RuleUtil.getAttrString(e, "notification-dn", null);
		sTemplateDN = RuleUtil.getAttrString(e, "template-dn", null);
		sPassword = RuleUtil.getAttrString(e, "password", "");

		if (sPassword.length()==0) {
			sPassword = null;
		} else {
			sPassword = SMTPPassword.decode(sPassword);
		}

		// Get the arguments for this element, we check the minimum
		// required by this class.
		args = Arg.getArgs(e, ruleContext);
		if (args != null) {
			for (int i=0; i<args.length; i++) {
				String name = args[i].getName();

				// Every argument must be a named type 6 pair; an unnamed one is rejected at
				// construction.
				if ((args[i].getType() != Arg.TYPE_STRING) || (name.length() == 0)) {
					throw new VRDException(9124, args[i].location, args[i].getTypeElementName(), e.getNodeName());
				}
			}
		}
	}

	/**
	 * Execute the contents of this rule element.
	 *
	 * @return true if processing continues, false if processing stops.
	 */
	boolean apply(Element event, RuleDynamicContext dynamicContext) 
		throws VRDException 
	{
		// Collect the arguments and call the SendMail class.
		String to = null;
		String replyTo = null;
		SendMail.EmailAddress emailAdr []= null;
		int count = 0; // Maximum number of addresses that may be in the email address array
		int num = 0;
		String encoding = null;
		Hashtable tagMap = new Hashtable();

		// The SMTP settings and template are re-read from the directory on every apply, so changes
		// take effect without rebuilding the rule.
		readNotificationAttrs(dynamicContext);
		readTemplateAttrs(dynamicContext);

		if ((sServer == null) || (sServer.length() == 0)) {
			if (!DirXML.isExternal()) {
				PersistentLog.logEvent(39, 5, null, 0L, "DoSendEmailFromTemplate", srvrMsg, null, null, 0L, 0L);
			}
			if (staticContext.tracer.getLevel() >= 3) {
				staticContext.tracer.trace("rct_nosmtpsrvr", RuleConstants.messageSource);
			}
			return (false);
		}

		// See if this is HTML
		if (sMessage != null) {
			// Parse the string
			StringReader sr = new StringReader(sMessage);

			// Parse the input XML
			XMLParser parser = XMLParserFactory.newParser();
			Document xds = parser.parse(sr);
			// bHtml is a field, so it is reset here to keep an HTML result from a previous call
			// from carrying over.
			bHtml = false;
			if (!parser.anyErrors()) {
				String top = xds.getDocumentElement().getNodeName();

				if (top.equalsIgnoreCase("html")) {
					bHtml = true;
					
				}
			}
		}

		if (args !=null) count = args.length;

		// One extra slot beyond the argument count; unused slots stay null.
		emailAdr = new SendMail.EmailAddress[count + 1];

		for (int i=0; i<count; i++) {
			String name = args[i].getName();

			if (name != null) {
				if (name.equalsIgnoreCase("to")) {
					String v = args[i].evaluate(event, dynamicContext).toString();

					if (v!=null && v.length()!=0) {
						to = v;
						emailAdr[num++] = new SendMail.EmailAddress(to, 0);
					}
				} else if (name.equalsIgnoreCase("cc")) {
					String v = args[i].evaluate(event, dynamicContext).toString();

					if (v!=null && v.length()!=0) {
						emailAdr[num++] = new SendMail.EmailAddress(v, 1);
					}
				} else if (name.equalsIgnoreCase("bcc")) {
					String v = args[i].evaluate(event, dynamicContext).toString();

					if (v!=null && v.length()!=0) {
						emailAdr[num++] = new SendMail.EmailAddress(v, 2);
					}
				}  else if (name.equalsIgnoreCase("reply-to")) {
					replyTo = args[i].evaluate(event, dynamicContext).toString();
				} else if (name.equalsIgnoreCase("encoding")) {
					encoding = args[i].evaluate(event, dynamicContext).toString();
				} else {
					tagMap.put(name, args[i].evaluate(event, dynamicContext).toString());
				}
			}
		}

		if ((to == null) || (to.length() == 0)) {
			if (!DirXML.isExternal()) {
				PersistentLog.logEvent(39, 5, null, 0L, "DoSendEmailFromTemplate", toMsg, null, null, 0L, 0L);
			}
			if (staticContext.tracer.getLevel() >= 3) {
				staticContext.tracer.trace("rct_noemailto", RuleConstants.messageSource);
			}
			return (false);
		}

		// sSubject and sMessage are fields overwritten by readTemplateAttrs on each call, so
		// replacing null with an empty string here is not kept across calls.
		if (sSubject == null) sSubject="";

		if (sMessage == null) sMessage="";		

		SendMail.generateEMailFromTemplate(sFromAddress, replyTo, emailAdr, sSubject, sMessage, 
											sServer, sUserID, sPassword, encoding, tagMap, bHtml);

		return (false);
	}


	// try to read the @notfSMTPxxx attributes
	void readNotificationAttrs(RuleDynamicContext dynamicContext)
	{
		String attrs[] = {SMTP_SERVER_ATTR, SMTP_USER_ATTR, SMTP_FROM_ATTR};

		HashMap map = readObjectStringAttrs(dynamicContext, sNotificationDN, 
											attrs, DoSendEmailFromTemplate.TYPE_CI_STRING);

		// A missing attribute leaves the matching field null; apply then reports the missing
		// server.
		sServer = (String)map.get(SMTP_SERVER_ATTR);
		sUserID = (String)map.get(SMTP_USER_ATTR);
		sFromAddress = (String)map.get(SMTP_FROM_ATTR);

		if ((sServer == null) || (sServer.length() == 0)) {
			staticContext.tracer.trace("rct_nosmtpsrvr", RuleConstants.messageSource);
		}
	}

	void readTemplateAttrs(RuleDynamicContext dynamicContext)
	{		
		String attrs[] = {SUBJECT_ATTR, MESSAGE_ATTR};

		HashMap map = readObjectStringAttrs(dynamicContext, sTemplateDN, 
									attrs, DoSendEmailFromTemplate.TYPE_CE_STRING);

		sSubject = (String)map.get(SUBJECT_ATTR);
		sMessage = (String)map.get(MESSAGE_ATTR);		
	}

	/**
	 * Read string attributes from the named object.
	 * Depending on whether this is an internal or external driver, we read
	 * attributes from the src or dest realm, or from the local directory.
	 *
	 * @param	dn			DN of object to read
	 * @param	attrNames	Names of the attributes to read
	 * @param	stringType	TYPE_CI_STRING or TYPE_CE_STRING to specify the case of 
	 * 						string attributes.
	 *
	 * @return map of attribute name to the first string value read; attributes
	 *			that could not be read are absent.
	 */
	HashMap readObjectStringAttrs(RuleDynamicContext dynamicContext, String dn, String [] attrNames, int stringType)
	{		
		// Attributes that could not be read are left out of the map, and any read failure yields
		// an empty or partial map instead of an exception.
		HashMap map = new HashMap();

		if (DirXML.isExternal()) {
			StringBuffer	sb = new StringBuffer();
			XdsQueryProcessor	qp;
			
			for (int i = 0; i < attrNames.length; i++) {
				// The names are joined with commas into one attribute list for a single readObject
				// query, for example "a,b,c".
				if (i > 0) {
					sb.append(',');
				}
				sb.append(attrNames[i]);
			}
			// External, call the engine to read the requested attributes.

			if (staticContext.fromNDS) {
				qp = dynamicContext.srcQueryProcessor;
			} else {
				qp = dynamicContext.destQueryProcessor;
			}

			Element	srcObject = null;
			try {
				srcObject = qp.readObject(null, dn, "", sb.toString());
			} catch (VRDException e2) {
			}

			if (srcObject == null) {
				return map;
			}
			
			for (int i=0; i<attrNames.length; i++) {
				Element [] v = RuleUtil.getValues(srcObject, attrNames[i], 5);

				if (v != null) {
					// Only the first value of each attribute is kept.
					map.put(attrNames[i], XdsUtil.getNodeText(v[0]));
				}
			}

			return map;
		}
		
		// Internal, read attributes from directory directly
		JCContext	jc		= null;
		JCContext	jcl		= null;
		JCReadFilter	rf;

		try {
			String tree = MiscDS.getTreeName();
			jc = new JCContext(0, tree, "00.\\+=*'");
			jcl = MiscDS.createLocalContext();
			jc.connect(0L, jcl.getServerReferral());			
			String tmpDN = dn;
			
			// A DN starting with a backslash before cn= has that backslash removed before it is
			// standardized.
			if (dn.startsWith("\\cn=")) {
				tmpDN = dn.substring(1);
			}
			
			String std = jc.standardizeDN(tmpDN, null);
			try            
			{
				jc.loginAsServer();
			}
			catch (Throwable t) 
			{
				// Server login failed, fall back to a non-server context
				jc.setLocal(0);
			}

			jc.resolve(2, std);
			jc.authenticate();

			for (int i=0; i<attrNames.length; i++) {
				String[] attrNameList = new String[1];
				attrNameList[0] = attrNames[i];
				rf = new JCReadFilter();
				rf.attributeNames = attrNameList;
				JCValue values[] = null;
				try {
					values = JClient.readEntry(jc, 1L, rf);
				} catch (Throwable t) {
					// An unreadable attribute is skipped so that the others can still be read.
					continue;
				}

				if ((values != null) && (values.length != 0)) {
					String value;
							
					// The caller's stringType sets the value cast; a different actual syntax
					// causes a ClassCastException, which the outer catch turns into a trace.
					if (stringType  == DoSendEmailFromTemplate.TYPE_CE_STRING) {
						JCCEstringValue ce = (JCCEstringValue)(Object)values[0];
						value = ce.getString();
					} else {
						JCCIstringValue ci = (JCCIstringValue)values[0];
						value = ci.getString();
					}
					
					// The key is the attribute name from the returned value, so its case can
					// differ from the requested name.
					map.put(values[0].attributeName, value);
				}
			}
			
		} catch (Throwable t) {
			staticContext.tracer.trace("Unable to read Email Notification attributes");
		} finally {
			// Both contexts are freed on every path, including failures.
			if (jc != null) {
				jc.free();
			}
			if (jcl != null) {
				jcl.free();
			}
		}


		return map;
	}

}
