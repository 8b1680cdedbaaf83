package com.novell.nds.dirxml.engine.controls;

import com.novell.nds.dirxml.engine.gcv.GCVException;
import com.novell.nds.dirxml.engine.gcv.GCValue;

/**
 * Represents an element in the EngineControlValues structure (attribute DirXML-EngineControlValues
 * of a driver).
 */

interface ControlValue {
  /**
   * Return the name for this control.
   */

  String getName();

  /**
   * Return the numeric value of this control (if it is a numeric control).
   */

  int getIntValue();

  /**
   * Return the string value of this control (if it is a string control).
   */

  String getStringValue();

  /**
   * Create a GCValue represeting this control value.
   */

  GCValue createGCValue() throws GCVException;

  /**
   * Check that a GCValue corresponds to this control value.
   */

  boolean validateGCValue(GCValue gcv);

  /**
   * Set the value of this control from a GCValue. It is best to call validateGCValue on the GCValue
   * before passing it in to this routine; failure to do so may have undesirable results.
   */

  void setFromGCValue(GCValue gcv);
}
