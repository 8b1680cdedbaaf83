// Stand-in for the outside service runtime (com.syrorio.b2b.xs): makes the service named
// "<context>.<method>". Each context is one small application (GXSApplication) whose folder is
// <gxs.home>/<context> (system property gxs.home, default "gxs" in the working directory); the
// methods are Initialize, GetSchema, Shutdown, InitializeSubscriber, Execute, InitializePublisher
// and GetEvents.
package com.syrorio.b2b.xs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class GXSServiceFactory {
	/**
	 * The framework factory class that the runtime provides in the caller's package; it is
	 * loaded by name, as the runtime's deployment names it.
	 */
	static final String FRAMEWORK_FACTORY = "com.novell.idm.driver.frameworkFactory";

	/**
	 * Applications by folder, so every service of one context works on the same objects.
	 */
	private static final Map applications = new HashMap();

	public static Object createService(String name) throws GXSException {
		int dot = name.lastIndexOf('.');

		if (dot < 1 || !GXSApplication.isMethod(name.substring(dot + 1))) {
			throw new GXSException("No service named " + name);
		}

		File folder = new File(System.getProperty("gxs.home", "gxs"), name.substring(0, dot))
				.getAbsoluteFile();
		GXSApplication application;

		synchronized (applications) {
			application = (GXSApplication) applications.get(folder);
			if (application == null) {
				application = new GXSApplication(folder);
				applications.put(folder, application);
			}
		}

		Object factory;
		try {
			factory = Class.forName(FRAMEWORK_FACTORY).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new GXSException("Cannot load " + FRAMEWORK_FACTORY, e);
		}
		return new Service(application, name.substring(dot + 1), factory);
	}

	static class Service implements GXSServiceComponent {
		private GXSApplication application;
		private String method;
		private Object factory;

		Service(GXSApplication application, String method, Object factory) {
			this.application = application;
			this.method = method;
			this.factory = factory;
		}

		public Object getFrameworkFactory() {
			return factory;
		}

		public Document execute(Document input) throws GXSException {
			return application.call(method, input);
		}
	}
}
