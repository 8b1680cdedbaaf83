/*
 * An integer engine control, 180 by default, returned by getReplicationWait. It converts to and
 * from an integer GCValue with a low bound of 1.
 */
package com.novell.nds.dirxml.engine.controls;

import com.novell.nds.dirxml.engine.gcv.GCIntegerValue;
import com.novell.nds.dirxml.engine.gcv.GCVException;
import com.novell.nds.dirxml.engine.gcv.GCValue;

class ReplicationWait implements ControlValue {
  private static final String NAME = "dirxml.engine.max-replication-wait";
  private static final int MIN_WAIT = 1;

  public String getName() {
    return NAME;
  }

  public ReplicationWait() {
    replicationWait = 180;
  }

  public int getIntValue() {
    return replicationWait;
  }

  public String getStringValue() {
    return Integer.toString(replicationWait);
  }

  public GCValue createGCValue() throws GCVException {
    GCIntegerValue gcv =
      (GCIntegerValue)GCValue.construct(
        NAME,
        ControlValues.getMessageSource().getMessage("ecnm_mrpw", null),
        GCValue.TYPE_INTEGER);

    gcv.setDescription(ControlValues.getMessageSource().getMessage("ecds_mrpw", null));

    gcv.setDisplayNameRef("ecnm_mrpw");
    gcv.setDescriptionRef("ecds_mrpw");

    // Only the low bound is set here, yet validateGCValue also requires a high bound equal to
    // Integer.MAX_VALUE.
    gcv.setRangeLo(MIN_WAIT);

    gcv.setValue(Integer.toString(replicationWait));

    return gcv;
  }

  public boolean validateGCValue(GCValue gcv) {
    // A stored value with the right name and type but any other bounds fails. readFromDriver then
    // keeps the current value and rewrites the attribute.
    return (
      gcv.getName().equals(NAME) &&
      gcv.getType() == GCValue.TYPE_INTEGER &&
      ((GCIntegerValue)gcv).getRangeLo() == MIN_WAIT &&
      ((GCIntegerValue)gcv).getRangeHi() == Integer.MAX_VALUE);
  }

  public void setFromGCValue(GCValue gcv) {
    // Call only after validateGCValue succeeds, since the cast needs an integer GCValue.
    replicationWait = ((GCIntegerValue)gcv).getIntegerValue();
  }

  private int replicationWait;
}
