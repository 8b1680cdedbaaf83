package com.novell.xsl.process;

import com.novell.xml.util.ExpandedQName;
import com.novell.xsl.XSLException;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A rule of the stylesheet: a match pattern and/or a name, with the mode, import precedence,
 * priority and element number that RuleCollection uses to pick the best of several matching
 * rules.
 */
public abstract class Rule {

    private Pattern pattern;
    private ExpandedQName name;
    private Mode mode;
    private int importance;
    private Priority priority;
    // true when no priority attribute was given and the pattern's default priority is used
    private boolean defaultPriority;
    private int number;
    private Node nsContext;

    /**
     * Create a rule.
     *
     * @param pattern the match pattern, null for a named template without one
     * @param name the name of the rule, or null
     * @param mode the mode of the rule
     * @param importance the import precedence
     * @param priority the priority; null gives the default priority of the pattern
     * @param number the position of the declaring element in the stylesheet
     * @param nsContext the declaring node, used as namespace context
     */
    protected Rule(
            Pattern pattern,
            ExpandedQName name,
            Mode mode,
            int importance,
            Priority priority,
            int number,
            Node nsContext) {
        this.pattern = pattern;
        this.name = name;
        this.mode = mode;
        this.importance = importance;
        this.number = number;
        this.nsContext = nsContext;
        // Records whether the priority was given explicitly, so that copies for a union branch can
        // compute it again.
        defaultPriority = (priority == null);
        // A named template with no pattern and no priority keeps a null priority.
        if (defaultPriority && pattern != null)
            this.priority = Priority.create(pattern.getDefaultPriority());
        else
            this.priority = priority;
    }

    /**
     * Create a copy of a rule for one branch of a union pattern. A default priority is computed
     * again from the new pattern; an explicit priority is kept.
     *
     * @param rule the rule to copy
     * @param pattern the pattern of the new rule
     */
    protected Rule(Rule rule, Pattern pattern) {
        // Passing null for a default priority makes the constructor use the branch pattern's own
        // priority. For example, match "para|*" gives branches 0 and -0.5, where the union's
        // single priority would be 0 for both.
        this(pattern, rule.name, rule.mode, rule.importance,
             rule.defaultPriority ? null : rule.priority, rule.number, rule.nsContext);
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Mode getMode() {
        return mode;
    }

    public int getImportance() {
        return importance;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getNumber() {
        return number;
    }

    public ExpandedQName getName() {
        return name;
    }

    public Node getNamespaceContext() {
        return nsContext;
    }

    /**
     * Write one tab for each indentation level.
     */
    protected static void indent(PrintWriter out, int level) {
        Util.indent(out, level);
    }

    /**
     * @param p the pattern of the new rule
     * @return a copy of this rule that uses the given pattern
     */
    public abstract Rule cloneForUnion(Pattern p);

    public abstract void instantiate(
        ProcessingEnv env,
        Node context,
        Mode mode,
        ResultHandler handler)
        throws XSLException;

    public abstract void dump(PrintWriter out, int level);
}
