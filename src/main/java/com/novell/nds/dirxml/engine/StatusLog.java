/*
 * Reports engine errors, warnings and status elements in two ways: as a multi-line localized block
 * written to the engine trace, and as an event recorded through PersistentLog.logEvent. Each log,
 * logWarning and logError path formats its message and hands it to logInternal, which builds the
 * block from per-thread context: the current object and channel from ThreadVars, and the driver DN
 * from ThreadGroupVars. Except in logWarning, a DirXML.isExternal() check after tracing returns
 * before any event is recorded. log(Element) also appends default application, module, object-dn
 * and component children to the status element before passing it to the event log.
 */
package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.nds.dstrace.DDSTrace;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class StatusLog
{
    /** the status format is: 
     * 
     * Event Header
     * Driver DN
     * Channel
     * Object DN
     * Status level
     * Message
     */

    protected static final String EVENT_HEADER =
        "sl_eh";

    /**
     * Keys looked up in messageSource for the localized header and line labels, in the same order
     * as the block described above.
     */
    protected static final String DRIVER_DN_LABEL =
        "sl_ddnlbl";

    protected static final String CHANNEL_LABEL =
        "sl_clbl";

    protected static final String OBJECT_DN_LABEL =
        "sl_odnlbl";

    protected static final String STATUS_LABEL =
        "sl_slbl";

    protected static final String MESSAGE_LABEL =
        "sl_mlbl";

    /**
     * Resource source for those keys, named after this class.
     */
    protected static LocalizedMessageSource messageSource = new LocalizedMessageSource("com.novell.nds.dirxml.engine.StatusLog");

    /**
     * Called for general exception logging.
     * @param t the throwable to be logged.
     */
    public static void log(Throwable t)
    {
        VRDException vre = null;

        // A throwable that is not a VRDException is wrapped so that a severity and an error code
        // are always available; after this step t and vre refer to the same object.
        if (!(t instanceof VRDException))
            t = vre = new VRDException(t);
        else
            vre = (VRDException)t;

        String message = t.getLocalizedMessage();
        // Falls back to toString() when there is no localized text, so the trace and the event
        // never carry a null or empty message from this method.
        if (message == null || message.length() == 0)
            message = t.toString();

        logInternal(vre.getSeverity(), message);

        if (DirXML.isExternal())
        {
            return;
        }

        // Event 38 is the default and 39 is used when severity is 2 or SEVERITY_RETRY; these are
        // the same IDs that logError and logWarning record.
        int eventID = 38;
        if (    (vre.getSeverity() == 2)
             || (vre.getSeverity() == VRDException.SEVERITY_RETRY)
           )
        {
            eventID = 39;
        }
        // NOTE: we do not pass in the instance element value for event logging
        PersistentLog.logEvent(eventID, Events.convertLevel(vre.getSeverity()),
            (String)ThreadVars.get("currentObject"), 0L,
            null, message, null, null, vre.getErrorCode(), 0L);
        return;
    }

    /**
     * Iterates through the status nodes in and calls log(Element) for each.
     * @param doc NDS document
     */
    public static void log(Document doc)
    {
        if (doc != null)
        {
            // A null namespace matches only status elements that have no namespace, at any depth
            // below the document.
            NodeList nl = doc.getElementsByTagNameNS(null, "status");
            Element statusElement;
            // item returns null past the end of the list, which ends the loop. The list is live,
            // but the children that log(Element) appends are not named status, so its length does
            // not change during iteration.
            for (int i = 0; (statusElement = (Element)nl.item(i++)) != null;)
            {
                log(statusElement);
            }
        }
        return;
    }

    /**
     * Logs the element by formatting it and sending it out the associated trace
     * device.
     * @param event the status element to log
     */
    public static void log(Element event)
    {
        // trace
        int statusLevelAsInt = NdsDtd.getStatusLevel(event);
        // Rendered once and reused both as the trace message and as the fallback for parm3 below.
        String statusEventString = Events.getElementContent(null, event, false);
        if (traceFilter(statusLevelAsInt))
        {
            logInternal(statusLevelAsInt, statusEventString);
        }

        // In external mode the element is only traced; it is neither modified nor recorded.
        if (DirXML.isExternal())
        {
            return;
        }

        // Modifies the caller's element in place, and this updated element is the one passed to
        // logEvent below.
        addLogDataElements(event);

        int eventID = Events.getStatusEventID(event.getAttributeNS(null, "level"));
        // A non-empty association value is logged with flags 4; otherwise the thread's current
        // object DN is used with flags 0.
        String object = XdsUtil.getAssociationValue(event);
        long flags = 4; // specific association value
        if (object == null || object.length() == 0)
        {
            object = (String)ThreadVars.get("currentObject");
            flags = 0; // leave up to Event monitor to determine source DN.
        }

        String parm1 = event.getAttributeNS(null, "level");

        // get the 2 parms
        String parm2 = event.getAttributeNS(null, "text1");
        // A DOM getAttributeNS returns an empty string for a missing attribute, so null and empty
        // are both treated as absent, and type is used instead.
        if ((parm2 == null)||(parm2.equals("")))
        {
            parm2 = event.getAttributeNS(null, "type");
        }
        // otherwise leave parm as is
        String parm3 = event.getAttributeNS(null, "text2");
        // The same rule applies here: without text2, the rendered element content becomes the
        // third parameter.
        if ((parm3 == null)||(parm3.equals("")))
        {
            parm3 = statusEventString;
        }

        // get the event ID
        String eventIDString = event.getAttributeNS(null, "event-id");

        // get the value to use for nds-value
        Long value = new Long(0L);
        // value1 must parse as a long. For example, "42" gives 42, while a missing attribute (an
        // empty string) or "abc" throws NumberFormatException and leaves 0.
        try
        {
            String valueString = event.getAttributeNS(null, "value1");
            if (valueString != null)
            {
                value = new Long(valueString);
            }
        }
        catch (NumberFormatException nfe)
        {
            // use default
            value = new Long(0L);
        }

        // Unlike the other logEvent calls, this one also passes the status element itself as the
        // last argument.
        PersistentLog.logEvent(
            eventID,
            Events.convertLevel(statusLevelAsInt),
            object,
            flags,
            parm1,
            parm2,
            parm3,
            eventIDString,
            value.longValue(),
            0L,
            event
        );
    }

    public static void logWarning(int number)
    {
        // An uncast null resolves to the more specific Object[] overload, so parms arrives as null
        // rather than as a one-element array.
        logWarning(number, null);
    }

    public static void logWarning(int number, Object parm1)
    {
        logWarning(number, new Object[]{parm1});
    }

    public static void logWarning(int number, Object parm1, Object parm2)
    {
        logWarning(number, new Object[]{parm1, parm2});
    }

    public static void logWarning(int number, Object[] parms)
    {
        // Formats warning number with parms, traces it at level 2, and records event 39 with
        // Events.LOG_WARNING, using number as the error code.
        String message = Warnings.getMessage(number, parms);
        logInternal(2, message);

        PersistentLog.logEvent(39, Events.LOG_WARNING, (String)ThreadVars.get("currentObject"), 0L,
                                          null, message, null, null, number, 0L);
    }

    public static void logError(int number)
    {
        // The cast selects the Object[] overload; an uncast null would be ambiguous between the
        // Throwable and Object[] overloads.
        logError(number, (Object[])null);
    }

    public static void logError(int number, Throwable throwable)
    {
        // The throwable's localized message becomes the only message parameter, so throwable must
        // not be null.
        logError(number, new Object[] {throwable.getLocalizedMessage()});
    }

    public static void logError(int number, Object parm1)
    {
        logError(number, new Object[]{parm1});
    }

    public static void logError(int number, Object parm1, Object parm2)
    {
        logError(number, new Object[]{parm1, parm2});
    }

    public static void logError(int number, Object[] parms)
    {
        // Formats error number with parms and traces it at LEVEL_ERROR; the event (ID 38,
        // LOG_ERROR) is skipped in external mode.
        String message = Errors.getMessage(number, parms);
        logInternal(NdsDtd.LEVEL_ERROR, message);
        if (DirXML.isExternal())
        {
            return;
        }
        PersistentLog.logEvent(38, Events.LOG_ERROR, (String)ThreadVars.get("currentObject"), 0L,
                                          null, message, null, null, number, 0L);
    }

    /**
     * Convenience function to get the text value of a node.
     * Treads quickly over mixed content.
     * Returns null if node does not have a text child.
     * @param node
     * @return text value of the node or null
     */
    public static String getTextValue(Node node)
    {
        // Returns the value of the first direct text child only, skipping text inside nested
        // elements and CDATA sections. For <a><b/>x<c/>y</a> the result is "x"; a null node, or
        // one with no text child, gives null.
        String textValue = null;
        if (node != null)
        {
            Node child = node.getFirstChild();
            while (child != null)
            {
                if (child.getNodeType() == Node.TEXT_NODE)
                {
                    textValue = child.getNodeValue();
                    break;
                }
                child = child.getNextSibling();
            }
        }

        return textValue;
    }

    public static String getStatusMessage(Element element)
    {
        // Gives the same rendering that log(Element) traces and uses as its default third
        // parameter.
        return Events.getElementContent(null, element, false);
    }

    protected static void logInternal(int level, String message)
    {
        // Nothing is built when traceFilter rejects the level.
        if (!traceFilter(level))
            return;

        // The block always contains the header and status level lines. Driver DN, channel, object
        // and message lines are added only when their values are non-empty. For example, with only
        // a driver DN set and message "x", the block has four lines: header, driver DN, status
        // level and message.
        StringBuffer buffer = new StringBuffer();
        Transformer channel = (Transformer) ThreadVars.get("channel");

        // First Line
        buffer.append('\n');
        buffer.append(messageSource.getMessageString(EVENT_HEADER));

        // Driver DN
        String stringValue = (String) ThreadGroupVars.get("vrDriverDN");
        if (stringValue != null && stringValue.length() != 0)
        {
            buffer.append('\n');
            buffer.append(messageSource.getMessageString(DRIVER_DN_LABEL));
            buffer.append(stringValue);
        }
        // Channel
        stringValue = channel == null ? null : channel.getChannelName();
        if (stringValue != null && stringValue.length() != 0)
        {
            buffer.append('\n');
            buffer.append(messageSource.getMessageString(CHANNEL_LABEL));
            buffer.append(stringValue);
        }
        // Object
        stringValue = (String) ThreadVars.get("currentObject");
        if (stringValue != null && stringValue.length() != 0)
        {
            buffer.append('\n');
            buffer.append(messageSource.getMessageString(OBJECT_DN_LABEL));
            buffer.append(stringValue);
        }
        // Status Level
        buffer.append('\n');
        buffer.append(messageSource.getMessageString(STATUS_LABEL));
        buffer.append(NdsDtd.getLocalizedLevelString(level));
        // Message
        if (message != null && message.length() != 0)
        {
            buffer.append('\n');
            buffer.append(messageSource.getMessageString(MESSAGE_LABEL));
            buffer.append(message);
        }

        int color = mapLevelToColor(level);
        
        // Three outputs are tried in turn: the default EngineTrace, then raw DDSTrace with the
        // block plus error 9121 describing the failure, then System.err. A null default tracer
        // also reaches the first catch, because pushColorAlways then throws.
        try
        {
            EngineTrace tracer = EngineTrace.getDefaultTracer();
            tracer.pushColorAlways(color);
            try
            {
                tracer.trace(0, buffer.toString());
            }
            finally
            {
                // Popping in finally keeps the tracer's color stack balanced even when trace
                // throws.
                tracer.popColorAlways();
            }
        }
        catch (Throwable t)
        {
            try
            {
                // try raw DDS trace
                DDSTrace.trace(217, color, buffer.toString());
                DDSTrace.trace(217, 12, Errors.getMessage(9121, t));
            }
            catch (Throwable t2)
            {
                // last ditch resort! console trace
                System.err.println(buffer.toString());
            }
        }
    }

    protected static boolean traceFilter(int level)
    {
        // Level 0 is traced only when a default EngineTrace exists; every other level passes.
        if (level == 0)
        {
            return EngineTrace.getDefaultTracer() != null;
        }
        return true;
    }

    protected static int mapLevelToColor(int level)
    {
        try
        {
            // Levels 0 to 4 index the table; for example, level 1 gives 14 and level 3 gives 12. A
            // negative level, or 5 and above, throws and falls through to 12.
            return LEVEL_TO_COLOR_MAP[level];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {}

        return 12;
    }

    // trace colors indexed by status level
    protected static final int LEVEL_TO_COLOR_MAP[] = {
        10,
        14,
        14,
        12,
        12,
    };

    /**
     * Add default elements to status elements that has had none.
     * i.e. the application and module elements.
     */
    public static void addLogDataElements(Element event)
    {
        // Each of the four children below is appended only when XdsUtil.getFirstElementByTagNameNS
        // finds none with that name; existing children are left untouched.
        String currentObjectDN = (String) ThreadVars.get("currentObject");
        Transformer channel = (Transformer)ThreadVars.get("channel");
        // Stays 0 when no channel is set for the thread, and that ID is still turned into the
        // component name below.
        int channelId = 0;
        if (channel != null)
        {
            channelId = channel.getChannelID();
        }

        // Add signature for DirXML engine application
        if (XdsUtil.getFirstElementByTagNameNS(event, null, "application") == null)
        {
            Element app = event.getOwnerDocument().createElementNS(null, "application");
            event.appendChild(app);
            app.appendChild(event.getOwnerDocument().createTextNode("DirXML"));
        }

        // Add the module, taken from the driver DN
        if (XdsUtil.getFirstElementByTagNameNS(event, null, "module") == null)
        {
            String moduleValue = (String) ThreadGroupVars.get("vrDriverDN");

            // Without a driver DN, no module child is added.
            if (moduleValue != null && moduleValue.length() > 0)
            {
                char[] delimiters = "00.\\+=*'".toCharArray();
                XdsDN driverDN = new XdsDN(moduleValue, delimiters);

                // The module text is the RDN that getRDN returns for index 1 of the driver DN,
                // parsed with the same delimiter set.
                moduleValue = driverDN.getRDN(delimiters, 1);

                Element moduleElement = event.getOwnerDocument().createElementNS(null, "module");
                event.appendChild(moduleElement);
                moduleElement.appendChild(event.getOwnerDocument().createTextNode(moduleValue));
            }
        }

        // Add the object-dn for the current object if none exists.
        if (XdsUtil.getFirstElementByTagNameNS(event, null, "object-dn") == null)
        {
            Element objectDN = event.getOwnerDocument().createElementNS(null, "object-dn");
            event.appendChild(objectDN);
            // The text is the thread's current object DN, read at the top of this method.
            objectDN.appendChild(event.getOwnerDocument().createTextNode(currentObjectDN));
        }

        // add the channel as component
        if (XdsUtil.getFirstElementByTagNameNS(event, null, "component") == null)
        {
            String channelName = Transformer.getChannelName(channelId);
            Element componentElement = event.getOwnerDocument().createElementNS(null, "component");
            event.appendChild(componentElement);
            componentElement.appendChild(event.getOwnerDocument().createTextNode(channelName));
        }
    }
}
