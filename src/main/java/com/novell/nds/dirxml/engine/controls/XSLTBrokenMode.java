/*
 * A boolean engine control, on by default, whose value getXSLTBrokenMode reports. It converts to
 * and from a boolean GCValue whose display name and description come from the English message
 * source.
 */
package com.novell.nds.dirxml.engine.controls;

import com.novell.nds.dirxml.engine.gcv.GCBooleanValue;
import com.novell.nds.dirxml.engine.gcv.GCVException;
import com.novell.nds.dirxml.engine.gcv.GCValue;

class XSLTBrokenMode implements ControlValue {
  private static final String NAME = "dirxml.engine.xslt-bc-mode";

  public String getName() {
    return NAME;
  }

  public XSLTBrokenMode() {
    brokenMode = true;
  }

  public int getIntValue() {
    return brokenMode ? 1 : 0;
  }

  public String getStringValue() {
    return brokenMode ? "true" : "false";
  }

  public boolean getBooleanValue() {
    return brokenMode;
  }

  public GCValue createGCValue() throws GCVException {
    GCBooleanValue gcv =
      (GCBooleanValue)GCValue.construct(
        NAME,
        ControlValues.getMessageSource().getMessage("ecnm_xbcm", null),
        GCValue.TYPE_BOOLEAN);

    gcv.setDescription(ControlValues.getMessageSource().getMessage("ecds_xbcm", null));

    gcv.setDisplayNameRef("ecnm_xbcm");
    gcv.setDescriptionRef("ecds_xbcm");

    // The GCValue carries "true" or "false", the same text getStringValue returns.
    gcv.setValue(getStringValue());

    return gcv;
  }

  public boolean validateGCValue(GCValue gcv) {
    // Only name and type are checked; setFromGCValue depends on this check because it casts to
    // GCBooleanValue.
    return (gcv.getName().equals(NAME) && gcv.getType() == GCValue.TYPE_BOOLEAN);
  }

  public void setFromGCValue(GCValue gcv) {
    brokenMode = ((GCBooleanValue)gcv).getBooleanValue();
  }

  private boolean brokenMode;
}
