package com.novell.service.ncpext;

import com.novell.service.session.Session;
import com.novell.service.session.SessionEnv;
import com.novell.service.session.SessionManager;
import com.novell.service.session.SessionManagerFactory;
import com.novell.utility.naming.URLParser;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.DirContext;
import javax.naming.spi.ObjectFactory;

/**
* Provides a default implementation of the ObjectFactory interface
* for NCPExtensionDirContext and NCPExtensionInitialDirContext
* objects.  This class will handle the creation of an
* NCPExtensionDirContext or NCPExtensionInitialDirContext object when
* requested to return an object instance for a Reference.
*/
public class NCPExtensionObjectFactory implements ObjectFactory {

  /**
  * Creates a NCPExtensionDirContext or NCPExtensionInitialDirContext
  * from the supplied reference.
  * @param ref  a Reference containing a java.naming.provider.url
  *       address and optionally an NCPExtensionName address.  An
  *       example provider URL is ncp://.O=DevTest.
  * @param name  ignored by this implementation.
  * @param nameCtx  ignored by this implementation. 
  * @param environment  a hashtable containing additional configuration
  *       details.  This parameter may contain a java.naming.session.manager
  *       property that specifies a predefined com.novell.service.session.SessionManager
  *       instance.  If this property is not set, a session manager
  *       instance will be obtained from the
  *       com.novell.service.session.SessionManagerFactory.
  * @exception Exception   if the context cannot be created.
  */ 
  public Object getObjectInstance(Object ref, Name name, Context nameCtx, Hashtable environment) throws Exception {
    // set default value for environment
    if(environment == null) {
      // A missing environment is treated as empty, so the clone below always has a table to copy.
      environment = new Hashtable();
    }

    // ref must be a Reference, and any other object fails this cast with ClassCastException. A
    // reference without a provider URL address makes the getContent call below throw
    // NullPointerException.
    StringRefAddr ncpUrl = ((StringRefAddr)((Reference)ref).get("java.naming.provider.url"));
    StringRefAddr ncpExtensionName = ((StringRefAddr)((Reference)ref).get("NCPExtensionName"));

    String ncpURI = (String)ncpUrl.getContent();

    // strip off the 'ncp://' and any trailing NDS objects
    //  from context URL
    URLParser parser = new URLParser( ncpURI );

    String contextName = parser.getHost();
    
    // get a hashtable for the new initial context
    Hashtable env = (Hashtable)environment.clone();
    // The caller's environment was cloned first, so this provider URL, the session manager and the
    // session put below never reach the table passed in.
    env.put(Context.PROVIDER_URL, contextName);

    // Do we have Session Manager
    SessionManager sm = (SessionManager)env.get("java.naming.session.manager");
    // A session manager supplied in the environment is reused as is. Otherwise a new one is made
    // with the NDS factory listed before the bindery factory, and it is stored so the new context
    // shares it.
    if(sm == null) {
      // creat a Session Manager
      SessionEnv sEnv = new SessionEnv();
      sEnv.put("com.novell.service.session.spi.InitialSessionFactory",
              "com.novell.service.session.nds."+
              "NDSInitialSessionFactory:"+
                    "com.novell.service.session.bindery."+
                    "BinderyInitialSessionFactory");  
      sm = (SessionManager)SessionManagerFactory.getSessionManager(sEnv);
    
      env.put("java.naming.session.manager", sm);
    }              

    // request a root session for this new initial context
    Session rootSession = sm.getSessionTop(contextName);
    env.put("java.naming.session", rootSession);

    DirContext ncpCtx;
    // The NCPExtensionName address decides the class: without it an initial context is returned,
    // with it a context that carries that extension name.
    if(ncpExtensionName == null) {
      ncpCtx = new NCPExtensionInitialDirContext(env);
    }
    else {
      // add the Extension Name field to the environment set
      env.put("NCPExtensionName", ncpExtensionName.getContent());
      ncpCtx = new NCPExtensionDirContext(env);
    }

    return ncpCtx;    

  }
}
