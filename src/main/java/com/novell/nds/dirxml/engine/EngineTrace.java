package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.TraceInterface;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.MessageSource;
import com.novell.nds.dstrace.DDSTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Stack;

import org.w3c.dom.Document;

/**
 * This class is used to connect trace objects and modules
 * to DSTrace, as well as provide additional local tracing capabilities.
 * It also serves as the trace debug
 * object (implements TraceInterface) for drivers.
 * <P>
 * The EngineTrace has -1 as a trace ID for
 * indicating an unknown or non-existent traceID.
 * <P>
 * The EngineTrace has 0 as a trace ID for
 * the engine's trace object, which is also used as the static
 * tracer by static utility methods and classes which cannot
 * provide access to their respective trace objects.
 * <P>
 * The EngineTrace traces messages and XML documents to DSTrace
 * and optionally to stderr, stdout or a file, rolling the file
 * when a size limit is set.
 */
public class EngineTrace implements TraceInterface
{
    /**
     * The default trace level
     */
    public static final int DEFAULT_TRACE_LEVEL = 1;

    /**
     * The trace level which will trace an XML document
     */
    public static final int DEFAULT_XML_TRACE_LEVEL = 2;

    /**
     * The trace level which will trace an the rule stack
     */
    public static final int DEFAULT_RULE_TRACE_LEVEL = 3;


    //
    // instance variables
    //

    /**
     * This tracer's entry ID
     * if unknown, then it is -1
     *  (set by the constructor)
     */
    protected long entryID;

    /**
     * This current level for tracing and is set to 0
     * so that no tracing will occur.
     */
    protected int traceLevel = 0;

    /**
     * The per-thread prefix object
     * containing the driver's name and thread ID.
     */
    protected ThreadLocal prefix = new ThreadLocal();

    /**
     * The name of the file for tracing messages and documents
     * to go to.  It is <code>null</code> if there no file to trace to.
     */
    protected String traceFilename = null;

    /**
     * The print writer stream for writing trace messages and
     * documents to.
     */
    protected PrintWriter traceFile = null;

    /**
     * The output stream for the file.
     */
    protected SizeOutputStream traceStream = null;

    /**
     * The maximum size of the trace files before
     * being rolled.  If 0, it grows without limit.
     */
    protected long maxTraceFileSize = 0;

    /**
     * The maximum number of bytes that can be written before rolling.
     */
    protected long maxFileSize = 0;

    /**
     * If logging to a file, the filename
     * is parsed into 2 strings to be used for the rolled files.
     */
    protected String[] filenameFmt = null;

    /**
     * holds the trace indentation level
     * (setup only by the constructor will not change during the entire
     *  life of this object)
     */
    protected ThreadLocal indentCount = new ThreadLocalInt(0);

    /**
     * holds all the states of the trace indentation level
     * (setup only by the constructor will not change during the entire
     *  life of this object)
     */
    protected ThreadLocal indentStack = new ThreadLocalStack();

    /**
     * holds the current DSTrace color
     * (setup only by the constructor will not change during the entire
     *  life of this object)
     */
    protected ThreadLocal color = new ThreadLocalInt(3);

    /**
     * holds all the states of the DSTrace color
     * (setup only by the constructor will not change during the entire
     *  life of this object)
     */
    protected ThreadLocal colorStack = new ThreadLocalStack();

    /**
     * The default computed prefix for tracing messages (for instance,
     * with the name of the driver and the thread ID)
     * (setup only by the constructor will not change during the entire
     * life of this object.  It will only change if the short name is
     * changed)
     */
    protected Prefix defaultPrefix;

   /**
     * The short name of the driver
     * to be used in the prefix.
     * If no name is given, the entry ID is used.
      */
    protected String shortName;

    /**
     * The driver's short name revision.  It will be updated every
     * time a new short name is supplied to the tracing object.
     */
    protected int shortNameRevision = 0;

    /**
     * <CODE>false</CODE> - all traces will go to DS trace
     * <CODE>true</CODE> - no traces will go to DS trace
     */
    protected boolean disableDSTrace = false;

    /**
     * The default for the trace message timestamp.
     */
    protected static final String DEFAULT_TIME_FORMAT =
      "[MM/dd/yy HH:mm:ss.SS]: ";


    //
    // message keys
    //

    /**
     * A key used to obtain the message to trace the prefix
     * of trace messages and documents
     */
    protected static final String TRACE_PREFIX = "et_pre";

    /**
     * A key used to obtain the message to trace the subscriber prefix
     * of trace messages and documents
     */
    protected static final String TRACE_SUB_ID = "et_sid";

    /**
     * A key used to obtain the message to trace the publisher prefix
     * of trace messages and documents
     */
    protected static final String TRACE_PUB_ID = "et_pid";

    /**
     * A key used to obtain the message to trace the unknown prefix
     * of trace messages and documents
     */
    protected static final String TRACE_UNKNOWN_ID = "et_uknwn";

    /**
     * A key used to obtain the message for the thread ID
     * of the engine's trace messages and documents
     */
    protected static final String TRACE_ENG_ID = "et_eid";

    /**
     * A key used to obtain the message for the name of the engine
     * in trace messages and documents
     */
    protected static final String TRACE_ENG = "et_eng";

    /**
     * A key used to obtain the format for the timestamp of trace messages.
     */
    protected static final String TRACE_TIMEFORMAT = "et_timeformat";

    /**
     * A key used to obtain the message for indicating a null document.
     */
    protected static final String TRACE_NULL_DOCUMENT = "et_nulldoc";

    /**
     * A key used to obtain the message for rolling messages to write
     * into the last log when rolling a file.
     */
    protected static final String TRACE_ROLL_MSG = "et_rollmsg";


    //
    // private constants
    //

    /**
     * This constant is for a tab used to indentation for XML
     * documents.
     */
    protected static final String
        TAB = "  ";

    /**
     * This is the maximum buffer size that will be used to copy a file
     * when rolling trace files, 512 K (524288).
     */
    protected static final int MAX_COPY_BUFFER_SIZE = 512 * 1024;


    //
    // static variables
    //

    /**
     * This variable is the <CODE>MessageSource</CODE> for this package.
     */
    protected static LocalizedMessageSource messageSource;

    /**
     * This is a static variable used as the gate object for
     * synchronizing the access of the sensitive elements.
     */
    protected static Object gate = new Object();

    /**
     * This is the timestamp format string
     */
    protected static String timeFormatString;

    /**
     * This is the timestamp date formatter
     */
    protected static SimpleDateFormat timeFormat;

    /**
     * This contains the items to be replaced with a XML
     * string <NNDS-SENSITIVE> when tracing XML documents.
     *
     * (set under the static <CODE>gate</CODE>)
     */
    protected static Map elementMap = null;

    /**
     * The number of initializations
     */
    protected static int initCount = 0;


    /**
     *
     * Static tracer to be used
     * while other tracers are not available.  This should
     * only be used in a limited fashion so that the objects
     * available for being traced to can be properly filtered.
     *
     */
    public static EngineTrace staticTracer = null;


    //
    // static initialization
    //

    static
    {
        // get the time format string and create the time format object
        try
        {
            // If the bundle or the format key fails, the class still loads and falls back to
            // DEFAULT_TIME_FORMAT. The message source may then be unset, and later lookups through
            // it would fail.
            messageSource = new LocalizedMessageSource(
                "com.novell.nds.dirxml.engine.EngineTrace");
            timeFormatString = messageSource.getMessageString(TRACE_TIMEFORMAT);
            // This SimpleDateFormat is shared by all tracers. SimpleDateFormat is not safe for
            // concurrent use, so its use is synchronized on it.
            timeFormat = new SimpleDateFormat(timeFormatString);
        }
        catch (Throwable t)
        {
            timeFormatString = DEFAULT_TIME_FORMAT;
            timeFormat = new SimpleDateFormat(timeFormatString);
        }
    }


   /**
    * This creates the trace debugging object for the given
    * ID without a short name.
    *
    * @param id The object ID
    */
    public EngineTrace(long id)
    {
        this(id, null);
    }


    /**
     * This creates the trace debugging object for the linked
     * driver.
     * It will initialize the id and the default prefix.
     *
     * @param id The linked driver's object ID
     * @param name The short name to use in forming the default prefixes.
     * It is only used if the id is neither -1 nor 0;
     * if <CODE>null</CODE> then the id is used as the name.
     */
    public EngineTrace(long id, String name)
    {
        // save the values
        this.entryID = id;

        // determine the settings of the default prefix based upon the id
        String threadID;
        // Only the ids -1 and 0 get special prefixes. The narrowing cast to int means a long id
        // whose low 32 bits are 0 or -1 also falls into those cases.
        switch((int)id)
        {
            case -1: // -1 means unknown

                // this is the case for an unknown driver tracing message
                shortName = messageSource.getMessageString(TRACE_UNKNOWN_ID);
                threadID = "";
                break;

            case 0: // 0 means engine

                // this is the case for the engine tracing
                shortName = messageSource.getMessageString(TRACE_ENG);
                threadID = messageSource.getMessageString(TRACE_ENG_ID);
                break;

            default: // otherwise it is a driver tracing indicated by its id

                // use the short name when creating a prefix
                threadID = "";
                // For a driver, a null name means the id becomes the name, so the prefix is never
                // empty.
                if (name == null)
                {
                    // convert the id into a string as the short name.
                    shortName = Long.toString(id);
                }
                else // name not null
                {
                    // use the name by itself
                    shortName = name;
                }
        }

        // construct the prefix using a new thread object
        defaultPrefix = new Prefix(threadID);

        // set the default prefix to the thread local's initial value
        prefix.set(defaultPrefix);
    }


   /**
    * This does the static initialization needed for
    * tracing, and increments the count of initializations that is used
    * to determine when the last user has cleaned up.
    */
    static void initialize()
    {
        // 0 previous so the object is constructed first
        if (initCount++ == 0)
        {
            // static trace object
            staticTracer = new EngineTrace(0);

            // set the trace level and file name
            staticTracer.setLevel(ConfigAbstraction.getGlobalTraceLevel());
            staticTracer.setTraceFile(ConfigAbstraction.getGlobalTraceFilename());
            staticTracer.setMaxTraceFileSize(
                ConfigAbstraction.getGlobalTraceSizeLimit());

            ConfigAbstraction.initializeXSLTrace();
        }
    }


   /**
    * This does the static cleanup needed for tracing, and decrements the
    * count of initializations that is used to determine when
    * the last user has cleaned up.
    */
    static void cleanup()
    {
        // exit only if all users have released the engine
        if (--initCount == 0)
        {
            ConfigAbstraction.cleanupXSLTrace();

            // make sure the trace file is closed
            if (staticTracer != null)
                staticTracer.close();

            // remove references for the GC
            staticTracer = null;
        }
        else
        {
            // Extra cleanups clamp the count back to 0, so the next initialize rebuilds the static
            // tracer.
            if (initCount < 0)
            {
                // more cleanups than initializations
                initCount = 0;
            }
        }
    }


   /**
    * This sets the prefix of traces sent to the tracefile
    * to that for a subscriber.
    */
    void setSubscriberThread()
    {
        prefix.set(new Prefix(messageSource.getMessageString(TRACE_SUB_ID)));
    }


   /**
    * This sets the prefix of traces sent to the tracefile
    * to that for a publisher.
    */
    void setPublisherThread()
    {
        prefix.set(new Prefix(messageSource.getMessageString(TRACE_PUB_ID)));
    }


    /**
     * This returns the current indentation level
     * for this tracer object.
     *
     * @return The current indentation level
     * for this tracer object.
     */
    public int getIndent()
    {
        // return the integer from the thread local.
        try
        {
            return ((Integer)indentCount.get()).intValue();
        }
        catch (Throwable t)
        {
            // a problem occurred and don't know how
            return 0;
        }
    }

    /**
     * This bumps the current indentation level
     * for this tracer object by the indicated amount.
     * The previous indentation value can be returned with the
     * <code>popIndent</code> method.
     * <p>
     * If the currrent tracing level is 0, then no action will occur.
     * <p>
     * The indentation is kept per thread, so a child thread
     * starts with its own indentation.
     *
     * @param amount  The amount to increase the indentlevel.
     */
    public void pushIndent(int amount)
    {
        // bump the indentation level by the amount indicated if tracing
        if (traceLevel > 0)
        {
            // The push is skipped when tracing is off. A matching pop is skipped too, so calls
            // stay balanced only if the level does not change between the push and the pop.
            try
            {
                // save the current value on the stack
                ((Stack)indentStack.get()).push(indentCount.get());

                // get the value and bump the indent by the amount
                Integer newIndent = new Integer(
                    ((Integer)indentCount.get()).intValue() + amount);

                // place the new value in the thread local
                indentCount.set(newIndent);
            }
            catch (Throwable t) {}
        }
    }


    /**
     * This sets the current indentation level
     * to be previous before the last
     * <code>pushIndent</code> method call.
     * <p>
     * If the currrent tracing level is 0, then no action will occur.
     */
    public void popIndent()
    {
        // set the indentation to the top of the stack if tracing occurs
        if (traceLevel > 0)
        {
            // If the stack is empty, the pop error is swallowed and the indent stays as it is.
            try
            {
                // get the value from the stack and place in local
                indentCount.set((Integer)((Stack)indentStack.get()).pop());
            }
            catch (Throwable t) {}
        }
    }


    /**
     * This pushes the current color and sets a new color
     * for this tracer object.
     * <p>
     * If the currrent tracing level is 0, then no action will occur.
     * <br>
     * The color is kept per thread, so a child thread
     * starts with the default color.
     *
     * @param color  The new color value to be set.
     */
    public void pushColor(int color)
    {
        // push the color and set a new one if tracing active
        if (traceLevel > 0)
        {
            // This gated push pairs with popColor. Use pushColorAlways when the pop must happen
            // regardless of the level.
            pushColorAlways(color);
        }
    }


    /**
     * This pushes the current color and sets a new color
     * for this tracer object.
     * <p>
     * This method must be balanced with a <code>popColor</code>
     * or <code>popColorAlways</code> call.
     *
     * @param color  The new color value to be set.
     */
    public void pushColorAlways(int color)
    {
        try
        {
            // save the current value on the stack
            ((Stack)colorStack.get()).push((Integer)this.color.get());

            // place the new value in the thread local
            this.color.set(new Integer(color));
        }
        catch (Throwable t) {}
    }


    /**
     * This sets the current color to be previous before the last
     * <code>pushColor</code> method call.
     * <br>
     * If the currrent tracing level is 0, then no action will occur.
     */
    public void popColor()
    {
        // set the color to the top of the stack if tracing active
        if (traceLevel > 0)
        {
            popColorAlways();
        }
    }


    /**
     * This sets the current color to be previous before the last
     * <code>pushColor</code> method call.
     */
    public void popColorAlways()
    {
        try
        {
            // get the value from the stack and place in local
            color.set((Integer)((Stack)colorStack.get()).pop());
        }
        catch (Throwable t) {}
    }


    /**
     * This shuts down tracing by closing any files.
     */
    void close()
    {
        PrintWriter trace_file;
        // Only the reference is read under the lock. The fields are not cleared, so a later trace
        // call would write to the closed writer.
        synchronized(this)
        {
            trace_file = traceFile;
        }

        if (trace_file != null)
        {
            trace_file.flush();
            trace_file.close();
        }
    }


    //
    // TraceInterface methods
    //


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the default trace level of 1.
     *
     * @param message The trace message.
     */
    public void trace(
        String message)
    {
        if (traceLevel >= DEFAULT_TRACE_LEVEL)
        {
            traceAlways(message); // trace message
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param message The trace message.
     */
    public void trace(
        int traceLevel,
        String message)
    {
        if (this.traceLevel >= traceLevel)
        {
            traceAlways(message); // trace message
        }
    }


    /**
     * This traces the XML document to the drivers
     * file and DSTrace object if its trace level is
     * at least the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param document The XmlDocument to trace.
     */
    public void trace(
        int traceLevel,
        XmlDocument document)
    {
        if (this.traceLevel >= traceLevel)
        {
            // trace the message
            if (document == null || document.getDocumentNS() == null)
                traceAlways(TRACE_NULL_DOCUMENT, messageSource, null);
            else
                traceAlways(document.getDocumentNS());
        }
    }


    /**
     * This traces the XML document to the drivers
     * file and DSTrace object if its trace level is
     * at least the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param document The XML document to trace.
     */
    public void trace(
        int traceLevel,
        org.w3c.dom.Document document)
    {
        if (this.traceLevel >= traceLevel)
        {
            // trace the message
            traceAlways(document);
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the default trace level of 1.
     *
     * @param messageKey The trace message key.
     * @param ms The source of the localized message.
     */
    public void trace(
        String messageKey,
        MessageSource ms)
    {
        if (traceLevel >= DEFAULT_TRACE_LEVEL)
        {
            // trace the message
            traceAlways(messageKey, ms, null);
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param messageKey The trace message key.
     * @param ms The source of the localized message.
     */
    public void trace(
        int traceLevel,
        String messageKey,
        MessageSource ms)
    {
        if (this.traceLevel >= traceLevel)
        {
            // trace the message
            traceAlways(messageKey, ms, null);
        }
    }


    /**
     * This traces the XML document to the drivers
     * file and DSTrace object if its trace level is
     * at least the default level of 2.
     *
     * @param document The XmlDocument to trace.
     */
    public void trace(
        XmlDocument document)
    {
        if (traceLevel >= DEFAULT_XML_TRACE_LEVEL)
        {
            // trace the message
            trace(DEFAULT_XML_TRACE_LEVEL, document);
        }
    }


    /**
     * This traces the XML document to the drivers
     * file and DSTrace object if its trace level is
     * at least the default level of 2.
     *
     * @param document The XML document to trace.
     */
    public void trace(
        org.w3c.dom.Document document)
    {
        if (traceLevel >= DEFAULT_XML_TRACE_LEVEL)
        {
            // trace the message
            traceAlways(document);
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the default trace level of 1.
     *
     * @param messageKey The trace message key (for this message must be in
     * the string "{0}".)
     * @param messageSource The source of the localized message.
     * @param arg1 The first argument object to use in its string form.
     */
    public void trace(
        String messageKey,
        MessageSource messageSource,
        Object arg1)
    {
        if (traceLevel >= DEFAULT_TRACE_LEVEL)
        {
            // trace the message

            traceAlways(messageKey, messageSource, new Object[] {arg1});
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param messageKey The trace message key (for this message must be in
     * the string "{0}".)
     * @param messageSource The source of the localized message.
     * @param arg1 The first argument object to use in its string form.
     */
    public void trace(
        int traceLevel,
        String messageKey,
        MessageSource messageSource,
        Object arg1)
    {
        if (this.traceLevel >= traceLevel)
        {
            // trace the message
            traceAlways(messageKey, messageSource, new Object[] {arg1});
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the default trace level of 1.
     *
     * @param messageKey The trace message key (for this message must be in
     * the string "{0}" or "{1}".)
     * @param ms The source of the localized message.
     * @param arg1 The first argument object to use in its string form.
     * @param arg2 The second argument object to use in its string form.
     */
    public void trace(
        String messageKey,
        MessageSource ms,
        Object arg1,
        Object arg2)
    {
        if (traceLevel >= DEFAULT_TRACE_LEVEL)
        {
            // trace the message
            traceAlways(messageKey, ms, new Object[] {arg1, arg2});
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param messageKey The trace message key (for this message must be in
     * the string "{0}" or "{1}".)
     * @param ms The source of the localized message.
     * @param arg1 The first argument object to use in its string form.
     * @param arg2 The second argument object to use in its string form.
     */
    public void trace(
        int traceLevel,
        String messageKey,
        MessageSource ms,
        Object arg1,
        Object arg2)
    {
        if (this.traceLevel >= traceLevel)
        {
            // trace the message
            traceAlways(messageKey, ms, new Object[] {arg1, arg2});
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the default trace level of 1.
     *
     * @param messageKey The trace message key (for this message must be in
     * the string "{0}", "{1}" or "{2}".)
     * @param ms The source of the localized message.
     * @param arg1 The first argument object to use in its string form.
     * @param arg2 The second argument object to use in its string form.
     * @param arg3 The third argument object to use in its string form.
     */
    public void trace(
        String messageKey,
        MessageSource ms,
        Object arg1,
        Object arg2,
        Object arg3)
    {
        if (traceLevel >= DEFAULT_TRACE_LEVEL)
        {
            // trace the message
            traceAlways(messageKey, ms, new Object[] {arg1, arg2, arg3});
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param messageKey The trace message key (for this message must be in
     * the string "{0}", "{1}" or "{2}".)
     * @param ms The source of the localized message.
     * @param arg1 The first argument object to use in its string form.
     * @param arg2 The second argument object to use in its string form.
     * @param arg3 The third argument object to use in its string form.
     */
    public void trace(
        int traceLevel,
        String messageKey,
        MessageSource ms,
        Object arg1,
        Object arg2,
        Object arg3)
    {
        if (this.traceLevel >= traceLevel)
        {
            // trace the message
            traceAlways(messageKey, ms, new Object[] {arg1, arg2, arg3});
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the default trace level of 1.
     *
     * @param messageKey The trace message key.
     * @param ms The source of the localized message.
     * @param args Array of arguments to be replaced into the message.
     */
    public void trace(
        String messageKey,
        MessageSource ms,
        Object[] args)
    {
        if (traceLevel >= DEFAULT_TRACE_LEVEL)
        {
            // trace the message
            traceAlways(messageKey, ms, args);
        }
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object if its trace level is at least
     * the specified level.
     *
     * @param traceLevel The minimum level for tracing this message
     * @param messageKey The trace message key.
     * @param ms The source of the localized message.
     * @param args Array of arguments to be replaced into the message.
     */
    public void trace(
        int traceLevel,
        String messageKey,
        MessageSource ms,
        Object[] args)
    {
        if (this.traceLevel >= traceLevel)
        {
            // trace the message
            traceAlways(messageKey, ms, args);
        }
    }



    /**
     * This traces the localized message to the driver's file and
     * DSTrace object regardless of the trace level.
     *
     * @param messageKey The trace message key.
     * @param ms The source of the localized message.
     * @param args Array of arguments to be replaced into the message.
     */
    protected void traceAlways(
        String messageKey,
        MessageSource ms,
        Object[] args)
    {
        // Argument arrays may be null. The document path passes null when the message takes no
        // arguments.
        traceAlways(ms.getMessage(messageKey, args));
    }


    /**
     * This traces the string to the driver's file and
     * DSTrace object regardless of the trace level.
     *
     * @param message The trace message.
     */
    protected void traceAlways(
        String message)
    {
        // make a local copy of the prefix object pointer to make sure
        // the message prefix and indent matches
        Prefix myPrefix = null;
        try
        {
            // The prefix is read once and reused, so the prefix and the indent of a single message
            // stay consistent even if the prefix thread local is changed while the message is
            // being built.
            myPrefix = (Prefix)prefix.get();
        }
        catch (Throwable t)
        {
            // fall back to the default prefix below
        }
        if (myPrefix == null) // backup
        {
            // in case prefix.set has been done with null, use the
            // defaults set by the constructor
            myPrefix = defaultPrefix;
        }

        // handle the indenting of messages
        int indent = ((Integer)indentCount.get()).intValue();       // the # tabs
        StringBuffer indentedMsg =
            new StringBuffer(myPrefix.getPrefix(this).length() + message.length() + indent);
        indentedMsg.append(myPrefix.getPrefix(this));             // the prefix
        for (int i = 0; i < indent; i++)
        {
            indentedMsg.append(TAB);               // indent it
        }
        indentedMsg.append(message);               // the message
        message = indentedMsg.toString();

        try
        {
            // DSTrace receives the message without a timestamp. Only the file copy is stamped,
            // below.
            if (!disableDSTrace)
                DDSTrace.trace(
                    217,
                    ((Integer)color.get()).intValue(),
                    message);

            // time stamp the trace message
            message = timeStampMessage(message);

            PrintWriter trace_file;
            // Only the lookup of the writer happens under the lock. The println runs outside it,
            // and PrintWriter takes its own lock for each call.
            synchronized (this)
            {
                // roll the files if the message would exceed the limit
                if (traceStream != null && maxFileSize != 0 &&
                    (traceStream.getSize() + message.length()) > maxFileSize)
                    rollFiles();

                trace_file = traceFile;
            }

            // print the message to a file if one specified in the config file
            if (trace_file != null)
                trace_file.println(message);
        }
        catch (Throwable t)
        {
            // Any failure is reported on a best effort basis and then dropped, so tracing never
            // throws into the caller.
            try
            {
                if (!disableDSTrace)
                    DDSTrace.trace(
                        217,
                        12,
                        "Error generating trace message: " +
                        DDSTrace.getStackTrace(t));

                PrintWriter trace_file;
                synchronized (this)
                {
                    trace_file = traceFile;
                }

                // print the message to a file if one specified in the config file
                if (trace_file != null)
                    trace_file.println(
                        timeStampMessage("Error generating trace message: " +
                            t.toString()));
            }
            catch (Throwable ignore) {}
        }
    }


    /**
     * This traces the XML document to the driver's file and
     * DSTrace object regardless of the trace level.
     *
     * @param document The XML document to trace.
     */
    protected void traceAlways(
        Document document)
    {
        if (document == null)
        {
            traceAlways(TRACE_NULL_DOCUMENT, messageSource, null);
            return;
        }

        // trace the message
        StringWriter buffer = new StringWriter();
        // The writer masks the elements listed in elementMap, so sensitive values do not appear in
        // trace output.
        Trace_DOMWriter domWriter = new Trace_DOMWriter(document, buffer);
        domWriter.setIndent(true);
        domWriter.setIndentString(TAB);
        // The map is read without the static gate here, so a document that is already being traced
        // keeps whichever map it captured.
        domWriter.setSensitiveElements(elementMap);

        try
        {
            // The leading newline starts the document on its own line, after the prefix.
            buffer.write('\n');
            domWriter.write();
        }
        catch (IOException e) {} // ignored

        buffer.flush();

        // now pass the message to the trace handlers
        traceAlways(buffer.toString());
    }


    /**
     * This returns this tracing interface's trace level.
     *
     * @return The level set in this trace object.
     */
    public int getLevel()
    {
        return traceLevel;
    }


    /**
     * This sets the trace level.
     *
     * @param level The new trace level.
     */
    public void setLevel(
        int level)
    {
        traceLevel = level;
    }


    /**
     * This sets the short name for the driver
     * and bumps the revision so that prefixes are recomputed.
     * @param name The new name of the driver.
     */
    public void setShortName(
        String name)
    {
        shortName = name;
        ++shortNameRevision;
    }


    /**
     * This sets the elements that are to be sensitive,
     * replacing them with the <NDSS-SENSITIVE> element
     * for the XML structure when being traced.
     * (synchronized by the static gate)
     *
     * @param map The elements to be sensitive.
     */
    static void setSensitiveElements(
            Map map)
    {
        synchronized (gate)
        {
            elementMap = map;
        }
    }


    /**
     * This sets the driver's trace file
     * and closes any files that had been previously opened.
     * The names "stderr" and "stdout" select the standard streams.
     *
     * @param filename The name of the file for tracing
     * messaged and documents. If <CODE>null</CODE>, then there will be
     * not trace file.
     */
    public synchronized void setTraceFile(
      java.lang.String filename)
    {
        if (traceFile != null)
        {
            try
            {
                // flush out any bytes etc. and close stream
                traceFile.flush();
                // An existing writer is always closed before the new target is opened, so
                // switching files never leaves two files open.
                traceFile.close();
            }
            catch (Throwable t)
            {
                // not a problem
            }
            traceFile = null;
            traceStream = null;
        }

        traceFilename = filename;
        if (traceFilename != null)
        {
            try
            {
                long size = 0;

                // The standard streams start at size 0. Because rolling uses real file names, a
                // limit set on these targets would try to roll files named stderr_N or stdout_N.
                if (filename.equals("stderr"))
                    traceStream = new SizeOutputStream(System.err, 0);
                else if (filename.equals("stdout"))
                    traceStream = new SizeOutputStream(System.out, 0);
                else
                {
                    // get the existing size
                    File file = new File(traceFilename);
                    // The existing length seeds the count, because the file is opened for append
                    // and rolling must account for what is already there.
                    size = file.length();

                    // must open it for only "more" to be added to the file
                    traceStream = new SizeOutputStream(
                        new FileOutputStream(file, true), size);
                }

                // automatically flush the buffer ever line end
                traceFile = new PrintWriter(traceStream, true);

                // each file holds a tenth of the maximum size
                maxFileSize = maxTraceFileSize / 10;

                // create an array to hold the prefix and suffix
                filenameFmt = new String[2];

                // look from the end of the filename for a "." or "file
                // separator"
                char ch = 0;
                int i;
                // The scan stops at index 1, so a dot in the first character never counts as an
                // extension. If it stops at a separator first, a dot in a directory name is not
                // taken as the extension.
                for (i = traceFilename.length() - 1;i > 0; i--)
                {
                    ch = traceFilename.charAt(i);
                    if (ch == '.' || ch == File.separatorChar)
                        break;
                }
                // if the file has an extension, split it off
                if (ch == '.')
                {
                    // An extension is split off so that the roll number goes before it. For
                    // example, trace.log gives trace_ and .log, which produces trace_1.log.
                    filenameFmt[0] = traceFilename.substring(0, i) + "_";
                    filenameFmt[1] = traceFilename.substring(i, traceFilename.length());
                }
                else // no file extension at end
                {
                    filenameFmt[0] = traceFilename + "_";
                    filenameFmt[1] = new String();
                }
            }
            catch (Throwable t)
            {
                // If the file cannot be opened, tracing keeps going to DSTrace only. Both file
                // fields are reset so that no half-built stream is used.
                StatusLog.logError(9066,
                    filename, t);

                traceStream = null;
                traceFile = null;
            }
        }
    }


    /**
     * This sets the maximum size of the trace file.
     *
     * @param newSize The maximum size of the trace file.
     */
    public synchronized void
    setMaxTraceFileSize(long newSize)
    {
        maxTraceFileSize = newSize;

        // set/change the maximum file size to 1/10 of max trace size
        maxFileSize = maxTraceFileSize / 10;
    }


   /**
    * This is used to log the driver trace messages to the
    * DSTrace and/or the file.
    * @param disableDSTrace <code>true</code> - no traces will go to DS trace
    * <code>false</code> - all traces will go to DS trace
    */
    public void setDisableDSTrace(
            boolean disableDSTrace)
    {
        this.disableDSTrace = disableDSTrace;
    }


   /**
    * This is used to determine if logging of the driver trace messages to the
    * DSTrace is disabled or not.
    * @return <code>true</code> - no traces will be done to DS trace
    * <code>false</code> - all traces will be done to DS trace
    */
    public boolean getDisableDSTrace()
    {
        return disableDSTrace;
    }


    //
    // Package methods
    //

   /**
    * This looks up the default tracer.
    * The default tracer is looked up first in the
    * thread variables of the current thread.
    * If NULL then, then it looks in the thread group variables.
    * If NULL again, then it uses the static tracer.
    * If NULL again, then it creates a static tracer that
    * traces to stderr with level 0 and DSTrace disabled.
    *
    * @return The trace object for the trace message.
    */
    public static EngineTrace getDefaultTracer()
    {
        // get the tracer from the thread
        EngineTrace tracer = (EngineTrace)ThreadVars.get(
            "default-tracer");

        // if still null then try the tracer of the thread group
        if (tracer == null)
        {
            tracer = (EngineTrace)ThreadGroupVars.get(
                "default-tracer");

            // if still null then use the static tracer object
            if (tracer == null)
            {
                // use the static tracer, but create it if necessary
                tracer = staticTracer;
                if (tracer == null)
                {
                    // Notify trace object to not trace to the DSTrace object
                    // and trace to the standard error stream.
                    tracer = staticTracer = new EngineTrace(0);
                    staticTracer.setDisableDSTrace(true);
                    staticTracer.setTraceFile("stderr");
                    staticTracer.setLevel(0);
                }
            }
        }

        // return the trace object looked up or created as a last resort
        return tracer;
    }


   /**
    * This traces the native string against the default tracer.
    *
    * @param message The trace message.
    * @return The trace level of the default tracer, or 0 if there is none.
    */
    static int nativeTrace(
        String message)
    {
        int level = 0; // default trace level

        // get the default tracer
        EngineTrace tracer = getDefaultTracer();

        // now trace the message
        if (tracer != null)
        {
            tracer.trace(message);
            // The level is returned so that native callers can decide whether to keep tracing.
            level = tracer.getLevel();
        }

        return level;
    }


   /**
    * This returns the trace level of the default tracer
    * to the native methods.
    *
    * @return The trace level of the default tracer, or 0 if there is none.
    */
    static int nativeTraceLevel()
    {
        int level = 0; // default trace level

        // get the default tracer
        EngineTrace tracer = getDefaultTracer();

        // now get the trace level
        if (tracer != null)
            level = tracer.getLevel();

        return level;
    }


   /**
    * This time stamps a message.
    *
    * @param message The message to be stamped.
    * @return The message that is time stamped.
    */
    protected static String timeStampMessage(
        String message)
    {
        StringBuffer stamped =
            new StringBuffer(timeFormatString.length() + message.length());
        synchronized (timeFormat)
        {
            stamped.append(timeFormat.format(new Date()));
        }
        stamped.append(message);
        return stamped.toString();
    }


   /**
    * This removes the oldest trace file and moves each of the
    * others down one (trace.log becomes trace_1.log) and
    * truncates the current file to start new logs.
    */
    protected void rollFiles()
    {
        try
        {
            // Move up files using convention: a_8.b -> a_9.b
            // and finally "a.b" -> a_1.b
            File old = null;

            // write the final log message into the last log
            traceFile.write('\n');
            // The roll notice is written before the current file is copied, so it ends up at the
            // tail of the _1 file.
            traceFile.write(messageSource.getMessageString(TRACE_ROLL_MSG));
            traceFile.write('\n');

            // The rename goes from newest to oldest (8 to 9, then 7 to 8, down to 1 to 2). Each
            // target is deleted first because renameTo fails if the destination already exists.
            // After the loop, old refers to the _1 file, which cp then fills.
            for (int i = 8; i > 0; i--)
            {
                old = new File(filenameFmt[0] + i + filenameFmt[1]);
                File next = new File(filenameFmt[0] + (i+1) + filenameFmt[1]);
                // Delete the moved-up file
                next.delete();
                old.renameTo(next);
            }

            try
            {
                // flush out any bytes etc. and close stream
                traceFile.flush();
                traceFile.close();
            }
            catch (Throwable t)
            {
                // not a problem
            }
            // The file fields are cleared before the copy. If cp or the reopen throws, traceFile
            // stays null and file output stops until setTraceFile is called again, while DSTrace
            // output continues.
            traceFile = null;
            traceStream = null;

            // Copy traceFilename to traceFilename_1.
            cp(new File(traceFilename), old);

            // open and truncate the trace file to allow more output
            traceStream = new SizeOutputStream(
                new FileOutputStream(traceFilename, false), 0);
            traceFile = new PrintWriter(traceStream, true);
        }
        catch (Throwable t)
        {
            if (!disableDSTrace)
                DDSTrace.trace(
                    217,
                    12,
                    "Error rolling trace files: " +
                    DDSTrace.getStackTrace(t));
        }
    }
        

   /**
    * This copies a file, overwriting the destination.
    *
    * @param a The file to be copied.
    * @param b To receive the copy.
    * @throws IOException Thrown if an I/O error occurs.
    */
    private static void cp(File a, File b) throws IOException
    {
       // Streams
       InputStream in = new FileInputStream(a);
       // The destination is truncated, so the old _1 content is replaced.
       OutputStream out = new FileOutputStream(b, false);

       // Copy
       long length = a.length();
       // The buffer is the file length capped at 512 K. For an empty file this is a zero length
       // buffer, and read returns 0 rather than -1 on every call.
       byte[] buffer = 
           new byte[(length < MAX_COPY_BUFFER_SIZE) ? (int)length : MAX_COPY_BUFFER_SIZE];
       for (int n; (n = in.read(buffer)) != -1; )
       {
           out.write(buffer, 0, n);
       }

       // Finish up
       out.close();
       in.close();
    }


   /**
    * This class is used to keep the computed prefix for
    * trace messages and documents,
    * thus not recomputing it every
    * time a tracing message is written.
    * It has an associated revision number which is
    * used to verify that it must be recomputed due to
    * the short name being reset.
    */
    protected static class Prefix
    {
        /**
         * The prefix to use for all traces.
         */
        private String prefix;

        /**
         * The thread ID used in the prefix.  This is set by the constructor and
         * will not change for the lifetime of this object.
         */
        private String threadID;

        /**
         * The revision for use determining when the short name has changed
         * so that the prefix should be recomputed.
         */
        private int revision;


       /**
        * This constructs a new prefix object.
        *
        * @param threadID The value of the thread id to use in the prefix
        * for each trace message.
        */
        Prefix(
            String threadID)
        {
            this.threadID = threadID;
            revision = 0;
        }


      /**
       * This returns the prefix to use for tracing a message based upon the
       * input trace object.  It makes sure that the requested item has been
       * computed.
       *
       * @param trace The trace object to use to retrieve the prefix.
       * @return the prefix
       */
       String getPrefix(EngineTrace trace)
       {
           // The prefix is rebuilt only when the tracer's short name revision has moved past the
           // one cached here, so setShortName takes effect on the next message from every thread
           // without locking. A Prefix built before any rename starts at revision 0 and matches a
           // tracer that was never renamed.
           if (prefix == null || revision < trace.shortNameRevision)
           {
               prefix = messageSource.getMessage(TRACE_PREFIX,
                                                 new String[] {trace.shortName, threadID});
               revision = trace.shortNameRevision;
           }
           return prefix;
       }
    }


   /**
    * This is used to get the size of an output stream by tallying
    * all the bytes written to it.  Nested writes made by the
    * write methods themselves are counted only once.
    * It is used by the engine tracer to decide when to roll files.
    */
    private static class SizeOutputStream extends FilterOutputStream
    {
        /**
         * Used to make sure that size is not bumped by nested writes.
         */
        private int depth = 0;

        /**
         * Queryable size.
         */
        private long size;

        /**
         * Whether the filtered stream is a standard stream, which is never closed.
         */
        private boolean standardStream;


       /**
        * Construct an output stream with an initial size.
        *
        * @param os The output stream to filter.
        * @param initialSize The initial size to attribute to the
        * output stream, useful if you have previously appended to a file
        * of a specific size.
        */
        SizeOutputStream(OutputStream os, long initialSize)
        {
            super(os);
            size = initialSize;
            standardStream = os == System.out || os == System.err;
        }


       /**
        * Returns the number of bytes in this stream.
        *
        * @return size of this stream.
        */
        long getSize()
        {
            return size;
        }


       /**
        * This closes the stream, but only flushes the standard streams.
        *
        * @throws IOException Thrown if an I/O error occurs.
        */
        public void close() throws IOException
        {
            if (standardStream)
                flush();
            else
                super.close();
        }


       /**
        * This writes a byte to the output stream and adjusts the stream size
        * if a base of a series of writes.
        *
        * @param b The byte to be written.
        * @throws IOException Thrown if an I/O error occurs.
        */
        public void write(int b) throws IOException
        {
            ++depth;
            try
            {
                // The depth counter stops double counting. FilterOutputStream implements the array
                // writes by calling write(int) once per byte, so only the outermost call (depth 1)
                // adds to size. For example, writing a 10 byte array adds 10 once, not 20.
                super.write(b);
                if (depth == 1)
                    ++size;
            }
            finally
            {
                --depth;
            }
        }


       /**
        * This writes a buffer to the output stream and adjusts the stream size
        * if a base of a series of writes.
        *
        * @param b The byte buffer to be written.
        * @throws IOException Thrown if an I/O error occurs.
        */
        public void write(byte[] b) throws IOException
        {
            ++depth;
            try
            {
                // The array write delegates to the three argument write, which is also overridden.
                // The depth guard keeps that nested call from adding b.length a second time.
                super.write(b);
                if (depth == 1)
                    size += b.length;
            }
            finally
            {
                --depth;
            }
        }


        /**
         * This writes the specified byte array to the output stream and adjusts
         * the stream size if a base of a series of writes.
         *
         * @param b The data buffer.
         * @param off The start offset of the data.
         * @param len The number of bytes to write.
         * @throws IOException Thrown if an I/O error occurs.
         */
        public void write(byte[] b, int off, int len) throws IOException
        {
            ++depth;
            try
            {
                // This nested write(int) call happens once for each of the len bytes. Only this
                // outermost frame adds len.
                super.write(b, off, len);
                if (depth == 1)
                    size += len;
            }
            finally
            {
                --depth;
            }
        }

    }


   /**
    * This subclasses thread local and holds an integer variable whose
    * initial value for each thread is the given default value.
    */
    private static class ThreadLocalInt extends ThreadLocal
    {
        private int defaultValue;

        ThreadLocalInt(int value)
        {
            defaultValue = value;
        }

        /**
         * Each thread gets its own Integer, starting from the given default. For example, the
         * color starts at 3 and the indent starts at 0.
         */
        protected synchronized Object initialValue()
        {
            return new Integer(defaultValue); // the initial value of the item
        }
    }


   /**
    * This holds an initialized stack for each thread.
    */
    private static class ThreadLocalStack extends ThreadLocal
    {
        /**
         * Each thread gets its own empty stack, so pushes in one thread never affect another
         * thread.
         */
        protected synchronized Object initialValue()
        {
            return new Stack(); // the initial value of the item
        }
    }
}
