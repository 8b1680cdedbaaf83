// Stand-in for the framework factory class that the outside service runtime (com.syrorio.b2b.xs)
// provides in the driver's package: GXSServiceComponent.getFrameworkFactory returns one, loaded
// by this name, and the driver hands it the session the services share.
package com.novell.idm.driver;

import java.util.Hashtable;

public class frameworkFactory {
	private Hashtable session;

	public void setSession(Hashtable session) {
		this.session = session;
	}
}
