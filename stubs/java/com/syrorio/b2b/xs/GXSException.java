// Stand-in for the outside service runtime (com.syrorio.b2b.xs): the checked exception its
// service factory and services throw, for example for a service name no service answers.
package com.syrorio.b2b.xs;

public class GXSException extends Exception {
	public GXSException(String message) {
		super(message);
	}

	public GXSException(String message, Throwable cause) {
		super(message, cause);
	}
}
