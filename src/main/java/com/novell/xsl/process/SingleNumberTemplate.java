/*
 * Produces the output of a single-level xsl:number. instantiate takes the preparsed format or
 * builds one from the format, lang and letter-value expressions, reads the grouping options, and
 * then either formats the rounded value expression or counts nodes. The counting walks up from the
 * context node to the first node that isCounted, then counts that node's counted preceding
 * siblings. Errors from evaluating expressions or writing output are caught and passed to
 * env.reportError.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
import com.novell.xml.xpath.NumberValue;
import com.novell.xml.xpath.XPathEvaluationException;
import com.novell.xml.xpath.XPathUtil;
import com.novell.xsl.XSLException;
import com.novell.xsl.debug.Trace;
import com.novell.xsl.pattern.Pattern;
import com.novell.xsl.result.IllegalNodeException;
import com.novell.xsl.result.ResultException;
import com.novell.xsl.result.ResultHandler;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Single-level number (the default level), also used whenever a value is given: the rounded
 * value, or 1 plus the counted preceding siblings of the nearest counted ancestor-or-self.
 */
public class SingleNumberTemplate extends NumberTemplate
{
    public SingleNumberTemplate( Pattern count, Pattern from,
                                 Expression format, Expression lang, Expression letterValue,
                                 Expression groupingSeparator, Expression groupingSize,
                                 Expression value, Node nsContext )
        throws XSLException
    {
        super( count, from, format, lang, letterValue, groupingSeparator, groupingSize, value, nsContext );
    }

    public void instantiate( ProcessingEnv env, Node context, ResultHandler output )
        throws XSLException
    {
        Trace.traceTemplate( "number" );
        // When no preparsed format is held, format, lang and letter-value are evaluated against
        // this context node and parsed again on every call.
        ParsedFormat fmt = preparsedFormat;
        String digitGroupSep = null;
        int digitsPerGroup = 0;

        try {
            if( fmt == null ) {
                String format = env.getContext().evaluate( context, formatExpr ).getStringValue();
                String lang = null;
                if( langExpr != null ) {
                    lang = env.getContext().evaluate( context, langExpr ).getStringValue();
                }
                String letterValue = null;
                if( letterValueExpr != null ) {
                    letterValue = env.getContext().evaluate( context, letterValueExpr ).getStringValue();
                }
                fmt = new ParsedFormat( format, lang, letterValue );
            }

            if( digitGroupSepExpr != null ) {
                digitGroupSep = env.getContext().evaluate( context, digitGroupSepExpr ).getStringValue();
            }
            if( digitsPerGroupExpr != null ) {
                // The cast truncates toward zero, so a grouping size of 3.7 becomes 3 and NaN
                // becomes 0.
                digitsPerGroup = (int)env.getContext().evaluate( context, digitsPerGroupExpr ).getNumberValue();
            }

            if( valueExpr != null ) {
                double value = env.getContext().evaluate( context, valueExpr ).getNumberValue();
                // Adding 0.5 before floor rounds halves up: 2.5 gives 3 and 2.4 gives 2. -0.4
                // gives floor(0.1) = 0, so it is formatted as zero rather than written as a
                // string.
                double rounded = Math.floor( value + 0.5 );
                // A value that is no number or negative cannot be formatted; its string value
                // is written instead.
                if( Double.isNaN( rounded ) || Double.isInfinite( rounded ) || rounded < 0 ) {
                    output.characters( NumberValue.getStringValue( value ) );
                    return;
                }
                fmt.formatStart( output );
                fmt.formatNumber( (int)rounded, 0, digitGroupSep, digitsPerGroup, output );
                fmt.formatEnd( output );
                return;
            }

            int count = 0;

            // The nearest ancestor-or-self that is counted, searched only below a node matching
            // from.
            for( Node n = context; n != null; n = n.getParentNode() ) {
                // The from test comes before the count test, so a node matching from stops the
                // walk even when it would itself be counted.
                if( fromPattern != null && fromPattern.match( n, env.getContext() ) ) break;

                if( isCounted( n, context, env ) ) {
                    count = 1;
                    // Worked example: the context is the third of three item siblings, with other
                    // elements between them. Only the two earlier items pass isCounted, so count =
                    // 1 + 2 = 3.
                    for( Node s = XPathUtil.getPreviousSibling( n );
                         s != null;
                         s = XPathUtil.getPreviousSibling( s ) ) {
                        if( isCounted( s, context, env ) ) ++count;
                    }
                    break;
                }
            }

            // Nothing counted gives an empty list: only start and end are written.
            fmt.formatStart( output );
            if( count > 0 ) {
                fmt.formatNumber( count, 0, digitGroupSep, digitsPerGroup, output );
            }
            fmt.formatEnd( output );
        }
        catch( XPathEvaluationException e ) {
            // Each kind of failure is reported with its own code. The expression and output errors
            // pass on their message; output already written before the failure is not taken back.
            env.reportError( getNamespaceContext(), "pe2", e.getMessage() );
        }
        catch( IllegalNodeException e ) {
            env.reportError( getNamespaceContext(), "pe7" );
        }
        catch( ResultException e ) {
            env.reportError( getNamespaceContext(), "pe8", e.getMessage() );
        }
    }

    public void dump( PrintWriter writer, int indentLevel )
    {
        Util.indent( writer, indentLevel );
        writer.println( "number level=single" );

        // The number header is written at this level, and the shared attributes are dumped one
        // level deeper by the superclass.
        super.dump( writer, indentLevel+1 );
    }

    /**
     * Without a count pattern, nodes of the context node's type and name are counted.
     */
    private boolean isCounted( Node n, Node context, ProcessingEnv env )
        throws XPathEvaluationException
    {
        if( countPattern != null ) {
            return countPattern.match( n, env.getContext() );
        }
        // Without a count pattern, the node type must match the context node's type. Names are
        // compared only for elements, attributes and processing instructions. So every text node
        // counts for a text context, and every comment counts for a comment context.
        if( n.getNodeType() != context.getNodeType() ) return false;
        switch( n.getNodeType() ) {
            case Node.ELEMENT_NODE:
            case Node.ATTRIBUTE_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                return n.getNodeName().equals( context.getNodeName() );
            default:
                return true;
        }
    }
}
