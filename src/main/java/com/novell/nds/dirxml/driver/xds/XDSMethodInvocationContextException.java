package com.novell.nds.dirxml.driver.xds;

/**
 * <p>This class is thrown by XDS objects where the object has been 
 * called at a unexpected time.</p>
 */
public class XDSMethodInvocationContextException extends RuntimeException {
    /**
     * Creates an XDSMethodInvocationContextException.
     *
     * @param message   a message explaining what is wrong with the object
     */
   XDSMethodInvocationContextException(String message) {
        // The constructor is package-private, so only classes in this package can create this
        // unchecked exception.
        super(message);
    }
}
