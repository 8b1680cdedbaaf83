/*
 * Each test runs a stylesheet on SOURCE and compares the output bytes, decoded in the encoding the
 * output should use.
 */
package com.novell.xsl.result;

import static org.junit.Assert.assertEquals;

import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.Stylesheet;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;

/**
 * The output methods of xsl:output, through Stylesheet with a serializer stream.
 */
public class SerializerTest {

    private static final String XSL_START =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>";

    /**
     * v holds é and €; the text holds &, <, > and €.
     */
    private static final String SOURCE = "<doc v='&#233;&#8364;'>a &amp; b &lt; c &gt; d &#8364;</doc>";

    @Test
    public void xmlEscapesMarkupAndWritesCharactersTheEncodingLacksAsReferences() throws Exception {
        String out = transform(XSL_START
            + "<xsl:output method='xml' encoding='ISO-8859-1' cdata-section-elements='c'/>"
            + "<xsl:template match='/'>"
            + "<out a='&quot;x&lt;&amp;&#9;{doc/@v}'><xsl:value-of select='doc'/>"
            + "<c>]]&gt; <xsl:value-of select='doc/@v'/></c></out>"
            + "</xsl:template></xsl:stylesheet>", "ISO-8859-1");
        // ISO-8859-1 has é but no €, so é is written as is and € as &#8364;, and the tab in the
        // attribute as &#9;. In the CDATA element c, the ]]> of the content is split across two
        // sections. € closes the section, appears as a reference, and is followed by an empty
        // section.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
            + "<out a=\"&quot;x&lt;&amp;&#9;\u00e9&#8364;\">a &amp; b &lt; c &gt; d &#8364;"
            + "<c><![CDATA[]]]]><![CDATA[> \u00e9]]>&#8364;<![CDATA[]]></c></out>", out);
    }

    @Test
    public void htmlWritesEmptyElementsScriptAndBooleanAttributesAsHtml() throws Exception {
        String out = transform(XSL_START
            + "<xsl:output method='html' indent='no'/>"
            + "<xsl:template match='/'><html><script>if (a &lt; b &amp;&amp; c) f();</script>"
            + "<p>a &lt; b<br/><input checked='checked'/></p><xsl:processing-instruction name='pi'>d"
            + "</xsl:processing-instruction></html></xsl:template></xsl:stylesheet>", "UTF-8");
        // HTML output leaves the script content unescaped and writes br and input without end
        // tags. checked has no value, and the processing instruction ends with > alone.
        assertEquals("<html><script>if (a < b && c) f();</script>"
            + "<p>a &lt; b<br><input checked></p><?pi d></html>", out);
    }

    @Test
    public void textWritesCharactersOnlyAndUnescaped() throws Exception {
        String out = transform(XSL_START
            + "<xsl:output method='text'/>"
            + "<xsl:template match='/'><r x='y'>[<xsl:value-of select='doc'/>]<!--c--></r>"
            + "</xsl:template></xsl:stylesheet>", "UTF-8");
        // Text output drops the element, the attribute and the comment, and writes the characters
        // unescaped. € is encoded in UTF-8.
        assertEquals("[a & b < c > d \u20ac]", out);
    }

    @Test
    public void defaultMethodWritesAResultWithoutElements() throws Exception {
        String out = transform(XSL_START
            + "<xsl:template match='/'><xsl:comment>c</xsl:comment></xsl:template>"
            + "</xsl:stylesheet>", "UTF-8");
        // With no xsl:output and no element in the result, XML output is used, and it includes the
        // declaration.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!--c-->", out);
    }

    private static String transform(String xsl, String encoding) throws Exception {
        Stylesheet stylesheet = new Stylesheet();
        stylesheet.load(XMLParserFactory.newParser().parse(new StringReader(xsl)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stylesheet.setSerializerStream(out);
        stylesheet.process(XMLParserFactory.newParser().parse(new StringReader(SOURCE)), null);
        return out.toString(encoding);
    }
}
