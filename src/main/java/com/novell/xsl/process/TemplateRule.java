package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xsl.XSLException;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.result.ResultHandler;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Node;

public class TemplateRule extends Rule {
    
    /** Counts how deeply this template rule is currently re-entered,
     *  so local variable values can be saved and restored.
     */
    protected static class RecursionCounter {
        private int level = 0;
        void increment() {
            ++level;
        }
        void decrement() {
            --level;
        }
        int getLevel() {
            return level;
        }
    }

    private Template[] templates;
    // Using Collection of VariableTemplates for rapid save/restore
    private Collection variables;
    
    protected RecursionCounter recursionLevel = new RecursionCounter();


    public TemplateRule(
            Pattern pattern,
            ExpandedQName name,
            Template[] templates,
            Collection variables,
            Mode mode,
            int importance,
            Priority priority,
            int number,
            Node nsContext) {
        super(
                pattern, name, mode, importance, priority, number, nsContext);
        this.templates = templates;
        this.variables = variables;
    }

    protected TemplateRule(TemplateRule rule, Pattern p){
        super(rule,p);
        // Clones share the counter, templates and variables with the source rule, so saving and
        // restoring applies across all of them.
        recursionLevel = rule.recursionLevel;
        templates = rule.templates;
        variables = rule.variables;
    }
    
    public Template[] getTemplates() {
        return templates;
    }
    
    public Rule cloneForUnion(Pattern p) {
        return new TemplateRule(this,p);
    }

    public void instantiate(
        ProcessingEnv env,
        Node context,
        Mode mode,
        ResultHandler handler)
        throws XSLException {

        if (templates != null) {
            // The context namespace declarations become the local
            // result tree namespace declarations.  So save the
            // state before instantiating the template and restore
            // after

            env.getContext().pushState();
            
            // Must happen before increment: on the outermost call the level is 0 and nothing is
            // saved.
            final ExpressionValue savedValues[];
            savedValues = pushVariables();
            recursionLevel.increment();
            
            try {
                for (int i = 0; i < templates.length; ++i) {
                    // Set namespace context for template
                    env.getContext().setNamespaceContext(templates[i].getNamespaceContext());

                    // Instantiate template
                    templates[i].instantiate(env, context, handler);
                }

            } finally {
                // Undo in reverse order of setup so the values saved for this level are the ones
                // put back.
                recursionLevel.decrement();
                popVariables(savedValues);
                env.getContext().popState();
            }
        }
    }

    /** If the rule is being used recursively, allocate a stack of values
     *  for the local variables.
     * @return stack of values if recursion is occurring.
     */
    protected ExpressionValue[] pushVariables() {
        final ExpressionValue[] valuesStack;
        // Only re-entrant calls save values; a non-recursive call returns null and pays no copying
        // cost.
        if (recursionLevel.getLevel() > 0 && variables != null) {
            valuesStack = new ExpressionValue[variables.size()];
            int i=0;
            for (Iterator it = variables.iterator(); it.hasNext();) {
                final VariableTemplate varTemplate = (VariableTemplate) it.next();
                valuesStack[i++] = varTemplate.getCurrentValue();
            }
        } else {
            valuesStack = null;
        }
        return valuesStack;
    }

    /** Restore local variable values after recursion occurs.
     * @param valuesStack set of values to restore.
     */
    protected void popVariables(ExpressionValue[] valuesStack) {
        if (valuesStack != null) {
            int i=0;
            // Restores in iteration order, so the collection must iterate in the same order as in
            // pushVariables.
            for (Iterator it = variables.iterator(); it.hasNext();) {
                final VariableTemplate varTemplate = (VariableTemplate) it.next();
                varTemplate.setCurrentValue(valuesStack[i++]);
            }
        }
    }

    public void dump(PrintWriter out, int level) {
        indent(out, level);
        out.println(    
                "(" + getNumber() + ") " + 
                "mode="+ getMode().getName() + 
                " importance=" + getImportance() + 
                " priority="+ getPriority());
        indent(out, level);
        out.println("    match pattern");
        if (getPattern() != null) getPattern().dump(out, level + 1);
        
        indent(out, level);
        out.println("    templates");
        if (templates != null) {
            for (int i = 0; i < templates.length; ++i) {
                templates[i].dump(out, level + 1);
            }
        }
    }
    

}
