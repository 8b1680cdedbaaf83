/*
 * Holds a driver's engine control settings and keeps them in step with the driver's
 * DirXML-EngineControlValues attribute. The constructor fills a fixed array of four ControlValue
 * objects with their defaults and indexes them by name. readFromDriver parses the stored XML and
 * applies each entry that validates. It rewrites the attribute from the in-memory values when the
 * attribute is absent, empty, unreadable or not an exact match. writeToDriver serialises all four
 * controls in array order, and the getters return each control's current value.
 */
package com.novell.nds.dirxml.engine.controls;

import com.novell.nds.dirxml.engine.ConfigAbstraction;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.Entry;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.gcv.EngineControls;
import com.novell.nds.dirxml.engine.gcv.GCVException;
import com.novell.nds.dirxml.engine.gcv.GCValue;
import com.novell.nds.dirxml.util.LocalizedMessageSource;
import com.novell.nds.io.JCIOException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import novell.jclient.JCContext;
import novell.jclient.JCException;

import org.w3c.dom.Document;

public class ControlValues {
  public ControlValues(EngineTrace tracer) {
    this.tracer = tracer;

    // Each index constant must get a filled slot here, or the loop below fails on a null entry.
    controlValues = new ControlValue[CONTROL_COUNT];

    controlValues[RETRY_INTERVAL] = new RetryInterval();
    controlValues[DN_VALUE_FORM] = new DNValueForm();
    controlValues[REPLICATION_WAIT] = new ReplicationWait();
    controlValues[XSLT_BROKEN_MODE] = new XSLTBrokenMode();

    valuesByName = new HashMap();
    nameToIndex = new HashMap();

    // nameToIndex lets examineControlDefs mark which array slot a stored entry matched.
    for (int i = 0; i < controlValues.length; ++i) {
      valuesByName.put(controlValues[i].getName(), controlValues[i]);
      nameToIndex.put(controlValues[i].getName(), new Integer(i));
    }
  }

  public void readFromDriver(long driverID) throws VRDException {
    JCContext context = null;

    try {
      try {
        context = MiscDS.createLocalContext();

        Document doc =
          ConfigAbstraction.getAttributeXML(
            context,
            new Entry(driverID),
            "DirXML-EngineControlValues",
            tracer);

        // A missing attribute yields null, so the defaults are written to give the driver a full
        // set.
        if (doc == null) {
          writeToDriver(driverID);
        } else {
          EngineControls deftab = EngineControls.constructFromDocument(doc);

          // Valid stored entries have already been applied at this point, so the rewrite keeps
          // them and replaces only the bad or missing ones.
          if (!examineControlDefs(deftab, driverID)) {
            writeToDriver(driverID);
          }
        }
      } catch (GCVException e) {
        StatusLog.logWarning(8023, 
                             MiscDS.getEntryDN(driverID), e.getMessage());

        writeToDriver(driverID);

      } catch (VRDException e) {
        StatusLog.logWarning(8023, 
                             MiscDS.getEntryDN(driverID), e.getMessage());

        writeToDriver(driverID);

      } catch (JCIOException e) {
        JCException jce = (JCException)e.getCause();

        // Codes other than -603 and -602 also end here, with nothing written and no exception.
        if (jce.getErrorCode() == -603) {

          //
          // This is okay - simply return.
          //
        } else if (jce.getErrorCode() == -602) {
          //
          // No stored value: write the current control values.
          //

          writeToDriver(driverID);
        }

      } catch (IOException e) {
        //
        // An empty stored value: write the current control values.
        //

        writeToDriver(driverID);
      }
    } catch (Throwable th) {
      // Any failure, including a VRDException from writeToDriver, is wrapped in a new
      // VRDException.
      throw new VRDException(th);

    } finally {
      if (context != null) {
        context.free();
      }
    }
  }

  public void writeToDriver(long driverID) throws VRDException {
    JCContext context = null;

    try {
      // The trace uses messageSource in the default locale, while control names come from the
      // English defaultMessageSource.
      if (tracer.getLevel() > 0) {
        tracer.trace(UPDATING_CONTROL_VALUES, messageSource, MiscDS.getEntryDN(driverID));
      }

      try {
        EngineControls deftab = new EngineControls();

        for (int i = 0; i < controlValues.length; ++i) {
          // Builds one GCValue per control, in index order, from the current in-memory values.
          deftab.appendValue(controlValues[i].createGCValue());
        }

        Document doc = deftab.toXml();

        context = MiscDS.createLocalContext();

        //  Store the control values in the DirXML-EngineControlValues attribute
        ConfigAbstraction.setAttributeXML(
          context,
          new Entry(driverID),
          "DirXML-EngineControlValues",
          doc,
          tracer);
      } catch (JCIOException e) {
        JCException jce = (JCException)e.getCause();

        // A -603 error on the store is ignored; any other store error is wrapped and thrown.
        if (jce.getErrorCode() != -603) {
          throw e;
        }
      }
    } catch (Throwable th) {
      throw new VRDException(th);
    } finally {
      if (context != null) {
        context.free();
      }
    }
  }

  /**
   * Returns true only when every stored entry has a known name, passes validation, and all four
   * controls appear. Example: stored retry interval and DN form are valid, replication wait has a
   * wrong high bound, XSLT mode is absent. The first two are applied, replication wait keeps 180,
   * warnings 8024 and 8026 are logged, and the result is false. A name seen twice is applied each
   * time it validates, so the last one wins.
   */
  private boolean examineControlDefs(EngineControls deftab, long driverID) {
    boolean needUpdate = false;
    boolean[] found = new boolean[controlValues.length];
    Arrays.fill(found, false);

    for (Iterator iter = deftab.iterator(); iter.hasNext();) {
      GCValue gcv = (GCValue)iter.next();
      String name = gcv.getName();

      ControlValue controlVal = (ControlValue)valuesByName.get(name);

      if (controlVal != null) {
        found[((Integer)nameToIndex.get(name)).intValue()] = true;

        if (controlVal.validateGCValue(gcv)) {
          controlVal.setFromGCValue(gcv);
        } else {
          StatusLog.logWarning(8024,
                               new Object[] {
                                 MiscDS.getEntryDN(driverID),
                                 name,
                                 gcv.getDisplayName()
                               });

          needUpdate = true;
        }
      } else {
        StatusLog.logWarning(8025,
                             new Object[] {
                               MiscDS.getEntryDN(driverID),
                               name,
                               gcv.getDisplayName()
                             });

        needUpdate = true;
      }
    }

    // Only one 8026 warning is logged, however many controls are missing.
    for (int i = 0; i < found.length; ++i) {
      if (found[i] == false) {
        StatusLog.logWarning(8026, MiscDS.getEntryDN(driverID));
        needUpdate = true;
        break;
      }
    }

    return (!needUpdate);
  }

  public int getRetryInterval() {
    return controlValues[RETRY_INTERVAL].getIntValue();
  }

  public boolean getQualifiedDNValues() {
    return ((DNValueForm)controlValues[DN_VALUE_FORM]).getBooleanValue();
  }

  public int getReplicationWait() {
    return ((ReplicationWait)controlValues[REPLICATION_WAIT]).getIntValue();
  }

  public boolean getXSLTBrokenMode() {
    return ((XSLTBrokenMode)controlValues[XSLT_BROKEN_MODE]).getBooleanValue();
  }

  static LocalizedMessageSource getMessageSource() {
    return defaultMessageSource;
  }

  /**
   * Used only for the trace message in writeToDriver.
   */
  private static LocalizedMessageSource messageSource =
    new LocalizedMessageSource("com.novell.nds.dirxml.engine.controls.ControlValues");

  private static final int RETRY_INTERVAL = 0;
  private static final int DN_VALUE_FORM = 1;
  private static final int REPLICATION_WAIT = 2;
  private static final int XSLT_BROKEN_MODE = 3;

  private static final int CONTROL_COUNT = 4;

  private ControlValue[] controlValues;

  private Map valuesByName;
  private Map nameToIndex;
  private EngineTrace tracer;
  /**
   * English messages for control display names and descriptions, handed to the control classes
   * through getMessageSource.
   */
  private static LocalizedMessageSource defaultMessageSource;

  static {
    defaultMessageSource =
      new LocalizedMessageSource("com.novell.nds.dirxml.engine.gcv.EngineControls", Locale.ENGLISH);
  }

  private static final String UPDATING_CONTROL_VALUES = "cvt_upd";
}
