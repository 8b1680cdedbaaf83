package com.novell.nds.dirxml.engine.rules;

import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.gcv.GCDefinitions;

/**
 * What a policy needs when it is compiled, for one direction of a driver: the driver, the DN
 * delimiters of the source and destination sides, the class loader, the tracer and the global
 * configuration values.
 */
public class RuleStaticContext
{
  /** DN of the driver object (slash form). */
  public String driverDN;

  /** DN delimiters of the source side. */
  public char[] srcDelims;

  /** DN delimiters of the destination side. */
  public char[] destDelims;

  /** True when the source side is the directory. */
  public boolean fromNDS;

  /** Loader for XPath and XSLT extension classes; may be null. */
  public ClassLoader loader;

  /**
   * Trace output of the policy.
   */
  public EngineTrace tracer;

  /** Global configuration values of the driver. */
  public GCDefinitions gcvDefs;

  /** The driver; null outside a running engine. */
  public Driver driver;

  /** Receives generated events instead of the persistent log when set. */
  public PersistentLogProvider altPersistentLog = null;

  /**
   * Stores the arguments as given, null included; altPersistentLog stays null until
   * setAltPersistentLog is called.
   */
  public RuleStaticContext(String driverDN, char[] srcDelims, char[] destDelims,
      boolean fromNDS, ClassLoader loader, EngineTrace tracer, GCDefinitions gcvDefs,
      Driver driver)
  {
    this.driverDN = driverDN;
    this.srcDelims = srcDelims;
    this.destDelims = destDelims;
    this.fromNDS = fromNDS;
    this.loader = loader;
    this.tracer = tracer;
    this.gcvDefs = gcvDefs;
    this.driver = driver;
  }

  /**
   * Passing null sends generated events back to the persistent log.
   */
  public void setAltPersistentLog(PersistentLogProvider altPersistentLog)
  {
    this.altPersistentLog = altPersistentLog;
  }
}
