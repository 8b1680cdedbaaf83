/*
 * An integer engine control, 30 by default, returned by getRetryInterval. It converts to and from
 * an integer GCValue with a low bound of 1.
 */
package com.novell.nds.dirxml.engine.controls;

import com.novell.nds.dirxml.engine.gcv.GCIntegerValue;
import com.novell.nds.dirxml.engine.gcv.GCVException;
import com.novell.nds.dirxml.engine.gcv.GCValue;

class RetryInterval implements ControlValue {
  private static final String NAME = "dirxml.engine.retry-interval";
  private static final int MIN_INTERVAL = 1;

  public String getName() {
    return NAME;
  }

  public RetryInterval() {
    retryInterval = 30;
  }

  public int getIntValue() {
    return retryInterval;
  }

  public String getStringValue() {
    return Integer.toString(retryInterval);
  }

  public GCValue createGCValue() throws GCVException {
    GCIntegerValue gcv =
      (GCIntegerValue)GCValue.construct(
        NAME,
        ControlValues.getMessageSource().getMessage("ecnm_rint", null),
        GCValue.TYPE_INTEGER);

    gcv.setDescription(ControlValues.getMessageSource().getMessage("ecds_rint", null));

    gcv.setDisplayNameRef("ecnm_rint");
    gcv.setDescriptionRef("ecds_rint");

    // Only the low bound is set here, yet validateGCValue also requires a high bound equal to
    // Integer.MAX_VALUE.
    gcv.setRangeLo(MIN_INTERVAL);

    gcv.setValue(Integer.toString(retryInterval));

    return gcv;
  }

  public boolean validateGCValue(GCValue gcv) {
    // A stored value with the right name and type but any other bounds fails. readFromDriver then
    // keeps the current value and rewrites the attribute.
    return (
      gcv.getName().equals(NAME) &&
      gcv.getType() == GCValue.TYPE_INTEGER &&
      ((GCIntegerValue)gcv).getRangeLo() == MIN_INTERVAL &&
      ((GCIntegerValue)gcv).getRangeHi() == Integer.MAX_VALUE);
  }

  public void setFromGCValue(GCValue gcv) {
    // Call only after validateGCValue succeeds, since the cast needs an integer GCValue.
    retryInterval = ((GCIntegerValue)gcv).getIntegerValue();
  }

  private int retryInterval;
}
