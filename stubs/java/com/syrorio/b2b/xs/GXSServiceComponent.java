// Stand-in for the outside service runtime (com.syrorio.b2b.xs): a service made by
// GXSServiceFactory.createService; it takes one document and answers with another.
package com.syrorio.b2b.xs;

import org.w3c.dom.Document;

public interface GXSServiceComponent {
	/**
	 * The framework factory of the caller's project, through which the caller hands the service
	 * its session.
	 */
	Object getFrameworkFactory();

	Document execute(Document input) throws GXSException;
}
