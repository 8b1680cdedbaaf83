package com.novell.xsl.debug;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.ExpressionValue;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.process.Mode;
import com.novell.xsl.process.Rule;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Message facility for debugging XSL programs.
 * Trace messages can also be useful for programmers who
 * are getting accustomed to DeclXml's style of processing.
 * The trace facility is turned off by default (<i>TRACE_OFF</i>)
 * but turning it on with <i>setTraceLevel</i>
 * can be very helpful in understanding what's going on.
 */

public final class Trace
{
    /**
     * Flag indicating whether this version was built with tracing enabled.
     */
    public static final boolean ENABLED = true;

    /**
     * Disable tracing.
     */
    public static final int TRACE_OFF = 0;

    /**
     * Show source nodes as they are processed.
     */
    public static final int TRACE_SOURCE_PROCESSING = 1;

    /**
     * Show rules as they are instantiated.
     */
    public static final int TRACE_RULE_INSTANTIATIONS = 2;

    /**
     * Show templates as they are evaluated.
     */
    public static final int TRACE_TEMPLATE_INSTANTIATIONS = 3;

    /**
     * Show rules as they are being tested.
     */
    public static final int TRACE_RULE_MATCHING = 4;

    /**
     * Levels are cumulative. A message prints when traceLevel is at least its level, so
     * TRACE_RULE_MATCHING shows every kind.
     */
    static private int traceLevel = TRACE_OFF;
    /**
     * Must be set before any level above TRACE_OFF is chosen, because the trace methods write to
     * it directly.
     */
    static private PrintWriter printWriter = null;

    private Trace() {}

    /**
     * Set stream where trace messages should go.
     */
    public static void setPrintWriter(PrintWriter writer) {
        printWriter = writer;
    }

    static public int getTraceLevel() { return traceLevel; }

    /**
     * Enable tracing.
     * @param <i>level</i> determines the kinds of messages to show.
     * @exception <i>IllegalStateException</i> if setPrintWriter has
     * not been called.
     * @exception <i>IllegalArgumentException</i> if the level cannot be supported
     */
    static public void setTraceLevel(int level) {
        // The writer is checked before the level, so an out-of-range level with no writer gives
        // IllegalStateException.
        if (ENABLED) {
            if (printWriter == null) {
                throw new IllegalStateException("PrintWriter is not set");
            }

            // Accepts 0 through 4 inclusive.
            if (level >= TRACE_OFF && level <= TRACE_RULE_MATCHING) {
                traceLevel = level;
            }
            else {
                throw new IllegalArgumentException("illegal trace level: " + level);
            }
        }
    }

    static public void traceSource(Node node, Mode mode) {
        if (ENABLED) {
            if (traceLevel >= TRACE_SOURCE_PROCESSING) {
                printWriter.print("Processing source node ");
                printWriter.print(XPathUtil.describeNode(node));
                // The mode is compared by identity. Only a non-default mode adds " mode=name".
                if (mode != Mode.DEFAULT_MODE) {
                    printWriter.print(" mode=");
                    printWriter.print(mode.getName());
                }
                printWriter.println();
            }
        }
    }

    /**
     * Prints without a newline and flushes, so later traceMatch text and the newline from
     * traceRuleEnd finish the same line.
     */
    static public void traceRuleBegin(Rule rule) {
        if (ENABLED) {
            if (traceLevel >= TRACE_RULE_MATCHING) {
                printWriter.print("   Testing rule ("
                                  + rule.getNumber()
                                  + ") pattern=\""
                                  + rule.getPattern().toString()
                                  + "\" :");
                printWriter.flush();
            }
        }
    }

    /**
     * At matching level this closes the line opened by traceRuleBegin, even for a null rule. A
     * null rule prints no instantiation line.
     */
    static public void traceRuleEnd(Rule rule) {
        if (ENABLED) {
            if (traceLevel >= TRACE_RULE_MATCHING) {
                printWriter.println();
                printWriter.flush();
            }

            if (traceLevel >= TRACE_RULE_INSTANTIATIONS) {
                if (rule != null) {
                    printWriter.println("   Instantiating rule " + rule.getNumber());
                    printWriter.flush();
                }
            }
        }
    }

    /**
     * At matching level the output is `   Testing rule (n) pattern="p" : builtin+` followed by "
     * Instantiating rule n". At instantiation or template level only the second line appears. A
     * null rule prints "NO MATCHING RULE", and only at matching level.
     */
    static public void traceRuleBuiltIn(Rule rule) {
        if (ENABLED) {
            if (traceLevel >= TRACE_RULE_INSTANTIATIONS) {
                if (rule != null) {
                    traceRuleBegin(rule);
                    if (traceLevel >= TRACE_RULE_MATCHING) {
                        printWriter.print(" builtin+");
                    }
                    traceRuleEnd(rule);
                }
                else if (traceLevel >= TRACE_RULE_MATCHING) {
                    printWriter.println("   NO MATCHING RULE");
                }
            }
        }
    }

    /**
     * Uses the default mode, so no mode suffix is printed.
     */
    static public void traceTemplate(String name) {
        if (ENABLED) {
            traceTemplate(name, Mode.DEFAULT_MODE);
        }
    }

    static public void traceTemplate(String name, Mode mode) {
        if (ENABLED) {
            if (traceLevel >= TRACE_TEMPLATE_INSTANTIATIONS) {
                printWriter.print("      Instantiating ");
                printWriter.print(name);
                if (mode != Mode.DEFAULT_MODE) {
                    printWriter.print(" mode=");
                    printWriter.print(mode.getName());
                }
                printWriter.println();
            }
        }
    }

    /**
     * Adds no newline; it is meant to fall between traceRuleBegin and traceRuleEnd.
     */
    static public void traceMatch(String matchString) {
        if (ENABLED) {
            if (traceLevel >= TRACE_RULE_MATCHING) {
                printWriter.print(matchString);
            }
        }
    }

    static public void traceSelect(Expression selectExpr, ExpressionValue result) {
        if (ENABLED) {
            if (traceLevel >= TRACE_RULE_MATCHING) {
                printWriter.println("      Select expression: \""
                                    + selectExpr.toString()
                                    + "\"");
                printWriter.print("      Result: ");
                // The value writes itself to the same writer; the println after it ends the line.
                result.dump(printWriter);
                printWriter.println();
            }
        }
    }

    static public void traceSortKey(String key) {
        if (ENABLED) {
            if (traceLevel >= TRACE_RULE_MATCHING) {
                printWriter.print("Sort key: ");
                printWriter.println(key);
            }
        }
    }

}
