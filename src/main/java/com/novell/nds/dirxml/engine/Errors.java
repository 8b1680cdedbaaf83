/*
 * Defines the engine's numeric error codes in the 9000 block and turns a code plus optional
 * arguments into a localized text line. The getMessage overloads all lead into the array form.
 * That form swaps any Throwable argument for its stack trace text, looks up the message by the
 * four-digit ID from getMessageID, and joins it with the decimal code through the shared "FMT"
 * pattern loaded once in the static initializer. isDriverFatalCode and isRetryCode classify a code
 * by scanning two fixed lists. Codes outside ERROR_START..ERROR_MAX resolve to the UNKWN message
 * key.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.LocalizedMessageSource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

/**
 * All members are static; the message source and format pattern are shared by every caller and set
 * once when the class is initialized.
 */
public class Errors
{
	/**
	 * Lower bound used by getMessageID; each message ID is the code's offset from this value, so
	 * 9000 maps to "0000".
	 */
	public static final int ERROR_START = 9000;
	/**
	 * Nothing shown reads this upper bound; getMessageID bounds codes by ERROR_MAX instead, so any
	 * code from 9179 to 9499 currently gets the UNKWN message.
	 */
	public static final int ERROR_END = 9499;

	public static final int E_UNEXPECTED_ATTR_VALUE = ERROR_START; // 9000
	/**
	 * Codes from here on run consecutively, so a code's message ID is its last three digits
	 * zero-padded, e.g. 9001 gives "0001".
	 */
	public static final int E_XDS_BAD_COMPONENT_COUNT = 9001;
	public static final int E_UNKNOWN_SYNTAX = 9002;
	public static final int E_DRIVER_SHIM_NOT_SPECIFIED = 9003;
	public static final int E_MISSING_REQUIRED_ATTR = 9004;
	/**
	 * Listed in DRIVER_FATAL_ERRORS, so isDriverFatalCode(9005) returns true.
	 */
	public static final int E_FATAL_DRIVER_ERROR = 9005;
	/**
	 * Listed in RETRY_ERRORS, so isRetryCode(9006) returns true.
	 */
	public static final int E_SHIM_RETRY_ERROR = 9006;
	public static final int E_MULTIPLE_SUBSCRIBERS = 9007;
	public static final int E_MULTIPLE_PUBLISHERS = 9008;
	public static final int E_NO_SUBSCRIBER_OR_PUBLISHER = 9009;
	public static final int E_EXCEPTION_OCCURRED = 9010;
	public static final int E_EDIR_RETRY = 9011;
	public static final int E_DRIVER_DN_MISSING_TREE = 9012;
	public static final int E_PARSING_XML_ATTR = 9013;
	public static final int E_PARSING_STYLESHEET = 9014;
	public static final int E_BAD_QUERY_RESULT = 9015;
	public static final int E_READING_CONFIG_OBJECT = 9016;
	public static final int E_EVENT_OUTSIDE_TRANSACTION = 9017;
	public static final int E_PUBLISHER_WRITEBACK_NOT_COMPLETED = 9018;
	public static final int E_DUPLICATE_FILTER_ENTRY = 9019;
	public static final int E_UNABLE_TO_LOAD_NATIVE_DRIVER = 9020;
	public static final int E_PREMATURE_PUBLISHER_START_RET = 9021;
	public static final int E_PUBLISHER_NOT_READY = 9022;
	public static final int E_RULE_CYCLE = 9023;
	public static final int E_UNABLE_TO_READ_CURRENT_STATE = 9024;
	public static final int E_MAPPING_RULE_MISSING_ELEMENT = 9025;
	public static final int E_DUPLICATE_FILTER_RESET = 9026;
	public static final int E_MAPPING_RULE_EMPTY_ELEMENT = 9027;
	public static final int E_READING_EVENT_FILTER = 9028;
	public static final int E_GCV_DRIVER_SET_DEF_INVALID = 9029;
	public static final int E_GCV_DRIVER_DEF_INVALID = 9030;
	public static final int E_GCV_REPLACEMENT_ERROR = 9031;
	public static final int E_GCV_ATTR_REPLACEMENT_ERROR = 9032;
	public static final int E_SUB_VERB_INITIALIZATION = 9033;
	public static final int E_INVALID_APP_DN_FORMAT = 9034;
	public static final int E_INVALID_APP_DN_DELIMS = 9035;
	public static final int E_INVALID_ENTRY_ID = 9036;
	public static final int E_PROCESSING_STYLESHEET = 9037;
	public static final int E_XDS_BAD_ELEMENT = 9038;
	public static final int E_XDS_NO_ASSOCIATION = 9039;
	public static final int E_XDS_ELEMENT_MISSING_ATTR = 9040;
	public static final int E_XDS_FIND_VOLUME = 9041;
	public static final int E_XDS_MISSING_CHILD = 9042;
	public static final int E_XDS_RESOLVE_TO_MULTIPLE = 9043;
	public static final int E_XDS_BAD_ELEMENT_CONTENT = 9044;
	public static final int E_XDS_NO_DRIVER = 9045;
	public static final int E_XDS_INVALID_PASSWORD = 9046;
	public static final int E_XDS_NO_OBJECT_SPECIFIED = 9047;
	public static final int E_XDS_ACCOUNT_DISABLED = 9048;
	public static final int E_XDS_BAD_ACTION = 9049;
	public static final int E_XDS_MISSING_ELEMENT_WITH_ATTR_VAL = 9050;
	public static final int E_XDS_MISMATCHED_COMPONENTS = 9051;
	public static final int E_PARSING_WRITEBACK_QUEUE = 9052;
	public static final int E_PROCESSING_QUERY = 9053;
	public static final int E_PARSING_MIGRATE_QUERY = 9054;
	public static final int E_TIMEOUT_INIT_SHUTDOWN_WAIT = 9055;
	public static final int E_OPEN_WRITEBACK_QUEUE = 9056;
	public static final int E_READ_WRITEBACK_QUEUE = 9057;
	public static final int E_WRITE_WRITEBACK_QUEUE = 9058;
	public static final int E_RESET_WRITEBACK_QUEUE = 9059;
	public static final int E_CLOSE_WRITEBACK_QUEUE = 9060;
	public static final int E_STYLESHEET_ERROR = 9061;
	public static final int E_MULTIPLE_MATCHES_FOUND = 9062;
	public static final int E_FOUND_ALREADY_ASSOCIATED_OBJECT = 9063;
	public static final int E_NO_DN_GENERATED_BY_PLACEMENT = 9064;
	public static final int E_UNABLE_TO_DETERMINE_VALUE = 9065;
	public static final int E_UNABLE_TO_OPEN_TRACE_FILE = 9066;
	public static final int E_STARTUP_DRIVER_INIT_ERROR = 9067;
	public static final int E_WAIT_FOR_DRIVERS_TIMEOUT = 9068;
	public static final int E_WHILE_SHUTTING_DRIVERS_DOWN = 9069;
	public static final int E_UNABLE_TO_START_DRIVER = 9070;
	public static final int E_DRIVER_MISCONFIGURED = 9071;
	public static final int E_DRIVER_EXPIRED = 9072;
	public static final int E_DRIVER_ERROR_WHILE_TERMINATING = 9073;
	public static final int E_DRIVER_UNHANDLED_ERROR = 9074;
	public static final int E_ENGINE_EXPIRED = 9075;
	public static final int E_DRIVER_EVENT_LOOP_ERROR = 9076;
	public static final int E_DRIVER_PROCESSING_STATE_CHANGE = 9077;
	public static final int E_DRIVER_NON_CACHED_EVENT_SUBMIT = 9078;
	public static final int E_DRIVER_UPDATING_TIMESTAMP = 9079;
	public static final int E_DRIVER_PROCESSING_CACHED_XACTION = 9080;
	public static final int E_DRIVER_ABORTING_XACTION = 9081;
	public static final int E_DRIVER_RESYNC = 9082;
	public static final int E_DRIVER_EVENT_SUBMIT = 9083;
	public static final int E_DRIVER_STATE_CHANGE_HANDLER = 9084;
	public static final int E_DRIVER_FILTER_CHANGE_HANDLER = 9085;
	public static final int E_REGISTER_STATE_CHANGE_HANDLER = 9086;
	public static final int E_SHUTTING_DOWN_DRIVER = 9087;
	public static final int E_ERROR_LOG_INIT = 9088;
	public static final int E_ERROR_LOG_CLEANUP = 9089;
	public static final int E_ERROR_LOG_RESOLVE_OBJECT = 9090;
	public static final int E_ERROR_LOG_READ_ATTR = 9091;
	public static final int E_ERROR_LOG_FAILED_TO_LOG = 9092;
	public static final int E_ERROR_LOG_HOST_SERVER_NAME = 9093;
	public static final int E_ERROR_LOG_CONFIG_CHANGE = 9094;
	public static final int E_GET_DRIVER_STATE = 9095;
	public static final int E_SET_DRIVER_STATE = 9096;
	public static final int E_GET_DRIVER_START_OPTION = 9097;
	public static final int E_REQUEST_DRIVER_RESYNC = 9098;
	public static final int E_SET_DRIVER_TIMESTAMP = 9099;
	public static final int E_GET_DRIVER_SET_ID = 9100;
	public static final int E_ACT_INIT = 9101;
	public static final int E_ACT_CLEANUP = 9102;
	public static final int E_ACT_INIT_CREDENTIALS = 9103;
	public static final int E_ACT_UPDATE_INFO = 9104;
	public static final int E_ACT_CLEAR_CREDENTIALS = 9105;
	public static final int E_ACT_INVALID_CREDENTIAL = 9106;
	public static final int E_ACT_CREDENTIAL_TREE_MISMATCH = 9107;
	public static final int E_ACT_CREDENTIAL_INVALID_COUNT = 9108;
	public static final int E_ENUMERATING_DRIVERS = 9109;
	public static final int E_ACT_CLEARING_TIMESTAMP = 9110;
	public static final int E_ACT_CHECK_EXPIRATION = 9111;
	public static final int E_ACT_GENERATE_REQUEST = 9112;
	public static final int E_CACHE_INVALID_DATA = 9113;
	public static final int E_COMMAND_PROC_INTERNAL = 9114;
	public static final int E_COMMAND_INIT = 9115;
	public static final int E_COMMAND_PROCESSING_COMMANDS = 9116;
	public static final int E_COMMAND_REMOVE_RESPONSES = 9117;
	public static final int E_COMMAND_ADD_RESPONSE = 9118;
	public static final int E_COMMAND_REMOVE_COMMAND = 9119;
	public static final int E_COMMAND_PROCESSING_DOC = 9120;
	public static final int E_STATUS_LOG_TRACE = 9121;
	
	/**
	 * Numbering continues without a gap from 9121, keeping the code-to-ID mapping a plain
	 * subtraction.
	 */
	public static final int E_MISSING_ATTR_VALUE = 9122;
	public static final int E_MISSING_ELEMENT_VALUE = 9123;
	public static final int E_ELEMENT_NOT_ALLOWED = 9124;
	public static final int E_CONFLICTING_ELEMENTS = 9125;
	public static final int E_TOO_MANY_ELEMENTS = 9126;
	public static final int E_MISSING_ELEMENT = 9127;
	public static final int E_INVALID_ATTR_VALUE = 9128;
	public static final int E_INVALID_REGEX = 9129;
	public static final int E_INVALID_XPATH = 9130;
	public static final int E_XPATH_EVALUATION = 9131;
	public static final int E_RULE_CONVERSION = 9132;
	public static final int E_DRIVER_CONFIG_CHANGE_ERROR = 9133;
	public static final int E_UPDATING_DRIVER_TRACE = 9134;
	public static final int E_INIT_DRIVER_TRACE = 9135;
	public static final int E_CLEANUP_DRIVER_TRACE = 9136;
	public static final int E_SUBVERB_TIMEOUT_PERIOD = 9137;
	public static final int E_SUBVERB_XML_PARSE = 9138;
	public static final int E_SUBVERB_DRIVER_STOPPED = 9139;
	public static final int E_SUBVERB_EXCEPTION = 9140;
	public static final int E_TEXT_NOT_ALLOWED = 9141;
	public static final int E_INVALID_NUMBER = 9142;
	public static final int E_INVALID_BINARY = 9143;
	public static final int E_CANT_GENERATE_UNIQUE_ID = 9144;
	public static final int E_NO_TARGET_FOR_ACTION = 9145;
	public static final int E_ACTION_NOT_VALID = 9146;
	public static final int E_XPATH_NOT_ELEMENT = 9147;
	public static final int E_FETCHING_NAMED_PASSWORDS = 9148;
	public static final int E_NULL_KEY_FOR_PASSWORD = 9149;
	public static final int E_INVALID_KEY_FOR_PASSWORD = 9150;
	public static final int E_DECRYPTING_NAMED_PASSWORD = 9151;
	public static final int E_COMMAND_MISSING_PASSWORD_KEY = 9152;
	public static final int E_PASSWORD_KEY_NOT_FOUND = 9153;
	public static final int E_ENTRY_WAS_DELETED = 9154;
	public static final int E_EXCEPTION_IN_NATIVE_CODE = 9155;
	public static final int E_JAVA_EXECUTE_CTOR = 9156;
	public static final int E_JAVA_QUERY_CTOR = 9157;
	public static final int E_JAVA_TO_XML_DOCUMENT = 9158;
	public static final int E_BAD_NATIVE_DOCUMENT = 9159;
	public static final int E_UNABLE_TO_LOAD_NATIVE_SHIM = 9160;
	public static final int E_UNABLE_PACKAGE_NATIVE_DOCUMENT = 9161;
	public static final int E_MISSING_ENCRYPTION_KEY = 9162;
	public static final int E_MISSING_DECRYPTION_KEY = 9163;
	public static final int E_SENSITIVE_DATA_ENCRYPTION = 9164;
	public static final int E_SENSITIVE_DATA_MISSING = 9165;
	public static final int E_SENSITIVE_DATA_DECRYPTION = 9166;
	public static final int E_SENSITIVE_DATA_DECRYPTION_SIZE = 9167;
	public static final int E_SUBVERB_TRANSACTION_COUNT = 9168;
	public static final int E_SUBVERB_DRIVER_DISABLED = 9169;
	public static final int E_SUBVERB_DRIVER_RUNNING = 9170;
	public static final int E_DRIVER_CACHE_LOCKED = 9171;
	public static final int E_INVALID_DN = 9172;
	public static final int E_POLICY_FATAL_ERROR = 9173;
	public static final int E_POLICY_RETRY_ERROR = 9174;
	public static final int E_GCV_TO_SHIM_PARAM = 9175;
	public static final int E_POLICY_INCLUDE_CYCLE = 9176;
	public static final int E_POLICY_INCLUDE_IO_ERROR = 9177;	
	/**
	 * Currently the highest code; a new code added after it must also become ERROR_MAX, or
	 * getMessageID returns UNKWN for it and its text is never looked up.
	 */
	public static final int E_POLICY_INCLUDE_TOO_DEEP = 9178;	
	
	// This value should always represent the highest error number actually in use.
	protected static final int ERROR_MAX = E_POLICY_INCLUDE_TOO_DEEP;
	
	// Key of the format string used to combine the code string and the message.
	protected static final String MSG_FORMAT = "FMT";
	
	// If we get called with a code that doesn't fit within the bounds set by ERROR_START and ERROR_MAX, this
	// will be used instead.
	protected static final String UNKNOWN_CODE = "UNKWN";

	/**
	 * Built in the static block from the class's fully qualified name; every message lookup goes
	 * through it.
	 */
	protected static LocalizedMessageSource messageSource;
	/**
	 * The "FMT" pattern read once at class load; getMessage feeds it the code string as argument 0
	 * and the looked-up message as argument 1.
	 */
	protected static String messageFormat;

	/**
	 * Codes that isDriverFatalCode reports as fatal: 9005, 9021 and 9173.
	 */
	protected static final int [] DRIVER_FATAL_ERRORS = {
		E_FATAL_DRIVER_ERROR,
		E_PREMATURE_PUBLISHER_START_RET,
		E_POLICY_FATAL_ERROR
	};
	
	/**
	 * Codes that isRetryCode reports as retryable: 9006, 9011, 9022 and 9174.
	 */
	protected static final int [] RETRY_ERRORS = {
		E_SHIM_RETRY_ERROR,
		E_EDIR_RETRY,
		E_PUBLISHER_NOT_READY,
		E_POLICY_RETRY_ERROR
	};
	
	static {
		// This runs after the static arrays above are initialized; if it throws, class
		// initialization fails and no method of this class can be used.
		messageSource = new LocalizedMessageSource("com.novell.nds.dirxml.engine.Errors");
		// Read once here, so a change to the pattern takes effect only after the class is loaded
		// again.
		messageFormat = messageSource.getMessageString(MSG_FORMAT);
	}
	
	/**
	 * Linear scan of the three-entry list; any code not listed, including unknown ones, gives
	 * false.
	 */
	public static boolean isDriverFatalCode(int code) {
		for (int i=0; i<DRIVER_FATAL_ERRORS.length; i++)
			if (DRIVER_FATAL_ERRORS[i] == code) {
				return true;
			}
		
		return false;
	}
	
	/**
	 * Same scan over the four retry codes; a code can be in both lists only if it is added to both
	 * arrays.
	 */
	public static boolean isRetryCode(int code) {
		for (int i=0; i<RETRY_ERRORS.length; i++)
			if (RETRY_ERRORS[i] == code) {
				return true;
			}
		
		return false;
	}

	public static String getMessage(int code) {
        // The cast picks the array overload with args null, instead of a one-element array holding
        // null.
        return getMessage(code, (Object [])null);
	}

	/**
	 * A null arg1 still yields a one-element array {null}, so placeholder {0} receives null rather
	 * than the args array being null.
	 */
	public static String getMessage(int code, Object arg1) {
		Object [] args = {arg1};
		return getMessage(code, args);
	}
	
	public static String getMessage(int code, Object arg1, Object arg2) {
		Object [] args = {arg1, arg2};
		return getMessage(code, args);
	}
	
	public static String getMessage(int code, Object arg1, Object arg2, Object arg3) {
		Object [] args = {arg1, arg2, arg3};
		return getMessage(code, args);
	}

	/**
	 * Never throws: any failure while building the text is caught and replaced by a generic line
	 * that still carries the code.
	 */
	public static String getMessage(int code, Object [] args)
	{
		String message;
        
        // The catch below takes any Throwable, covering a null pattern, a missing message or a
        // malformed format string, so callers always get a string back.
        try {
        	// Stays null unless a Throwable argument is found, so arrays without exceptions are
        	// passed on as given.
        	Object [] copy = null;

        	// Check the arguments.  If any of them are an exception, convert them to a string.
            if (args != null) {
            	// Only Throwable entries are changed; other arguments keep their types so
            	// MessageFormat can still apply number or date formats to them.
            	for (int i=0; i<args.length; i++) {
            		// Each Throwable becomes its full stack trace text; e.g. args {"x", ioEx}
            		// becomes {"x", "<trace of ioEx>"} in the copy.
            		if (args[i] instanceof Throwable) {
            			if (copy == null) {
            				// Copy the arguments once so the caller's array is left untouched.
            				copy = new Object[args.length];
            				// After this, writes through args go to the copy, and later Throwable
            				// entries reuse the same copy.
            				System.arraycopy(args, 0, copy, 0, args.length);
            				args = copy;
            			}
            			
            			// Replace the exception (at index i) with a string.
            			args[i] = getThrowableString((Throwable)args[i]);
            		}
                }
            }
            
            // Print the code string and the message.
        	message = MessageFormat.format(messageFormat,
        							new Object[] { getCodeString(code), messageSource.getMessage(getMessageID(code), args) });
        }
        catch (Throwable t) {
            // Fall back to a generic message if the description can't be built.
        	message = new StringBuffer()
                .append("Code(-").append(getCodeString(code))
                .append(") Unable to supply description of error.")
                .toString();
        }
        
        // Normally the "FMT" pattern filled with the code and message; on failure e.g.
        // "Code(-9005) Unable to supply description of error."
        return message;
	}
	
    /**
     * Returns the same text printStackTrace writes to the console: the throwable's toString, its
     * frames, and any causes.
     */
    public static String getThrowableString(Throwable t)
    {
        StringWriter sw;
        PrintWriter pw;

        sw = new StringWriter();
        // Autoflush is on, so each println of the trace is pushed into the StringWriter before
        // toString is read.
        pw = new PrintWriter(sw, true);

        t.printStackTrace(pw);
        sw.flush();

        return sw.toString();
    }
	
	/**
	 * Returns the localized pattern for the code without substituting arguments or adding the code
	 * prefix; out-of-range codes give the UNKWN entry.
	 */
	protected static String getMessageString(int code)
	{
		return messageSource.getMessageString(getMessageID(code));
	}

	/**
	 * Maps a code to its four-character key, e.g. 9042 gives "42", padded to "0042"; codes below
	 * 9000 or above ERROR_MAX give "UNKWN".
	 */
	protected static String getMessageID(int code)
	{
	    StringBuffer identifier;
	    int length;

	    // Negative offsets and codes past the last defined one are both rejected here, so the
	    // padding loop only ever sees offsets 0 to 178.
	    if ((code < ERROR_START) || (code > ERROR_MAX)) {
            return Errors.UNKNOWN_CODE;
        }
	    else {
	    	// Capacity 4 fits the padded key; a longer offset would still work, as StringBuffer
	    	// grows.
	    	identifier = new StringBuffer(4);
	    	identifier.append(Integer.toString(code - ERROR_START));
	    
	    	// Left-pad with zeros.
	    	// 
	    	for (length = identifier.length(); length < 4; length++) {
	    		identifier.insert(0, '0');
	    	}
	    
	    	return identifier.toString();
	    }
	}

	protected static String getCodeString(int code)
	{
    	// Plain decimal with no padding or sign; used both inside the normal format and in the
    	// fallback line.
    	return Integer.toString(code);
	}
}
