/*
 * Receives command documents written to the DirXML-Command attribute of the driver set entry, runs
 * each through a CommandProcessor and stores the reply in DirXML-Response. initialize builds the
 * shared state: a directory context, the driver set ID, the processor with its three built-in
 * handlers, and a value-event registration. cleanup tears that state down once the last
 * initializer is gone. Commands reach processCommandDocument by two paths: processCommands reads
 * every value already on the attribute, and CommandEventHandler takes values as events arrive.
 * Each path first prunes responses older than a day and works on its own duplicate of the shared
 * context, freeing it afterwards.
 */
package com.novell.nds.dirxml.engine.command;

import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.events.EventNotification;
import com.novell.nds.events.ValueEventHandler;
import com.novell.nds.events.values.DSEValueInfo;
import com.novell.nds.events.values.DSEValueOctetString;
import com.novell.nds.events.values.DSEValueTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCOctetstringValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCTimestamp;
import novell.jclient.JCValue;
import novell.jclient.JClient;

public abstract class DirXMLCommands {
  /**
   * This is 86,400,000 ms; removeOldResponses subtracts it from the current time to get its
   * cutoff.
   */
  private static final long MAX_RESPONSE_AGE = 1000L * 60L * 60L * 24L; // 1 day

  /**
   * Counts initialize calls; the shared state below exists only while this count is above zero.
   */
  private static int initCount = 0;
  /**
   * Base context owned by this class. Callers duplicate it before changing the entry ID and free
   * only their duplicate; cleanup frees this one.
   */
  private static JCContext context = null;

  /**
   * Stays -1 until initialize reads the driver set ID; events for any other entry are ignored.
   */
  private static long driverSetID = -1;

  private static CommandProcessor processor = null;
  private static CommandEventHandler eventHandler = null;

  public static void initialize() throws Throwable {
    // The post-increment makes the count 1 before the body runs, so the addHandler calls below
    // pass their initialized check. Later calls only raise the count.
    if (initCount++ == 0) {
      try {
        context = MiscDS.createLocalContext();
        driverSetID = MiscDS.getDriverSetID(context);

        processor = new CommandProcessor();

        addHandler(new CmdDriverStart());
        addHandler(new CmdDriverStop());
        addHandler(new CmdDriverGetSchema());

        eventHandler = new CommandEventHandler();

        EventNotification.registerForValueEvent(
            2,
            5,
            0,
            eventHandler,
            "DirXML-DriverSet",
            "DirXML-Command");

      } catch (Throwable e) {
        // On any failure the state is torn down and the count restored, so a later initialize
        // starts again from scratch; the error is logged as 9115 and rethrown.
        processor = null;
        eventHandler = null;

        if (context != null) {
          context.free();
          context = null;
        }

        StatusLog.logError(9115, e);
        initCount--;
        throw e;
      }
    }
  }

  /**
   * Only valid between a successful initialize and the matching final cleanup; at any other time
   * it throws RuntimeException.
   */
  public static void addHandler(CommandHandler handler) {
    if (initCount > 0 && processor != null) {
      processor.addHandler(handler);
    } else {
      throw new RuntimeException("DirXMLCommands not initialized");
    }
  }

  public static void removeHandler(CommandHandler handler) {
    if (initCount > 0 && processor != null) {
      processor.removeHandler(handler);
    } else {
      throw new RuntimeException("DirXMLCommands not initialized");
    }
  }

  public static void cleanup() {
    // Example: after two initialize calls, the first cleanup only drops the count to 1. The second
    // reaches 0, unregisters the event handler and frees the shared context.
    if (--initCount == 0) {
      try {
        EventNotification.unregisterForValueEvent(
            2,
            5,
            eventHandler,
            "DirXML-DriverSet",
            "DirXML-Command");

      } catch (Throwable e) {
      } finally {
        // An unregister failure is ignored, so the context is still freed and the fields cleared
        // here.
        if (context != null) {
          context.free();
          context = null;
        }

        processor = null;
        eventHandler = null;
      }
    } else if (initCount < 0) {
      // A cleanup without a matching initialize leaves the count at zero rather than negative, so
      // the next initialize still performs setup.
      initCount = 0;
    }
  }

  public static void processCommands() {
    // *** Processes an array of DirXMLCmd documents stored on the
    // *** DirXMLDriverSet object.  The array is stored in attribute
    // *** DirXML-Command.
    // ***
    // *** After each command document is processed, it is removed from
    // *** the array and the corresponding response document is appended
    // *** to the array stored in attribute DirXML-Response.

    if (initCount > 0) {
      // Stale responses are pruned before any new ones are appended.
      removeOldResponses();

      JCContext context = null;

      try {
        // Works on a duplicate so the shared context's entry ID is never changed.
        context = DirXMLCommands.context.duplicate();
        context.setEntryID(driverSetID);

        JCReadFilter filter = new JCReadFilter();
        filter.attributeNames = new String[] { "DirXML-Command" };

        JCValue[] values = null;

        try {
          values = JClient.readEntry(context, 3L, filter);
        }
        catch (JCException e) {
          // Error -603 from the read is tolerated and leaves values null, so nothing is processed.
          // Any other error reaches the outer handler and is logged as 9116.
          if (e.getErrorCode() != -603) {
            throw e;
          }
        }

        if (values != null && values.length != 0) {
          for (int i = 0; i < values.length; ++i) {
            // Each value's own timestamp is handed to the processor together with its bytes.
            JCOctetstringValue value = (JCOctetstringValue)values[i];
            JCTimestamp timestamp = value.timestamp;

            processCommandDocument(
              context,
              new DSEValueTimeStamp(timestamp.seconds, timestamp.replicaNumber, timestamp.event),
              value.getOctets());
          }
        }
      } catch (Throwable e) {
        StatusLog.logError(9116, e);
      } finally {
        if (context != null)
          context.free();
      }
    }
  }

  private static void removeOldResponses() {
    JCContext context = null;

    try {
      context = DirXMLCommands.context.duplicate();
      context.setEntryID(driverSetID);

      JCReadFilter filter = new JCReadFilter();
      filter.attributeNames = new String[] { "DirXML-Response" };

      JCValue[] values = null;

      try {
        values = JClient.readEntry(context, 3L, filter);
      }
      catch (JCException e) {
        if (e.getErrorCode() != -603) {
          throw e;
        }
      }

      if (values != null && values.length != 0) {
        // Example: at 12:00 today the cutoff is 12:00 yesterday. A response stamped 11:59
        // yesterday, or exactly at the cutoff, is stale; one stamped 12:01 yesterday is kept.
        Date cutoffDate = new Date(new Date().getTime() - MAX_RESPONSE_AGE);

        List staleValues = new ArrayList(values.length);

        for (int i = 0; i < values.length; ++i) {
          JCOctetstringValue value = (JCOctetstringValue)values[i];
          if (value.timestamp.seconds.compareTo(cutoffDate) <= 0) {
            staleValues.add(value);
          }
        }

        if (!staleValues.isEmpty()) {
          JCValue[] delValues = new JCValue[staleValues.size()];

          for (int i = 0; i < delValues.length; ++i) {
            delValues[i] = (JCOctetstringValue)staleValues.get(i);
            // Only the stale values are marked with operation 3 and sent in one modifyEntry call;
            // responses newer than the cutoff stay.
            delValues[i].operation = 3;
          }

          JClient.modifyEntry(context, delValues);
        }
      }
    } catch (Throwable e) {
      StatusLog.logError(9117, e);
    } finally {
      if (context != null)
        context.free();
    }
  }

  private static void processCommandDocument(JCContext context, DSEValueTimeStamp timestamp, byte[] document) {
    try {
      // If the processor throws, nothing is written and the command value stays on the attribute;
      // the error is logged as 9120.
      byte[] responseDoc = processor.processCommand(document, timestamp);

      JCOctetstringValue ov = new JCOctetstringValue();
      ov.attributeName = "DirXML-Response";
      ov.operation = 2;
      ov.setOctets(responseDoc);

      JCValue[] values = new JCValue[] { ov };

      // The response is added before the command is taken away. A failure to add it is logged as
      // 9118, but the command is still removed below.
      try {
        JClient.modifyEntry(context, values);
      }
      catch (JCException e) {
        StatusLog.logError(9118, e);
      }

      ov = new JCOctetstringValue();
      ov.attributeName = "DirXML-Command";
      ov.operation = 3;
      // The command value is matched by its original bytes, so only the document just processed is
      // removed.
      ov.setOctets(document);

      values[0] = ov;

      try {
        JClient.modifyEntry(context, values);
      }
      catch (JCException e) {
        StatusLog.logError(9119, e);
      }
    } catch (Throwable e) {
      StatusLog.logError(9120, e);
    }
  }

  /**
   * Handles DirXML-Command value events, processing the value carried by the event instead of
   * rereading the attribute.
   */
  private static class CommandEventHandler implements ValueEventHandler {
    CommandEventHandler() {
    }

    public int handleEvent(int changeType, DSEValueInfo attribute, int entryState) {
      // Events for entries other than the driver set are skipped; every path returns 0.
      if (attribute.getEntryID() != driverSetID)
        return 0;

      // only octet string values carry command documents
      if (attribute.getSyntax() != 9)
        return 0;

      removeOldResponses();

      JCContext context = null;

      try {
        context = DirXMLCommands.context.duplicate();
        // The entry ID equals driverSetID here because of the check above.
        context.setEntryID(attribute.getEntryID());

        processCommandDocument(
          context,
          attribute.getTimeStamp(),
          ((DSEValueOctetString)attribute.getValue()).getBytes());
      } catch (Throwable e) {
        StatusLog.logError(9120, e);
      } finally {
        if (context != null)
          context.free();
      }

      return 0;
    }
  }
}
