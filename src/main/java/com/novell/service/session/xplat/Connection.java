package com.novell.service.session.xplat;

import com.novell.service.session.SessionAttrs;
import com.novell.service.session.SessionException;
import com.novell.service.session.util.Debug;

import java.io.Serializable;
import java.rmi.server.UID;

/**
 * Holds a connection's fields. Almost every operation, including equals, toString and the getters
 * for owner, server and tree, is handed to the XplatUtil instance.
 */
public class Connection implements Serializable {
  private static final boolean DEBUG = false;
  public static boolean DEBUG_FORCE_LOGIN = false;
  private static final boolean FINALIZER_DEBUG = false;
  private static final boolean I_DEBUG = false; // imbalance
  private static final boolean S_DEBUG = false; // scope
  private static final boolean JVMUID_DEBUG = false;
  private static final boolean OTHER_DEBUG = false;
  private static final boolean CACHE_DEBUG = false;

  private static final boolean ERROR_ON_DEPRECATED = false;

  // package support level
  protected int reference;
  protected int handle;
  protected int userHandle;
  protected boolean isValid;

  protected UID uid;
  protected String server;
  protected String tree;
  protected int owner;
  protected int hashCode;

  protected Throwable reason;
  protected Throwable ownerTrace;

  //force control of login code to use licensed connection functions
  private boolean forceLicense;

  private static final String INVALID = "Connection no longer valid";

  private XplatUtil util;

  /**
  *  Constructor without server and tree.
  */
  protected Connection(int reference, int connHandle, int owner, XplatUtil util)
    throws SessionException {

    this(reference, connHandle, null, null, owner, util);
  }

  /**
  *  Private no-argument constructor.
  */
  private Connection() throws SessionException {
    // Leaves util null, so only the methods that read fields directly (hashCode, getUserHandle,
    // forceLicense, getUtil) can be used on such an instance.
    reference = 0;
    handle = 0;
    userHandle = 0;
    isValid = false;
    uid = null;
    server = null;
    tree = null;
    owner = 0;
    hashCode = -1;
    reason = null;
    util = null;
    forceLicense = false;
  }

  /**
  *  Alternate constructor which accepts a connection server and tree
  *  parameter as well as an owner.
  */
  protected Connection(int reference, int connHandle, String server, String tree,
               int owner, XplatUtil util) throws SessionException {

    // setOwner and the debug print of this both go through util, so util must be set before them.
    this.util = util;  //this must be before anything else can mod the connection

    // The hash is fixed to the reference at construction and does not follow later changes made
    // through util.
    this.hashCode = reference;

    this.reference = reference;
    this.handle = connHandle;

    // On a NetWare NLM, a handle in the licensed range marks a force connection
    if(Natives.isNetWareNLM()) {
      if (DEBUG_FORCE_LOGIN) Debug.println("Connection: "+this);

      // Only on a NetWare NLM does a handle from 0x10000 to 0x20000 inclusive mark a licensed
      // connection. Elsewhere forceLicense stays false.
      if((connHandle <= 0x20000) && (connHandle >= 0x10000)) {
        forceLicense = true;
      }

      if (DEBUG_FORCE_LOGIN) Debug.println("Force = "+forceLicense);
    }

    // The owner is recorded through util, not assigned directly.
    setOwner(owner);

    this.server = server;
    this.tree = DomainName.strip(tree);

    // Marked valid only after all other fields are set.
    this.isValid = true;

    this.reason = null;
  }

  /**
  *  change the password of the user specified by "id" on this connection
  */
  public void changePassword(String id, String oldPassword, String newPassword)
    throws SessionException {

    util.changePassword(this, id, oldPassword, newPassword);

  }

  /**
  *  checkOwner
  */
  public void checkOwner(int newOwner) throws SessionException {

    util.checkOwner(this, newOwner);

  }

  /**
  *  close
  */
  public void close() throws SessionException {

    util.close(this);

  }

  /**
  *  closeRef
  */
  public void closeRef() throws SessionException {

    util.closeRef(this);

  }

  /**
  *  equals
  */
  public boolean equals(Object o) {

    // The result is decided by util. An argument that is not a Connection fails this cast with
    // ClassCastException.
    return util.equals(this, (Connection) o);

  }

  /**
  *  finalize
  */
  protected void finalize() throws Throwable {
    super.finalize();

    // Closes through util when collected, whether or not close was called before; handling a
    // repeated close is left to util.
    util.close(this);

  }

  /**
  *  forceLicense - implemented to simulate Netware force connection
  */
   public boolean forceLicense() {
     return forceLicense;
   }

  /**
  *  getAttributes(void)
  */
  public SessionAttrs getAttributes() throws SessionException {

    return util.getAttributes(this);

  }

  /*
    *  getAttributes(String[])
    */
  public SessionAttrs getAttributes(String[] attributes)
    throws SessionException {

    return util.getAttributes(this, attributes);
  }

  /**
  *  getHandle
  */
  public int getHandle() throws SessionException {

    return util.getHandle(this);

  }

  /**
  *  getInfo - connection state driven by connection reference
  */
  public Object getInfo(int info) throws SessionException {

    return util.getInfo(this, info);

  }

  /*
  *  getInfoAddress
  */
  public Address getInfoAddress() throws SessionException {

    return util.getInfoAddress(this);

  }

  /*
  *  getInfoAddress
  */
  public Address getInfoAddress(int info) throws SessionException {

    return util.getInfoAddress(this, info);

  }

  /**
  *  getInfoString
  */
  public String getInfoString(int info) throws SessionException {

    return util.getInfoString(this, info);

  }

  /**
  *  getInfoValue
  */
  public int getInfoValue(int info) throws SessionException {

    return util.getInfoValue(this, info);

  }

  /**
  *  getInfoVersion
  */
  public Version getInfoVersion(int info) throws SessionException {

    return util.getInfoVersion(this, info);

  }

  /**
  *  getOwner
  */
  public int getOwner() {

    return util.getOwner(this);

  }

  /**
  *  getReason
  */
  public Throwable getReason() {

    return util.getReason(this);

  }

  /**
  *  getReference
  */
  public int getReference() throws SessionException {

    return util.getReference(this);

  }

  /**
  *  getServer
  */
  public String getServer() throws SessionException {

    return util.getServer(this);

  }

  /**
  *  getTree
  */
  public String getTree() throws SessionException {

    return util.getTree(this);

  }

  /**
  *  Returns the user handle directly, without a connection check.
  */
  public int getUserHandle()  {
     // Unlike getHandle, this reads the field without going through util.
     return userHandle;
   }

  /**
  *  getUserName
  */
  public String getUserName() throws SessionException {

    return util.getUserName(this);

  }

  /**
    * returns the util instance
    */
  public XplatUtil getUtil() {

    return util;

  }

  /**
  *  hashCode
  */
  public int hashCode() {

    return hashCode;

  }

  /**
  *  isValid
  */
  public boolean isValid() {

    return util.isValid(this );

  }

  /**
  *  keep
  */
  public void keep() throws SessionException {

    util.keep(this);

  }

  /**
  *  login
  */
  public void login(String id, String password) throws SessionException {

    util.login(this, id, password);

  }

  /**
  *  logout
  */
  public void logout() throws SessionException {

    util.logout(this);

  }

  /*
    *  setOwner
    */
  public void setOwner(int owner) {

    util.setOwner(this, owner);

  }

  /*
    *  setPassword
    */
  public void setPassword(String id, int type, String password)
    throws SessionException {

    util.setPassword(this, id, type, password);

  }

  /**
  *  setReason
  */
  public void setReason(Throwable reason) {

    util.setReason(this, reason);

  }

  /**
  *  setServer
  */
  public void setServer(String server) {

    util.setServer(this, server);

  }

  /**
  *  setTree
  */
  public void setTree(String tree) {

    util.setTree(this, tree);

  }

  /** this method should never be used except for the creation of the user handle
  */
  public void setUserHandle(int userHandle)  {
    // Sets the field directly, bypassing util.
    this.userHandle = userHandle;
  }

  /**
  *  toString
  */
  public String toString() {

    return util.toString(this);

  }

  /**
  *  verifyPassword
  */
  public void verifyPassword(String id, int type, String password)
    throws SessionException {

    util.verifyPassword(this, id, type, password);

  }



}
