/*
 * Template that keeps an error message and its stylesheet node from construction and reports that
 * message through the processing environment each time it is instantiated, writing nothing to the
 * result; dump prints nothing.
 */
package com.novell.xsl.extensions;

import com.novell.xsl.XSLException;
import com.novell.xsl.process.ProcessingEnv;
import com.novell.xsl.process.Template;
import com.novell.xsl.result.ResultHandler;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Used internally to indicate that an error was detected
 * during template construction.
 */
public class BadTemplate implements Template
{
    public BadTemplate(String message, Node location) {
        this.message = message;
        this.context = location;
    }

    public void instantiate(ProcessingEnv env, Node source, ResultHandler result)
        throws XSLException
    {
        env.reportError(message);
    }

    /**
     * The stored location node serves as the namespace context.
     */
    public Node getNamespaceContext() { return context; }

    public void dump(PrintWriter out, int indent) {
        // ignore
    }

    private final String message;
    private final Node   context;

} // com.novell.xsl.extensions.BadTemplate
