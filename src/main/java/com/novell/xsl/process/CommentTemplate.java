package com.novell.xsl.process;

import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.result.TextResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 *  Comment template
 *
 */

public class CommentTemplate extends TemplateCollection
{
    public CommentTemplate(Template[] templates, Node nsContext) 
    {
        super(templates, nsContext);
    }

    public void instantiate(ProcessingEnv env, Node node,
                            ResultHandler handler) throws XSLException
    {
        Trace.traceTemplate("comment");
        // Child output goes to a text buffer, so only the text content makes it into the comment.
        TextResultHandler textHandler = new TextResultHandler();
        instantiateTemplates(env, node, textHandler);

        String comment = textHandler.getText();

        // check for a "--" in the comment
        int idx = comment.lastIndexOf("--");
        if (idx >= 0)
        {
            // report an error
            env.reportError(getNamespaceContext(), "pe10");

            // then insert spaces till there are no more "--"
            StringBuffer sbComment = new StringBuffer(comment);
            // Positions come from the unmodified string and move right to left, so earlier inserts
            // never shift later indices. For example, "a---b" has pairs at 2 and 1, and becomes
            // "a- - -b".
            do
            {
                // we insert after the second hyphen, comment.charAt(idx+1)
                sbComment.insert(idx+1, ' ');
                // continue checking from the previous hyphen
                idx = comment.lastIndexOf("--", idx-1);
            } while (idx >= 0);
            
            comment = sbComment.toString();
        }

        // we also can't have the comment end in a hyphen.
        if (comment.endsWith("-"))
        {
            env.reportError(getNamespaceContext(), "pe10");
            // A trailing hyphen would join the closing "--" of the comment, so a space is
            // appended.
            comment += " ";
        }

        try
        {
            handler.comment(comment);
        }
        catch (IllegalNodeException e)
        {
            env.reportError(getNamespaceContext(), "pe7");
        }
        catch (ResultException e)
        {
            env.reportError(getNamespaceContext(), "pe8", e.getMessage());
        }
    }

    public void dump(PrintWriter out, int indent)
    {
        Util.indent(out, indent);
        out.println("comment");
        // Children dump at the same indent, not indent+1 as in the other templates.
        super.dump(out, indent);
    }
}
