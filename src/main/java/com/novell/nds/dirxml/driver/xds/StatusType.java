/*
 * Maps the status-type strings of the DTD to eight shared constants. Lookup turns a parsed string
 * back into its constant, and toString gives the string back for output. The constructor is
 * private, so these constants are the only instances and can be compared by identity.
 */
package com.novell.nds.dirxml.driver.xds;

/**
* The type for a status class (<A HREF="Status.html">Status</A>) (enumeration).
*
* <P>This class only provides symbolic definitions.  Any other use
* is invalid.</P>
*/
public class StatusType {
	public static final StatusType REMOTELOADER = new StatusType("remoteloader");
	public static final StatusType APP_GENERAL = new StatusType("app-general");
	public static final StatusType APP_AUTHENTICATION = new StatusType("app-authentication");
	public static final StatusType APP_CONNECTION = new StatusType("app-connection");
	public static final StatusType DRIVER_GENERAL = new StatusType("driver-general");
	public static final StatusType DRIVER_STATUS = new StatusType("driver-status");
	public static final StatusType PASSWORD_SET_OPERATION = new StatusType("password-set-operation");
	public static final StatusType HEARTBEAT = new StatusType("heartbeat");

	/**
	 * The DTD string, set once in the constructor; Lookup matches against it.
	 */
	private String type;
	private StatusType(String someType) { this.type = someType; }

	/** Static lookup by DTD name; returns null for unknown types. */
	static StatusType Lookup(String type) {
		// Each test calls equals on the constant's string, so a null type matches no branch and
		// falls through to null instead of throwing.
		if (REMOTELOADER.toString().equals(type)) {
			return REMOTELOADER;
		} else if (APP_GENERAL.toString().equals(type)) {
			return APP_GENERAL;
		} else if (APP_AUTHENTICATION.toString().equals(type)) {
			return APP_AUTHENTICATION;
		} else if (APP_CONNECTION.toString().equals(type)) {
			return APP_CONNECTION;
		} else if (DRIVER_GENERAL.toString().equals(type)) {
			return DRIVER_GENERAL;
		} else if (DRIVER_STATUS.toString().equals(type)) {
			return DRIVER_STATUS;
		} else if (PASSWORD_SET_OPERATION.toString().equals(type)) {
			return PASSWORD_SET_OPERATION;
		} else if (HEARTBEAT.toString().equals(type)) {
			return HEARTBEAT;
		} else {
			// Unknown or null types get no default here, so callers must check for null.
			return null;
		}
	}

	public String toString() { return this.type; }
}
