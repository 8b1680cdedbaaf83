package com.novell.service.session.spi;

import com.novell.service.session.InvalidDomainNameException;
import com.novell.service.session.Session;
import com.novell.service.session.SessionAttrs;
import com.novell.service.session.SessionEnumerator;
import com.novell.service.session.SessionEnv;
import com.novell.service.session.SessionException;
import com.novell.service.session.SessionManager;
import com.novell.service.session.xplat.XplatUtil;

import java.rmi.RemoteException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*  Provides state for the SessionManagerImpl class.
*/
public class SessionManagerState extends SessionState {
  private final static boolean DEBUG = false;
  private final static boolean I_DEBUG = false; // imbalance
  private final static boolean S_DEBUG = false; // scope
  private final static boolean FAIL_DEBUG = false; // fail

  /**
  *  Constructor for the SessionManagerState
  */
  //-------------------------------------------------------------------------
  public SessionManagerState(SessionManager sessionManager)
    throws SessionException, RemoteException {

    // The manager must also be a SessionImpl. attachedSession is then pointed back at this state.
    super((SessionImpl) sessionManager);

    attachedSession.setState(this);
  }

  /**
  *  Finds the named session.
  */
  public Session findSessionTop(String name)
    throws SessionException, RemoteException {

    return findSession(name);
  }

  /**
  *  Gets complete state-defined attributes for the session manager.
  */
  public SessionAttrs getAttributes() throws SessionException, RemoteException {

    SessionAttrs attributes = super.getAttributes();

    // The three state-defined attributes are layered over the inherited set.
    attributes.modify(getStateAttrs(new String[] {
        "SESSION_TYPE", "IS_REAL", "SCOPE" }));

    return attributes;
  }

  /**
  *  Gets the requested state-defined attributes for the session manager.
  */
  public SessionAttrs getAttributes(String[] canonicalName)
    throws SessionException, RemoteException {

    SessionAttrs attributes = getStateAttrs(canonicalName);

    // super is consulted only when some requested name is not one of the three state-defined
    // attributes.
    if (attributes.count() != canonicalName.length)
      attributes.merge(super.getAttributes(canonicalName));

    return attributes;
  }

  /**
  *  Get the named session.  If it is not found directly, each child session
  *  is asked for it; if none has it, InvalidDomainNameException is thrown.
  *
  *     @param         name       the session name to find
  *
  *     @param         env        the configuration information or SessionEnv.NULL.
  *
  *     @return        the found session
  */
  public Session getSession(String name, SessionEnv env)
    throws SessionException, RemoteException {

    Session session = null;
    Vector failures = null;

    // A session found here directly is returned without asking any child.
    session = findSession(name);

    if (session == null) {
      failures = new Vector();
      SessionEnumerator children = getChildren();

      // Children are asked in order and the first non-null answer wins. A child that throws is
      // recorded and the search goes on. A child that returns null adds nothing to failures, so
      // the root-cause list can be empty.
      while (session == null && children.hasMoreElements()) {
        Session child = (Session) children.next();
        try {
          session = child.getSession(name, env);
        }
        catch (Exception e) {
          failures.addElement(e);
        }
      }

      if (session == null) {
        InvalidDomainNameException e = new InvalidDomainNameException(name);
        e.setRootCauses(failures);
        throw e;
      }
    }

    return session;
  }

  /**
  *  Gets the named session, as getSession does.
  *
  *     @param         name       the session name to find
  *
  *     @param         env       the configuration information or SessionEnv.NULL.
  *
  *     @return        the found session
  */
  public Session getSessionTop(String name, SessionEnv env)
    throws SessionException, RemoteException {

    return getSession(name, env);
  }

  /**
  *  Returns the requested set of state-defined 
  *  attributes for the session manager.
  */
  private SessionAttrs getStateAttrs(String[] attrs) throws SessionException {

    SessionAttrs attributes = new SessionAttrs();

    for (int i = 0; i < attrs.length; i++) {
      // Names other than these three are ignored, so the result can hold fewer entries than were
      // requested.
      if ("SESSION_TYPE".equals(attrs[i]))
        attributes.modify("SESSION_TYPE", "SESSION_MANAGER");
      if ("IS_REAL".equals(attrs[i]))
        attributes.add("IS_REAL", new Boolean(false));
      if ("SCOPE".equals(attrs[i]))
        attributes
          .add("SCOPE", new Integer(((SessionManagerImpl) attachedSession).getScope()));
    }

    return attributes;
  }

  /**
  *  Entry point for lock.
  */
  protected synchronized void lock() {

    attachedSession.lock();
  }

  /**
  *  Releases resources that were obtained while this session instance
  *  was staying alive.
  */
  protected void releaseResources() throws SessionException, RemoteException {
    super.releaseResources();

    // free the private xplat instance of a privately scoped manager
    if ((sessionManager.getScope() & 0x10000000) != 0) {
      XplatUtil.freePrivateInstance(sessionManager);
    }
  }

  /**
  *  Entry point for unlock.
  */
  protected synchronized void unlock() {

    attachedSession.unlock();
  }

  /**
  *  Creates the initial child sessions from the configured factories
  *  if there are no children just yet.
  */
  protected void validateChildren() throws SessionException, RemoteException {
    // Runs only while no child exists, so calling it again after success does nothing.
    if (getChildren().hasMoreElements())
      return;

    SessionImpl initialSession = null;
    String factoryNames = (String) getEffectiveEnvironment()
      .get("com.novell.service.session.spi.InitialSessionFactory");

    if (factoryNames == null)
      factoryNames =
        "" +
          "com.novell.service.session.nds.NDSInitialSessionFactory" + ":" +
          "com.novell.service.session.bindery.BinderyInitialSessionFactory";

    // Factory names are colon-separated and instantiated in order through their no-argument
    // constructors. When none are configured, NDS comes before bindery.
    StringTokenizer tokens = new StringTokenizer(factoryNames, ":");
    for (; tokens.hasMoreTokens();) {
      // The first failure stops the loop and is wrapped in SessionException. Children already
      // added remain, and because children now exist, later calls return early without retrying
      // the rest.
      try {
        initialSession =
          (SessionImpl) ((InitialSessionFactory) Class
            .forName(tokens.nextToken())
            .newInstance())
          .getInitialSession((SessionManager) attachedSession);

        attachedSession.addChild(initialSession);
      }
      catch (Exception e) {
        throw new SessionException(e);
      }

    }
  }
}
