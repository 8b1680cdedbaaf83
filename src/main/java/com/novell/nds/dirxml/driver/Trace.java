package com.novell.nds.dirxml.driver;

import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.dirxml.util.MessageSource;

import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;

import org.w3c.dom.Document;

/**
 * Creates an object for the driver to call trace methods.
 * <p>This class provides convenience methods the driver calls to trace
 * out data to the trace stream.  It allows the client to specify NO_TRACE
 * DEFAULT_TRACE and XML_TRACE trace levels.
 * <p>
 * This class utilizes a dynamic interface chosen to allow a specific
 * implementation thereof to trace out to platform specific streams.
 *
 *
 */
public class Trace {
   /**
    * Integer constant defining per-driver trace is turned off.
    */
   public static final int NO_TRACE      = 0;
   /**
    * Integer constant defining per-driver trace is turned on.
    */
   public static final int DEFAULT_TRACE = 1;
   /**
    * Integer constant defining per-driver XML trace is turned on.
    */
   public static final int XML_TRACE     = 2;

   /**
    * The optional string identifier of the trace.
    */
    private String identifier;
    /**
     *
     * Register a particular implementation class with a unique
     * priority key.  The implementation with the highest key is used.
     *
     */
    public static void registerImpl(Class implClass, double pri)
    {
       synchronized (implMap) {

	     // Keys sort ascending. Registering the same priority again replaces the earlier class.
	     implMap.put(new Double(pri), implClass);	// replace if already registered!
       }
    }

    /**
       Creates a trace object using the registered TraceInterface
       implementation with the highest priority.

       @param identifier If not null, it is included in every message traced
		through this object.
     */

    public Trace(String identifier) {

	this.identifier = identifier;

	// create a trace object here ...

	Class implClass = null;
	synchronized (implMap)
	{
		// values() runs in ascending key order, so the last class seen has the highest priority.
		Iterator itr = implMap.values().iterator();
		if (itr.hasNext() == false) throw new Error("Unable to find a TraceInterface implementation");
		while (itr.hasNext()) implClass = (Class)itr.next();	// will be the last item ...
	}

	try
	{
		// The implementation needs an accessible no-argument constructor; any failure becomes an
		// Error.
		tracer = (TraceInterface)implClass.getDeclaredConstructor().newInstance();
	}
	catch (Throwable totallyTragic)
	{
		throw new Error("Unable to construct a TraceInterface instance");
	}
    }

    /**
     * This method will get and return the trace level.
     *
     * @return trace flag setting for this request.
     */
    public int getTraceLevel()
    {
		return (tracer.getLevel());
    }

  /**
   * Pushes the indentation.
   *
   * @param level the indentation level to push.
   */
  public void pushIndent(int level)
  {
	// Push and pop are ignored while tracing is off.
	if (tracer.getLevel() > Trace.NO_TRACE)		// indentation only when enabled
	{
		if (stack == null) stack = new Stack();
		// The current level is saved and replaced by an absolute level, not added to it.
		stack.push(new Integer(tabCount));
		tabCount = level;
	}
  }

  /**
   * Pops the indentation.
   */
  public void popIndent()
  {
	if (tracer.getLevel() > Trace.NO_TRACE)		// indentation only when enabled
	{
		// A pop with nothing pushed leaves the indentation unchanged.
		if (stack != null && stack.empty() == false)
		{
		    tabCount = ((Integer)stack.pop()).intValue();
		}
	}
  }

  /**
   * This method will reset the indentation.
   */
  public void resetIndent()
  {
	tabCount = 0;
	if (stack != null)
	{
		while (stack.empty() == false)
		stack.pop();
	}
	return;
  }

  /**
   * Writes the given string, if the trace flag is DEFAULT_TRACE or
   * XML_TRACE.
   *
   * @param message the string to write.
   */
  public void trace(String message)
  {
    trace(message, Trace.DEFAULT_TRACE);
  }

  /**
   *  Writes the given message onto the trace if the trace flag is DEFAULT_TRACE
   * or XML_TRACE.
   *
   * @param messageKey key for the string to write.
   */
  public void trace(String messageKey, MessageSource messageCatalog)
  {
     // Checking the level first avoids building argument arrays and looking up messages when
     // tracing is off.
     if (tracer.getLevel() > NO_TRACE)
      trace(messageKey, messageCatalog, (Object[])null);
  }

  /**
   *  Writes the given message onto the trace if the trace flag is the same.
   *
   * @param messageKey key for the string to write.
   * @param traceFlag trace level, where DEFAULT is written only if the driver
   * setting is also DEFAULT or XML TRACE; XML is written to trace only
   * if driver trace level is XML_TRACE.
   */
  public void trace(String messageKey, MessageSource messageCatalog, int traceFlag)
  {
     int level = tracer.getLevel();
     // With the constants, a DEFAULT_TRACE message prints at level 1 or 2 and an XML_TRACE message
     // only at level 2; level 0 prints nothing.
     if (level >= traceFlag && level > NO_TRACE)
	      trace(messageKey, messageCatalog, (Object[])null, traceFlag);
  }

  /**
   *  Writes the given message onto the trace if the trace flag is DEFAULT_TRACE
   * or XML_TRACE.
   *
   * @param messageKey key for the string to write.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object arg1)
  {
     if (tracer.getLevel() > NO_TRACE)
	      trace(messageKey, messageCatalog, new Object[] {arg1});
  }

  /**
   *  Writes the given message onto the trace if the trace flag is the same.
   *
   * @param messageKey key for the string to write.
   * @param traceFlag trace level, where DEFAULT is written only if the driver
   * setting is also DEFAULT or XML TRACE; XML is written to trace only
   * if driver trace level is XML_TRACE.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object arg1, int traceFlag)
  {
     int level = tracer.getLevel();
     if (level >= traceFlag && level > NO_TRACE)
	      trace(messageKey, messageCatalog, new Object[] {arg1}, traceFlag);
  }

  /**
   *  Writes the given message onto the trace if the trace flag is DEFAULT_TRACE
   * or XML_TRACE.
   *
   * @param messageKey key for the string to write.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object arg1, Object arg2)
  {
     if (tracer.getLevel() > NO_TRACE)
	      trace(messageKey, messageCatalog, new Object[] {arg1,arg2});
  }

  /**
   *  Writes the given message onto the trace if the trace flag is the same.
   *
   * @param messageKey key for the string to write.
   * @param traceFlag trace level, where DEFAULT is written only if the driver
   * setting is also DEFAULT or XML TRACE; XML is written to trace only
   * if driver trace level is XML_TRACE.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object arg1, Object arg2, int traceFlag)
  {
     int level = tracer.getLevel();
     if (level >= traceFlag && level > NO_TRACE)
	      trace(messageKey, messageCatalog, new Object[] {arg1,arg2}, traceFlag);
  }

  /**
   *  Writes the given message onto the trace if the trace flag is DEFAULT_TRACE
   * or XML_TRACE.
   *
   * @param messageKey key for the string to write.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object arg1, Object arg2, Object arg3)
  {
     if (tracer.getLevel() > NO_TRACE)
	      trace(messageKey, messageCatalog, new Object[] {arg1,arg2,arg3});
  }

  /**
   *  Writes the given message onto the trace if the trace flag is the same.
   *
   * @param messageKey key for the string to write.
   * @param traceFlag trace level, where DEFAULT is written only if the driver
   * setting is also DEFAULT or XML TRACE; XML is written to trace only
   * if driver trace level is XML_TRACE.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object arg1, Object arg2, Object arg3, int traceFlag)
  {
     int level = tracer.getLevel();
     if (level >= traceFlag && level > NO_TRACE)
	      trace(messageKey, messageCatalog, new Object[] {arg1,arg2,arg3}, traceFlag);
  }

  /** Write the localized message to the trace.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object[] args)
  {
     if (tracer.getLevel() > NO_TRACE)
     {
	// Messages without an explicit flag are written at DEFAULT_TRACE.
	tracer.trace(DEFAULT_TRACE, buildMessage(messageCatalog.getMessage(messageKey, args)));
     }
  }
  /** Write the localized message to the trace at the specified level.
   */
  public void trace(String messageKey, MessageSource messageCatalog, Object[] args, int traceFlag)
  {
     int level = tracer.getLevel();
     if (level >= traceFlag && level > NO_TRACE)
     {
	tracer.trace(traceFlag, buildMessage(messageCatalog.getMessage(messageKey, args)));
     }
  }

  /**
   * Writes the given string, if the driver trace level is at least the
   * given level.
   *
   * @param message the string to write.
   * @param level the trace level of the string.
   */
  public void trace(String message, int level)
  {
     int traceLevel = tracer.getLevel();
     if (traceLevel >= level && traceLevel > NO_TRACE)
     {
	tracer.trace(level, buildMessage(message));
     }
  }

  /**
   * Writes the xml document to trace in XML format.
   *
   * @param doc xml document.
   */
  public void trace(Document doc)
  {
   trace(doc, XML_TRACE);
  }

  /**
   * Writes the xml document to trace in XML format, if the level is set
   * to the same.  Values for Trace.DEFAULT_TRACE and Trace.XML_TRACE exist to
   * specify the level.
   *
   * @param doc xml document.
   * @param level the level to write the trace.
   */
  public void trace(Document doc, int level)
  {
     int traceLevel = tracer.getLevel();
     if (traceLevel >= level && traceLevel > NO_TRACE)
     {
	if (doc == null)
	{
	    // A null document is traced as a localized placeholder message at the requested level.
	    trace(buildMessage(nullDocumentMsg), level);
	}
	else
	{
	   tracer.trace(level, new XmlDocument(doc));
	}
     }
  }

  /**
   * Writes the xml document to trace in XML format.
   *
   * @param doc the xml document object.
   */
  public void trace(XmlDocument doc)
  {
    trace(doc, XML_TRACE);
  }

  /**
   * Writes the xml document to trace in XML format, if the level is set
   * to the same.  Values for Trace.DEFAULT_TRACE and Trace.XML_TRACE exist to
   * specify the level.
   *
   * @param xdoc xml document.
   * @param level the level to write the trace.
   */
  public void trace(XmlDocument xdoc, int level)
  {
     int traceLevel = tracer.getLevel();
     if (traceLevel >= level && traceLevel > NO_TRACE)
     {
	tracer.trace(level, xdoc);
     }
  }

  /** Construct a message string from the existing string, prefixed by the
   * current indentation and the identifier, if any.
   *
   * @param str The String that is the cooked string.
   */
   private String buildMessage(String str)
   {
	// With no identifier and no indentation the message is returned unchanged.
	if (identifier != null || tabCount != 0)
	{
		String tabs;
		// TABS covers levels 0 to 6 at two spaces per level; deeper levels are built here, so
		// level 8 gives 16 spaces.
		try { tabs = TABS[tabCount]; }
		catch (ArrayIndexOutOfBoundsException e)
		{
			// It should never get this big, but it could, so
			// create the proper indendentation string now and
			// discard it afterwards:
			StringBuffer tabsBuffer = new StringBuffer(tabCount);
			for (int i = 0; i < tabCount; ++i)
			{
				tabsBuffer.append("  ");
			}
			tabs = tabsBuffer.toString();
		}
		if (identifier != null)
		{
			// The identifier, indentation and message are arguments 0, 1 and 2 of the tm_fmt
			// message.
			return ( messageSource.getMessage(MSG_FORMAT, new Object[] {identifier, tabs, str}) );
        	}
	    return (tabs + str);
	}

	return (str);
   }

   /**
    * Each level is written as two spaces, not as a tab character.
    */
   private int tabCount = 0;		// indent by that number of tabs
   private Stack stack = null;		// tabCount saved by push index
   private TraceInterface tracer;

	/**
	 * Shared by all Trace instances and guarded by synchronizing on the map itself.
	 */
	private static TreeMap implMap = new TreeMap();		// sorted by priority key

    private static final String[] TABS =
    {
	"", "  ", "    ", "      ", "        ", "          ", "            "
    };

    private static LocalizedMessageSource messageSource
       = new LocalizedMessageSource("com.novell.nds.dirxml.driver.Trace");
    /**
     * Looked up once at class initialization; later trace calls reuse the string.
     */
    private static String nullDocumentMsg = messageSource.getMessageString("tm_nd");

    private static final String MSG_FORMAT = "tm_fmt";
    private static final String MSG_NULL_DOCUMENT = "tm_nd";
}
