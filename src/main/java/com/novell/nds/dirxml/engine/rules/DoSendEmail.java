/*
 * Sends an email for a rule action. The constructor fixes the SMTP server, login and html flag
 * from the element's attributes. apply evaluates the named string arguments against the event into
 * recipients, sender, subject, body and encoding, then hands them to SendMail.generateEMail. A
 * missing to recipient or server is logged and traced instead of sending, and apply always returns
 * false.
 */
package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.DirXML;
import com.novell.nds.dirxml.engine.PersistentLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.util.mail.SMTPPassword;
import com.novell.nds.dirxml.util.mail.SendMail;

import org.w3c.dom.Element;

/**
 *	This class is used to apply a Send Email action
 */
class DoSendEmail extends Action
{
	/** Params for action */
	private Arg args[] = null;
	/**
	 * Fixed at construction; it is null when the element has no server attribute, which apply
	 * treats like an empty string.
	 */
	private String server = null;
	private String id     = null;
	private String pwd    = null;
	private boolean doHtml = false;

	static String toMsg  = RuleConstants.messageSource.getMessageString("rct_noemailto");
	static String srvrMsg= RuleConstants.messageSource.getMessageString("rct_nosmtpsrvr");

	protected DoSendEmail(Element e, RuleStaticContext ruleContext) 
		throws VRDException 
	{
		super(e, ruleContext);

		// Get the server and ID attributes.
		server = RuleUtil.getAttrString(e, "server", null);
		id     = RuleUtil.getAttrString(e, "id", "");
		pwd    = RuleUtil.getAttrString(e, "password", "");
		String type = RuleUtil.getAttrString(e, "type", "text");

		// An empty password attribute becomes null, so nothing is passed on as a password; any
		// other value goes through SMTPPassword.decode once, here, not on every send.
		if (pwd.length()==0) {
			pwd = null;
		} else {
			pwd = SMTPPassword.decode(pwd);
		}

		doHtml = false;

		if (type.equalsIgnoreCase("html")) {
			doHtml = true;
		}

		// Get the arguments for this element, we check the minimum
		// required by this class.
		args = Arg.getArgs(e, ruleContext);
		// At least one argument is required and each must be a string arg; names are not checked
		// here, so unknown names pass and are ignored in apply.
		if ((args == null) || (args.length == 0)) {
			throw new VRDException(9127, location, "arg-value");
		} else {
			for (int i=0; i<args.length; i++) {
				int type2 = args[i].getType();

				// Only name/value pair arguments are accepted
				if (type2 != Arg.TYPE_STRING) {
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
		String from = null;
		String replyTo = null;
		String subject = "";
		String message = "";
		String encoding = null;
		// Sized to the argument count: each argument adds at most one address, so num never
		// exceeds the length, and slots after num stay null; e.g. to, cc and subject give three
		// slots with two filled.
		SendMail.EmailAddress emailAdr []= new SendMail.EmailAddress[args.length];
		int num = 0;

		for (int i=0; i<args.length; i++) {
			String name = args[i].getName();

			if (name != null) {
				if (name.equalsIgnoreCase("to")) {
					String v = args[i].evaluate(event, dynamicContext).toString();

					if (v!=null && v.length()!=0) {
						to = v;
						// Only the last non-empty to value is kept in to, but every one is added
						// as an address; to serves only to show that a recipient exists.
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
				} else if (name.equalsIgnoreCase("from")) {
					from = args[i].evaluate(event, dynamicContext).toString();
				} else if (name.equalsIgnoreCase("reply-to")) {
					replyTo = args[i].evaluate(event, dynamicContext).toString();
				} else if (name.equalsIgnoreCase("subject")) {
					subject = args[i].evaluate(event, dynamicContext).toString();
				} else if (name.equalsIgnoreCase("message")) {
					message = args[i].evaluate(event, dynamicContext).toString();
				} else if (name.equalsIgnoreCase("encoding")) {
					encoding = args[i].evaluate(event, dynamicContext).toString();
				}
			}
		}

		// Without a non-empty to recipient nothing is sent, even if cc or bcc addresses were
		// given; the persistent log is written only when not running external.
		if ((to == null) || (to.length() == 0)) {
			if (!DirXML.isExternal()) {
				PersistentLog.logEvent(39, 5, null, 0L, "DoSendEmail", toMsg, null, null, 0L, 0L);
			}
			if (staticContext.tracer.getLevel() >= 3) {
				staticContext.tracer.trace("rct_noemailto", RuleConstants.messageSource);
			}
			return (false);
		} else {
			if ((server == null) || (server.length() == 0)) {
				if (!DirXML.isExternal()) {
					PersistentLog.logEvent(39, 5, null, 0L, "DoSendEmail", srvrMsg, null, null, 0L, 0L);
				}
				if (staticContext.tracer.getLevel() >= 3) {
					staticContext.tracer.trace("rct_nosmtpsrvr", RuleConstants.messageSource);
				}
				return (false);
			}
			SendMail.generateEMail(server, from, replyTo, emailAdr, subject, message, id, pwd, 
				encoding, doHtml);
		}

		return (false);
	}
}
