package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dstrace.DDSTrace;
import com.novell.xml.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import novell.jclient.JCCIlistValue;
import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimeValue;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Writes log events to the status log attribute and to the log services

public abstract class PersistentLog
{
    // Static variables 
    private static int initCount = 0;
    /**
     * Holds -1 until initialize() succeeds and is reset to -1 by the last cleanup(); logInternal
     * falls back to it when no channel object ID is found.
     */
    private static long driverSetID = -1;
    private static long driverClassID = -1;
    private static JCContext context = null;
    private static boolean ontarioAvailable = false;
    
    // Constants
    protected static final String NO_ERROR_DESCRIPTION = "elm_nodesc";
    protected static final String NO_OBJECT_NAME = "elm_noobjn";
    protected static final String CONFIG_CHANGE = "elm_cfgchg";
    
    // Localized messages
    protected static LocalizedMessageSource messageSource = new LocalizedMessageSource("com.novell.nds.dirxml.engine.PersistentLog");
    
    // Class initialization
    static void initialize() throws DSErr
    {
        // Reference-counted setup: only the first caller builds the shared context, and later
        // callers just increment the count, so every initialize() must be paired with one
        // cleanup().
        if (++initCount == 1)
        {
            // Setup step... do this during first initialization
            try
            {
                // Initialize the static items needed
                context = MiscDS.createLocalContext();				
                driverSetID = MiscDS.getDriverSetID(context);				
				driverClassID = DDSServ.getLocalClassID("DirXML-Driver");			
				ontarioAvailable = isOntarioAvailable();
            }
            catch (DSErr dse)
            {
				StatusLog.logError(9088, dse);
				// The failed call already incremented initCount, so cleanup() undoes that and
				// frees any context created before the failure, leaving the next initialize() to
				// retry the setup.
				cleanup();
                throw dse;				
            }
            catch (JCException jce)
            {
				StatusLog.logError(9088, jce);
				cleanup();
                // JCException is rethrown as a DSErr carrying the same error code, so callers only
                // handle DSErr.
                throw new DSErr(jce.getErrorCode());
            }
        }        
    }
    
    static void cleanup()
    {
        // Only the last matching cleanup() frees the shared context and resets the statics;
        // earlier calls just decrement the count.
        if (--initCount == 0) {
			try {
				if (context != null) {
					context.free();
				}
			}
			catch (Throwable cleanupIgnored) {
				// A failure while freeing is logged but not rethrown, so the statics below are
				// still reset.
				StatusLog.logError(9089, cleanupIgnored);
			}
            context = null;
            driverSetID = -1;
            driverClassID = -1;
        }
        // Clamps the count so extra cleanup() calls cannot drive it negative and stop the next
        // initialize() from running setup.
        if (initCount < 0) {
            initCount = 0;
        }
    }
    
	// Logs an event whose data is a DOM element
    public static void logEvent(int eventNumber, int level, Element event)
    {
		String data = null;
		if (event != null) {
			// Return value of element as string.  This is to be 
			// placed in the log data field.
			data = Events.getElementContent(null, event, true);
		}
	
        // Indicator 3 marks the data as the text of a DOM element; it is passed even when event is
        // null and data stays null.
        logEvent(eventNumber, level, null, 0, null, null, null, null, 0, 0, 3L, data);
    }
	
    public static void logEvent(int eventNumber, int level, String arg8)
    {
        // Indicator 0: no event data, only the message in arg8.
        logEvent(eventNumber, level, null, 0, null, null, null, arg8, 0, 0, 0L, null);
    }
	
	// Logs an event whose data is a string
    public static void logEvent(int eventNumber, int level, String target, long targType,  String subTarget,  String arg6,  String arg7,  String arg8, 
								long cat,  long done, String data)
	{
		logEvent (eventNumber, level, target, targType,  subTarget, arg6, arg7, arg8, 
								cat,  done, 1L, data);
	}

    public static void logEvent(int eventNumber, int level, String target, long targType, String subTarget, 
								String arg6, String arg7, String arg8, long cat, long done)
	{
		logEvent (eventNumber, level, target, targType,  subTarget, arg6, arg7, arg8, cat,  done, 0L, null);
	}
		
	public static void logEvent(int eventNumber, int level, String target, long targType, String subTarget,  
								String arg6,  String arg7, String arg8, long cat, long done, Element data)
	{
		String dataText = null;
		if (data != null) {
			// Return value of element as string.  This is to be 
			// placed in the log data field.
			dataText = Events.getElementContent(null, data, true);
		}
	
		logEvent (eventNumber, level, target, targType,  subTarget, arg6, arg7, arg8, 
								cat,  done, 3L, dataText);
	}
	
	// Data is passed to this method as a String. The indicator denotes whether the
	// eventData holds no data (0), plain text (1) or the text of a DOM element (3).
	public static void logEvent(int eventNumber, int level, String target, long targType,  String subTarget, 
								String arg6, String arg7, String arg8, long cat, long done, long indicator, String eventData) {
		
		// Get the channel id.
		int channelId = getChannelID();
		
		// Fetch the log settings for this channel
		LogSettings logCfg = getChannelSettings(channelId);
		// The turned-off level in the channel settings stops logging to both the status log and the
		// log services.
		if (logCfg.getLevel() == LogSettings.LOG_TURNED_OFF) {
			return;
		}
		
		// Filter the events.  If this returns false then bail now
		if (logCfg.filter(eventNumber) == false) {
			return;
		}
		
		// Handle input arguments based on the event number 
		if ((eventNumber >= 1) && (eventNumber <= 6)) {
			// Status messages about the application connection are always written
			boolean connected = false;
			// Only the exact value "app-connection" forces the status-log write; any other arg6,
			// or null, leaves it subject to the level check in logInternal.
			if (arg6 != null) {
				if (arg6.equals("app-connection")) {
					connected = true;
				}
			}
			
			// Print it to the status log file
			logInternal(channelId, level, eventData, target, connected);			
			
		}
		else {
			// For these events the message comes from arg6, not from eventData.
			if ((eventNumber == 38) || (eventNumber == 39)) {
				// Log the message in arg6 for the object in target
				logInternal(channelId, level, arg6, target, false);			
			}
			else {
				if ((eventNumber == 34) || (eventNumber == 35)) {			
					// Log the message for the driver set. Pass the target argument to the 
					// objectName argument.
					logInternal(0, level, arg8, target, true);
				}
			}
		}		
		
		// Send the information to the log service
        logToServices(eventNumber, channelId, level, target,  targType,  subTarget,  arg6,  arg7,  arg8, 
				 				cat,  done,  indicator,  eventData);
	}
	
	// Log a group of events. Events without a level use the level passed in,
	// events without a target use the target of the first event.
	public static void logEvents(ArrayList events, int level, int cat)
	{
		// These hold the target values for the first
		// entry in the events array.
		String firstTarget = null;
		// Reused for later events that have no target of their own; if the first event is null
		// these stay null and 0.
		long firstTargetType = 0L;
		
		// Event data; it is kept from an earlier event when an event carries none
		String msg = null;
		
		// Check for null
		if (events == null) {
		
			// Return
			return;
		}
		
		for (int i = 0; i < events.size(); i++) {
		
			// Get the event for this element
			Events.LogEvent event = (Events.LogEvent)events.get(i);
			// Reset for each event, but msg is not, so an event with no data is logged with the
			// previous event's text under data type 0.
			long dataType = 0L;
			
			if (event != null) {
				
				// For the level, check if it has been set.  If it has, use it.
				int eventLevel = event.getLevel();
				// -1 means the event has no level of its own.
				if (eventLevel == -1) {
				
					// It is not set.  Use the incoming level.
					eventLevel = level;
				}
				
				String target;
				long targType;
				if (i == 0) {
				
					// Save the target of the first event.
					firstTarget = event.getTarget();
					firstTargetType = event.getTargetType();
					
					target = firstTarget;
					targType = firstTargetType;
				}
				else {
				
					// Get the target and target type
					// for this element.
					target = event.getTarget();
					targType = event.getTargetType();
					
					// If the target is null, use the
					// target of the first event.
					if (target == null) {
						target = firstTarget;
						targType = firstTargetType;
					}														
				}
				
				// Get the type of information log data for 
				// the data argument.
				if (event.getData() instanceof String) {
					msg = (String)event.getData();
					dataType = 1L;
				}
				else {
					// Data that is neither a String nor an Element leaves the data type at 0.
					if (event.getData() instanceof Element) {
						Element elm = (Element)event.getData();
						if (elm != null) {
							msg = Events.getElementContent(null, elm, true);
							dataType = 3L;
						}
					}
				}
				
			    // Log the message
			    logEvent(event.getEventID(), eventLevel, target, targType,  event.getSubTarget(),  
									event.getText1(),  event.getText2(),  event.getText3(), cat, 0L, dataType, msg);
			}
		}			
	}
	
	// Log information to the log services only
	public static void logUserEvent(int event, int level, String target, long targType,  String subTarget,  String arg6,  String arg7, String arg8, long cat, long done , long indicator, String msg)
	{				
		// Send the information to the log service
        logToServices(event, getChannelID(), level, target,  targType,  subTarget,  arg6,  arg7,  arg8, 
				 				cat,  done,  indicator,  msg);
	}
		
    // Support the status log attribute	
    protected static void logInternal(int channelId, int level, String message, String objectDN, boolean sendAnyway)
    {
		// Check if this should be logged
		if ((sendAnyway == false) && 
				((level == 0) || (level == 1))) {
			
			// Nope...
			return;
		}
				
		// Get the log settings for this channel
		LogSettings logCfg = getChannelSettings(channelId);					
		
		// Get the objectID base on the channel
		long objectID = -1;
		// Channel 0 is the driver set; 1 and 2 map to the subscriber and publisher objects of the
		// current registry.
		if (channelId == 0) {
			objectID = driverSetID;
		}
		else {
			        
			ConfigAbstraction registry = (ConfigAbstraction)ThreadGroupVars.get("registry");
			if (registry != null) {
				if (channelId == 1) {
					objectID = registry.getSubscriberID();
				}
				else {
					if (channelId == 2) {
						objectID = registry.getPublisherID();
					}
				}
			}
		}		
		
		// Falls back to the driver set when there is no registry or the channel is not 1 or 2.
		if (objectID == -1) {
			objectID = driverSetID;
		}
			
		// The time-only level records only the last log time on the object, with no status-log entry.
		if (logCfg.getLevel() == LogSettings.LOG_TIME_ONLY) {
			// Write the log time as this is minimal but indicates we are alive
			writeLogTime(objectID);
			return;
		}
				
		// Make sure we have a message, if not use default 
		if (message == null || message.length() == 0) {
			// Blank values are replaced with localized placeholders, so the record always has a
			// message and an object name.
			message = PersistentLog.messageSource.getMessage(NO_ERROR_DESCRIPTION, null);
		}
		if (objectDN == null || objectDN.length() == 0) {
			objectDN = PersistentLog.messageSource.getMessage(NO_OBJECT_NAME, null);
		}
		writeStatus(objectID, level, message, objectDN, logCfg);
    }

    protected static long writeLogTime(long objectID)
    {
		long timestamp = 0;
        JCContext newContext = null;
        try
        {
            // The log time is stored in seconds since 1/1/1970
            timestamp = (System.currentTimeMillis() / 1000);
			
			if (context == null) {
				return timestamp;
			}
			
            // Duplicate the context references for this thread
		    newContext = context.duplicate(); 
            newContext.setEntryID(objectID);
            
            // Set our log attribute
            JCTimeValue logTime = new JCTimeValue();
            logTime.setTime(timestamp);
            logTime.attributeName = "DirXML-LastLogTime";
            logTime.operation = 5;
            
			// Send this value to the directory
            JClient.modifyEntry(newContext, new JCValue[] {logTime});
        }
        catch (Throwable t)
        {
            // Trace the failure
            if (EngineTrace.getDefaultTracer().getLevel() > 10) {
                DDSTrace.trace(217, 12, Errors.getMessage(9092, t));
            }
            else {
                DDSTrace.trace(217, 14, Errors.getMessage(9092));
            }
        }
		finally {
			if (newContext != null) {
                // Free the context
    		    newContext.free();
			}
		}
		return (timestamp);
    }
    
    protected static void writeStatus(long objectID, int level, String message, String objectDN, LogSettings logCfg)
    {
		// Updates the last log time on every status write; the returned time is also the record's
		// timestamp.
		long timestamp = writeLogTime(objectID);
		
	    // Checked again because writeStatus can be called directly, not only from logInternal.
	    if (logCfg.getLevel() == LogSettings.LOG_TIME_ONLY) {
			return;
		}
		
		JCContext newContext = null;
		
        try
        {
			// Make sure we are connected
			if (context == null) {
				return;
			}
			try
			{
			    newContext = context.duplicate(); 
	            newContext.setEntryID(objectID);
			}
	        catch (Throwable t)
	        {
				String object = MiscDS.getEntryDN(objectID);
				if (EngineTrace.getDefaultTracer().getLevel() > 10) {
					DDSTrace.trace(217, 12, Errors.getMessage(9090, object, t));
				}
				else {
					DDSTrace.trace(217, 14, Errors.getMessage(9090, object));
				}
				// No status record is written when the context for the object cannot be set up.
				return;
			}
            
            // First read our current log so we know where we are
            try
            {                
                // Set the read filter to get our log
                JCReadFilter filter = new JCReadFilter(false, new JCTimestamp(), new String[]{"DirXML-StatusLog"});
                
                // Read our current log
                JCValue[] oldValues = null;
            	try {
                 	// -602 and -603 leave oldValues null, and the new record is added as the first
                 	// value.
                 	oldValues = JClient.readEntry(newContext, 1, filter);
				}
				catch (JCException jces) {
					// -602 and -603 mean there is no log yet
					if (jces.getErrorCode() != -602 && jces.getErrorCode() != -603) {
						String object = MiscDS.getEntryDN(objectID);
						if (EngineTrace.getDefaultTracer().getLevel() > 10) {
							DDSTrace.trace(217, 12, Errors.getMessage(9091, object, jces));
						}
						else {
							DDSTrace.trace(217, 14, Errors.getMessage(9091, object));
						}
						throw jces;
					}                    
				}                     
                	
                // Make sure we have a array and it contains a legal amount of values
                // or free some up.
                if (oldValues != null) {
                	// Trims only once the count is above the limit; removeOldValues then keeps
                	// about half.
                	if (oldValues.length > logCfg.getLimit()) {
                    	// Remove old values...
                    	removeOldValues(newContext, oldValues, logCfg.getLimit());
                	}                    	
				}
                
                // Get the severity string for the message
                int severity = Events.convertToIDMLevel(level);
                
                // Build our attribute value string array
                JCCIlistValue logRecord = new JCCIlistValue();
                logRecord.attributeName = "DirXML-StatusLog";
                
                // Add the time string to record each time updated
                logRecord.addString(Long.toString(timestamp));
                
                
                // Create the string with what we want and add to the value
                String severityStr = new StringBuffer().append("\r\n").append(NdsDtd.getLocalizedLevelString(severity)).append("\r\n").toString();
                logRecord.addString(severityStr);
                
                // Format the message
                logRecord.addString(new StringBuffer().append(message).append("\r\n").toString());
                
                // Format the object
                logRecord.addString(new StringBuffer().append(objectDN).append("\r\n").toString());
                
                // Add value to the directory
                logRecord.operation = 5;                  
                            
                // Put the values back
                JClient.modifyEntry(newContext, new JCValue[]{logRecord});
    
            }
            catch (JCException jce)
            {
            	// -614 is passed over without tracing; any other directory error is traced and
            	// dropped.
            	if (jce.getErrorCode() != -614)
            	{
	                // Write to the engine trace 
	                if (EngineTrace.getDefaultTracer().getLevel() > 10) {
	                    DDSTrace.trace(217, 12, Errors.getMessage(9092, jce));
	                }
	                else {
	                    DDSTrace.trace(217, 14, Errors.getMessage(9092));
	                }
    		    }
            }
            catch (Throwable t)
            {
                // Just write to the engine                   
                if (EngineTrace.getDefaultTracer().getLevel() > 10) {
                    DDSTrace.trace(217, 12, Errors.getMessage(9092, t));
                }
                else {
                    DDSTrace.trace(217, 14, Errors.getMessage(9092));
                }                
            }
        }
		finally {
			if (newContext != null) {
                // Free the context
    		    newContext.free();
			}
		}
    }
    
    protected static void logToServices(int eventNumber, int channelId, int level, 
            String target, long targType, String subTarget, String arg6, String arg7, String arg8, 
            long cat, long done, long indicator, String msg)
    {
		String fullObjectName = null;
        long fullObjectType = 1L;
		
        // Check ontario availability
        if (ontarioAvailable == false) {
            return;
        }
        
        // Find the DN of the object the event is logged for
        ConfigAbstraction registry = (ConfigAbstraction) ThreadGroupVars.get("registry");
        if (registry != null) {
            fullObjectType = 1L;
            
            // Set the name of the object based on channel Id
            if (channelId == 1) {
                fullObjectName = registry.getSubscriberDN();
            }
            else {
                if (channelId == 2) {
                    fullObjectName = registry.getPublisherDN();
                }
            }
            
            // Fall back to the driver
            if (fullObjectName == null || fullObjectName.length() == 0) {
                fullObjectName = registry.getDriverDN();
            }
            
            // Set the name of the object based on the event 
            if ((eventNumber == 34) || (eventNumber == 35) || (fullObjectName == null) || (fullObjectName.equals(target))) {
                fullObjectName = registry.getDriverSetDN();
            }
        }
            
		// Get the time stamp
		LogSettings.LogTimestamp currantTime = (LogSettings.LogTimestamp)ThreadVars.get("logEventTS");
		if (currantTime == null) {
			currantTime = new LogSettings.LogTimestamp();
		}
		
		// Convert the message string
		byte[] data = null;
		try {
			if (msg != null) {
				// UTF-8 is tried first; if that fails the platform default encoding is used.
				data = msg.getBytes("UTF-8");
			}
		}
		catch (Throwable messageIgnored) {
			if (msg != null) {
				data = msg.getBytes();
			}			
		}
		
		// Write out the the services
        writeToLogService(Events.Component(channelId), Events.ontarioEvent(eventNumber), level,
										fullObjectName, fullObjectType, target, targType,
										subTarget, arg6, arg7, arg8,
										cat, currantTime.getTickCount(), done, 
										currantTime.getMillis(), indicator, data);
    }
	
	
    // ---------------------- Utility functions ---------------------------------
    protected static void removeOldValues(JCContext ctx, JCValue[] values, int limit) throws JCException 
    {   	
        // Sort by timestamp to make sure that oldest values are deleted first 
        Arrays.sort(values,new JCTimeStampComparator());
        
        try {            
        
            // Get the number of values to remove
            // Remove 1/2 of the messages if we hit the limit.
            int valuesToDelete = values.length-(limit - (limit/2));
            
            if(valuesToDelete<=0)
                return;
        
            // Create our array
            JCValue[] removeValues = new JCValue[valuesToDelete];
            
            // Loop through the values and delete  
            for (int i = 0; valuesToDelete > 0; i++) {
                JCCIlistValue iv = (JCCIlistValue)values[i];
                // Operation 3 deletes the value, where 5 in writeStatus adds one.
                iv.operation = 3;
                removeValues[i] = iv;
                valuesToDelete--;
            }
            
            // Now change the old values
            JClient.modifyEntry(ctx, removeValues);
            
            // Done..
        }
        catch (JCException e) {
            // This could happen with multiple remove tries
            if (e.getErrorCode() != -602) {
                throw e;
            }
        }
    }
    
	/**
	 * Get the message of an element: its first text child, or else
	 * the value of its description element.
	 *
     * @return The message, or null
    */
    protected static String getMessage(Element element)
    {
        if (element == null) {
            return null;
        }
        // Only the first text child is used; a text child comes before a description element.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                return XPathUtil.getNodeValue(child);
            }
        }
        Element description = (Element)element.getElementsByTagNameNS(null, "description").item(0);
        return description == null ? null : XPathUtil.getNodeValue(description);
    }
    
	/**
	 * Get the value of the object-dn element below the supplied element
	 *
     * @return The object DN, or null
    */
    protected static String getObjectDN(Element element)
    {
        // element must not be null; unlike getMessage there is no null check.
        Element objectDN = (Element)element.getElementsByTagNameNS(null, "object-dn").item(0);
        return objectDN == null ? null : XPathUtil.getNodeValue(objectDN);
    }

	/**
	 * Get the channel id from the ThreadVars Transformer
	 *
     * @return The channel id
    */
    protected static int getChannelID()
    {
		// Channel 0 (driver set) when this thread has no channel transformer.
		int channelId = 0;
		
		Transformer transformer = (Transformer)ThreadVars.get("channel");

        if (transformer != null) {
            channelId = transformer.getChannelID();
        }
		
		return (channelId);
    }
    
	/**
	 * Get the log settings for the supplied channel
	 *
     * @return The log settings
    */
    protected static LogSettings getChannelSettings(int channelId)
    {
        LogSettings logSettings = null;
		if (channelId == 0) {
			logSettings = ConfigAbstraction.getDriverSetLogSettings();
		}
		else {
		    ConfigAbstraction registry = (ConfigAbstraction)ThreadGroupVars.get("registry");
	            
	        if (registry != null) {
	            logSettings = registry.getLogSettings();
	        }
	        else {
				// Get the log settings from the driverset
	            logSettings = ConfigAbstraction.getDriverSetLogSettings();
	        }
		}
		return (logSettings);
    }	
	
	// Orders values by their timestamp
    static class JCTimeStampComparator implements Comparator
    {
        public int compare(Object first, Object second)
        {
            JCValue firstValue = (JCValue)first;
            JCValue secondValue = (JCValue)second;
            JCTimestamp firstStamp = firstValue.timestamp;
            JCTimestamp secondStamp = secondValue.timestamp;
            // Equal seconds are ordered by the event counter inside the same second.
            int valueDifference = firstStamp.seconds.compareTo(secondStamp.seconds);
            if(valueDifference == 0)
                valueDifference = firstStamp.event - secondStamp.event;
            return valueDifference;
        }
        
        public boolean equals(Object obj)
        {
            return obj == this;
        }
        
        JCTimeStampComparator()
        {
        }
    }
	
	// Ontario native methods	
    // ---------------------- JNI functions ---------------------------------------
    // Ontario log messaging
    protected static native boolean isOntarioAvailable();
    
    protected static native void writeToLogService(
            String clientID,      // Component of the event source
            long   eventID,       // Event ID
            long   severity,      // Event level
            String entryDN,       // DN of the object the event is logged for
            long   entryType,     // Type of that object
            String target,        // Target name
            long   targetType,    // Target type
            String subTarget,     // Sub target
            String text1,
            String text2,
            String text3,
            long   category,
            long   tickCount,     // Engine tick count
            long   done,
            long   eventTime,     // Event time in seconds
            long   dataType,      // Kind of the event data
            byte[] eventData      // Event data
            );

}
