/*
 * Each test loads a stylesheet with text output and runs it on SOURCE through transform. It then
 * compares the text written to the stream, read as UTF-8.
 */
package com.novell.xsl.process;

import static org.junit.Assert.assertEquals;

import com.novell.xml.parser.XMLParserFactory;
import com.novell.xsl.Stylesheet;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Conflict resolution between template rules, and the single-level xsl:number and result tree
 * fragments they instantiate, through Stylesheet.
 */
public class RuleCollectionTest {

    private static final String XSL_START =
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:output method='text'/>";

    private static final String SOURCE = "<doc><item/><item k='1'/><other/></doc>";

    @Test
    public void priorityBeatsPositionAndTheLastOfEqualRulesWins() throws Exception {
        // Both item rules have priority 0, so the later one wins. item[@k] would default to 0.5
        // but is set to -1, below them, so the second item also gives item-2. other falls to * at
        // -0.5.
        assertEquals("item-2 item-2 star ", transform(XSL_START
            + "<xsl:template match='/'><xsl:apply-templates select='doc/*'/></xsl:template>"
            + "<xsl:template match='item'>item-1 </xsl:template>"
            + "<xsl:template match='item'>item-2 </xsl:template>"
            + "<xsl:template match='item[@k]' priority='-1'>low </xsl:template>"
            + "<xsl:template match='*'>star </xsl:template></xsl:stylesheet>"));
    }

    @Test
    public void singleLevelNumberCountsPrecedingSiblingsOrFormatsTheValue() throws Exception {
        // The items are numbered among their siblings in letters, a and b. other is the third
        // child element, so it gives 3. 2.5 rounds to 3 and is written (iii), and -3 is written as
        // it is.
        assertEquals("a,b,|3|(iii)|-3", transform(XSL_START
            + "<xsl:template match='/'><xsl:apply-templates select='//item'/>|"
            + "<xsl:for-each select='//other'><xsl:number count='*'/></xsl:for-each>|"
            + "<xsl:number value='2.5' format='(i)'/>|<xsl:number value='-3'/></xsl:template>"
            + "<xsl:template match='item'><xsl:number format='a'/>,</xsl:template></xsl:stylesheet>"));
    }

    @Test
    public void resultTreeFragmentIsTheTextOfAllItsNodes() throws Exception {
        // $v has the string value 123, the text of a, b and c in document order. As a number plus
        // 1 it gives 124, and as a boolean it is true.
        assertEquals("123|124|true", transform(XSL_START
            + "<xsl:variable name='v'><a>1</a><b>2<c>3</c></b></xsl:variable>"
            + "<xsl:template match='/'><xsl:value-of select='$v'/>|<xsl:value-of select='$v + 1'/>|"
            + "<xsl:value-of select='boolean($v)'/></xsl:template></xsl:stylesheet>"));
    }

    private static String transform(String xsl) throws Exception {
        Stylesheet stylesheet = new Stylesheet();
        stylesheet.load(XMLParserFactory.newParser().parse(new StringReader(xsl)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stylesheet.setSerializerStream(out);
        Document source = XMLParserFactory.newParser().parse(new StringReader(SOURCE));
        stylesheet.process(source, null);
        return out.toString("UTF-8");
    }
}
