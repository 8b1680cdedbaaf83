/*
 * Numbers the context node on several levels. It walks from the context node up through its
 * ancestors and stops at the first node that matches the from pattern. At each level it counts the
 * node together with its matching preceding siblings. Without a count pattern, it counts elements
 * with the context's node name. The counts are prepended, so the array runs from outermost to
 * innermost. The array is then written through a ParsedFormat, which is the preparsed one when
 * present or is built on each call from the format, lang and letter-value expressions.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.Expression;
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

public class MultiNumberTemplate extends NumberTemplate
{
    public MultiNumberTemplate( Pattern count, Pattern from,
                                Expression format, Expression lang, Expression letterValue,
                                Expression groupingSeparator, Expression groupingSize,
                                Node nsContext )
        throws XSLException
    {
        super( count, from, format, lang, letterValue, groupingSeparator, groupingSize, null, nsContext );
    }

    public void instantiate( ProcessingEnv env, Node context, ResultHandler output )
        throws XSLException
    {
        Trace.traceTemplate( "number" );
        // A null preparsedFormat means the format depends on the context and must be evaluated
        // here on each call.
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
                // The int cast truncates toward zero, and NaN becomes 0; without the expression,
                // digitsPerGroup stays 0.
                digitsPerGroup = (int)env.getContext().evaluate( context, digitsPerGroupExpr ).getNumberValue();
            }

            int[] nums = EMPTY_INT_ARRAY;

            for( Node n = context; n != null; n = n.getParentNode() ) {
                // The check comes before counting, so the node that matches from gets no number,
                // and neither do its ancestors.
                if( fromPattern != null && fromPattern.match( n, env.getContext() ) ) break;

                int count = 0;

                // A level is counted only when the node itself matches; otherwise count stays 0
                // and the level adds nothing.
                if( countPattern != null ) {
                    if( countPattern.match( n, env.getContext() ) ) {
                        ++count;

                        for( Node s = XPathUtil.getPreviousSibling( n );
                             s != null;
                             s = XPathUtil.getPreviousSibling( s ) ) {
                            if( countPattern.match( s, env.getContext() ) ) ++count;
                        }
                    }
                }
                else if( n.getNodeType() == Node.ELEMENT_NODE &&
                         context.getNodeType() == Node.ELEMENT_NODE &&
                         n.getNodeName().equals( context.getNodeName() ) ) {
                    ++count;

                    for( Node s = XPathUtil.getPreviousSibling( n );
                         s != null;
                         s = XPathUtil.getPreviousSibling( s ) ) {
                        if( s.getNodeType() == Node.ELEMENT_NODE &&
                            s.getNodeName().equals( context.getNodeName() ) ) {
                            ++count;
                        }
                    }
                }

                // Example: the context is the 3rd matching item inside the 2nd matching section.
                // The item level gives [3], and the section level then prepends 2, giving [2,3].
                if( count > 0 ) {
                    int[] newNums = new int[nums.length + 1];
                    System.arraycopy( nums, 0, newNums, 1, nums.length );
                    nums = newNums;
                    nums[0] = count;
                }
            }

            // Start and end text is written even when nums is empty.
            fmt.formatStart( output );

            for( int level = 0; level < nums.length; ++level ) {
                // The level index is passed so that the format can choose a token for each
                // position in the list.
                fmt.formatNumber( nums[level], level, digitGroupSep, digitsPerGroup, output );
            }

            fmt.formatEnd( output );
        }
        catch( XPathEvaluationException e ) {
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
        writer.println( "number level=multi" );

        super.dump( writer, indentLevel+1 );
    }

    /**
     * This array is the empty starting list; every count is prepended into a new array, so it is
     * never written.
     */
    private static final int[] EMPTY_INT_ARRAY = {};
}
