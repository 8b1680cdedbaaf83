/*
 * Builds and runs the assign-variable extension element, which stores a new current value into a
 * variable that the stylesheet parser already knows, rather than declaring a binding of its own.
 * Parsing resolves the named variable once through the parser's variable table and keeps that
 * expression. Each instantiation then computes a value from the select expression, from an empty
 * StringValue, or from a result tree fragment built from the child templates, tried in that order.
 * The value is written into the resolved variable only when it is a VariableTemplate or a
 * VariablePlaceholder; any other kind is left unchanged.
 */
package com.novell.xsl.extensions;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.Expression;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.parser.AttrDef;
import com.novell.xsl.parser.StylesheetParser;
import com.novell.xsl.parser.XSLTParserException;
import com.novell.xsl.process.ProcessingEnv;
import com.novell.xsl.process.ResultTreeFragment;
import com.novell.xsl.process.Template;
import com.novell.xsl.process.VariablePlaceholder;
import com.novell.xsl.process.VariableTemplate;
import com.novell.xsl.result.FragmentHandler;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Declare or assign a local variable <i>(non-XSL)</i>.
 * Technically, this is the instantiation of a template for 
 * the XSL construct <i>variable</i>, but there is no
 * intersection with XSL based templates.
 * <pre>
 * <i>
 *  &lt;assign-variable name="qname" <b>select=<i>expression</i></b>&gt;
 *    [<i>template</i>]
 *  &lt;/assign-variable&gt;
 * </i>
 *</pre>
 */

public class AssignVariableTemplate extends VariableTemplate
{
    /**
     * @see Template#parse
     */
    public static Template parse(StylesheetParser parser, Element node)
        throws XSLTParserException
    {
        // parse attributes
        Object[] av = AttrDef.parseAttributes(parser, node, nxslAssignVariableAttr);
        // A null first attribute value gives the caller null instead of a template, so the element
        // adds nothing.
        if (av[0] == null) return null;

        ExpandedQName varName = (ExpandedQName) av[0];
        // The target is resolved here, at parse time, not when the template runs; if the lookup
        // gives null, neither instanceof test in instantiate matches and nothing is stored.
        Expression variable = parser.getVariables().getVariable(varName);
        Expression select = (Expression) av[1];

        // parse template
        Template[] templates = parser.parseTemplates(node.getFirstChild(), false);

        // return the initialized template
        return new AssignVariableTemplate(varName, select, templates, variable, node);
    }

    protected AssignVariableTemplate(ExpandedQName name,
                                     Expression select,
                                     Template[] templates,
                                     Expression var,
                                     Node ns)
    {
        super(name, select, templates, ns);
        // The target is kept here, while the superclass receives this element's own name, select
        // and child templates.
        variable = var;
    }

    /**
     * @see Template#instantiate
     */
    public void instantiate(ProcessingEnv env, Node source, ResultHandler parent)
        throws XSLException
    {
        Trace.traceTemplate("assign-variable");
        try {
            com.novell.xml.xpath.ExpressionValue value;
            // A select attribute wins even when child templates are also present; the children are
            // then not instantiated.
            if (getSelect() != null) { // select=expression
                value = env.getContext().evaluate(source, getSelect());
                Trace.traceSelect(getSelect(), value);
            }
            else if (getTemplates().length == 0) { // empty
                // With no select and no children, the value is a StringValue made by its
                // no-argument constructor.
                value = new com.novell.xml.xpath.StringValue();
            }
            else { // template
                // Children are instantiated into a separate fragment handler instead of the parent
                // result, so their output becomes the variable's value and does not appear in the
                // result tree.
                FragmentHandler h = new FragmentHandler(env.getNodeFactory());
                instantiateTemplates(env, source, h);
                value = new ResultTreeFragment(h.getFragment());
            }

            // update value
            if (variable instanceof VariableTemplate) {
                ((VariableTemplate) variable).setCurrentValue(value);
            }
            else if (variable instanceof VariablePlaceholder) {
                ((VariablePlaceholder) variable).setCurrentValue(value);
            }
        }
        catch (com.novell.xml.xpath.XPathEvaluationException e) {
            // An evaluation failure is reported as a processing error tied to this element's
            // namespace context and does not propagate; the store step is skipped, so the variable
            // keeps its previous value.
            env.reportError(getNamespaceContext(), "pe2", e.getMessage());
        }
    }

    public void dump(PrintWriter out, int indent) {
        Util.indent(out, indent);
        out.println("assign-variable");
        super.dump(out, indent+1);
    }

    /**
     * Target expression resolved at parse time; may be null.
     */
    protected Expression variable;

    /**
     * nxsl:assign-variable parser
     */
    private static AttrDef [] nxslAssignVariableAttr = {
        new AttrDef("name", AttrDef.REQUIRED, null, AttrDef.QNAME)
        ,new AttrDef("select", AttrDef.OPTIONAL, null, AttrDef.EXPR)
    };
}
