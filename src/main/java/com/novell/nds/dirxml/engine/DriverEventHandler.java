package com.novell.nds.dirxml.engine;

/**
 * Implementations may throw VRDException to report a failure while handling an event.
 */
interface DriverEventHandler {


	/**
	 * Provides an opportunity for the event handler to handle a driver event.
	 *
	 * @param eventTime Time at which the driver event was generated
	 * @param eventCode Event code identifying a particular type of event
	 * @param eventInfo Event-specific information
	 */
	void handleDriverEvent(long eventTime, String eventCode, int eventInfo) throws VRDException;
}
