/*
 * A boolean engine control, off by default, whose value getQualifiedDNValues reports. It converts
 * to and from a boolean GCValue whose display name and description come from the English message
 * source.
 */
package com.novell.nds.dirxml.engine.controls;

import com.novell.nds.dirxml.engine.gcv.GCBooleanValue;
import com.novell.nds.dirxml.engine.gcv.GCVException;
import com.novell.nds.dirxml.engine.gcv.GCValue;

class DNValueForm implements ControlValue {
  private static final String NAME = "dirxml.engine.qualified-dn-values";

  public String getName() {
    return NAME;
  }

  public DNValueForm() {
    qualified = false;
  }

  public int getIntValue() {
    return qualified ? 1 : 0;
  }

  public String getStringValue() {
    return qualified ? "true" : "false";
  }

  public boolean getBooleanValue() {
    return qualified;
  }

  public GCValue createGCValue() throws GCVException {
    GCBooleanValue gcv =
      (GCBooleanValue)GCValue.construct(
        NAME,
        ControlValues.getMessageSource().getMessage("ecnm_dnvf", null),
        GCValue.TYPE_BOOLEAN);

    gcv.setDescription(ControlValues.getMessageSource().getMessage("ecds_dnvf", null));

    gcv.setDisplayNameRef("ecnm_dnvf");
    gcv.setDescriptionRef("ecds_dnvf");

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
    qualified = ((GCBooleanValue)gcv).getBooleanValue();
  }

  private boolean qualified;
}
