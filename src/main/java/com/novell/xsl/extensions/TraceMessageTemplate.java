package com.novell.xsl.extensions;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.parser.AttrDef;
import com.novell.xsl.parser.StylesheetParser;
import com.novell.xsl.parser.XSLTParserException;
import com.novell.xsl.process.MessageTemplate;
import com.novell.xsl.process.ProcessingEnv;
import com.novell.xsl.process.Template;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Process a &lt;trace-message&gt;.
 *
 * Syntax:
 *
 *  <pre><code>
 *  &lt;!-- Category: instruction --&gt;
 * &lt;trace-message
 *   terminate = "no" | "yes"&gt;
 *   &lt;!-- Content: template --&gt;
 * &lt;/trace-message&gt;
 *  </code></pre>
 *
 */

public class TraceMessageTemplate extends MessageTemplate {

    /**
     * Reads the terminate attribute through messageAttr, then parses all child nodes as the
     * message templates.
     */
    public static Template parse(StylesheetParser parser, Element style) throws XSLTParserException {
        Object[] args;
        boolean terminate;
        // process attributes
        args = AttrDef.parseAttributes(parser, style, messageAttr);
        // Any nonzero value from parseAttributes sets terminate.
        terminate = ((Integer)args[0]).intValue() != 0;
        // get children

        Node kid = style.getFirstChild();

        Template[] children;
        children = parser.parseTemplates(kid, false);
        return new TraceMessageTemplate(children, terminate, style);
    }

    protected TraceMessageTemplate(Template[] children, boolean terminate,
                                 Node styleNode) {
        super(children, terminate, styleNode);
    }

    /**
     * instantiate -- create the result
     *
     * @param env processing environment
     * @param current current node in source document
     * @param output result handler
     * @throws XSLException
     */

    public void instantiate(ProcessingEnv env, Node current, ResultHandler output)
    throws XSLException {
        // With tracing off, neither the children nor terminate run, so the message can never stop
        // processing.
        if (Trace.getTraceLevel() <= 0)
            // if not tracing, simply return
            return;
        // The trace entry is written before the message content is instantiated.
        Trace.traceTemplate("nxsl:trace-message");
        super.instantiate(env, current, output);
    }

    /**
     * dump -- print for debugging
     *
     * @param w stream for dumping
     * @param indent number of spaces to indent
     */
    public void dump(PrintWriter w, int indent) {
        Util.indent(w, indent);
        w.println("nxsl:trace-message");
        super.dump(w, indent+1);
    }
    /**
     * Only terminate is accepted, limited to "no" or "yes".
     */
    private static AttrDef messageAttr[] = {
            new AttrDef("terminate", AttrDef.OPTIONAL, 0, new String[]{"no", "yes"}),
    };
}
