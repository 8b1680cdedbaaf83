/*
 * Writes a fixed string from the stylesheet to the result handler when instantiated. When the
 * handler is a Serializer, the stored escaping setting is applied only around this one characters
 * call and then set back to false. Output failures are reported through the ProcessingEnv instead
 * of being thrown.
 */
package com.novell.xsl.process;

import com.novell.xml.util.XMLUtil;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.result.Serializer;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/** A Template object that represents literal text in a stylesheet. */
public class TextTemplate implements Template {
    private final String text;
    private final boolean noEscaping;
    private final Node nsContext;

    public TextTemplate(String text, boolean noEscaping, Node nsContext) {
        this.text = text;
        this.noEscaping = noEscaping;
        this.nsContext = nsContext;
    }

    public String getText() {
        return text;
    }

    /** Instantiate this Template, appending text to the result handler. */
    public void instantiate(
                            ProcessingEnv env,
                            Node context,
                            ResultHandler handler)
    throws XSLException
    {
        Trace.traceTemplate(XMLUtil.quote(text, 50));

        try {
            // If handler is a Serializer, check disable-output-escaping flag
            if (handler instanceof Serializer) {
                ((Serializer) handler).noTextEscaping(noEscaping);
                // Setting the flag back to false afterwards keeps it from applying to text written
                // later by other templates.
                handler.characters(text);
                ((Serializer) handler).noTextEscaping(false);
            } else {
                handler.characters(text);
            }

        } catch (IllegalNodeException e) {
            // Both failure kinds are reported rather than rethrown, so this method returns
            // normally after a failed write.
            env.reportError(getNamespaceContext(), "pe7");
        } catch (ResultException e) {
            env.reportError(getNamespaceContext(), "pe8", e.getMessage());
        }
    }


    public Node getNamespaceContext() {
        return nsContext;
    }

    /** Dumps a TextTemplate object for debugging. */
    public void dump(PrintWriter out, int level) {
        Util.indent(out, level);
        out.println(XMLUtil.quote(text, 50));
    }
}
