/*
 * Pairs a wildcard element name with a strip or preserve flag and ranks such entries for
 * whitespace-stripping lists. matches tests an element against the name, and compareTo orders
 * entries so the most important come first.
 */
package com.novell.xsl.process;

import com.novell.xml.xpath.WildcardName;
import com.novell.xsl.util.Util;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 *  The ElementMatch class is for strip space and preserve space lists.
 */

public class ElementMatch implements Comparable
{
    public ElementMatch(WildcardName name, boolean strip,
                        int importance, int number)
    {
        this.name = name;
        this.strip = strip;
        this.importance = importance;
        this.number = number;
        // The priority is derived from the wildcard name through Util and serves as the second
        // sort key.
        priority = Priority.create(Util.getWildcardNamePriority(name));
    }

    public boolean matches(Element elem)
    {
        return name.evaluate(elem);
    }

    public boolean isStrip()
    {
        return strip;
    }
    
    public int compareTo(Object obj)
    {
        // sort reverse to put "more important" ElementMatches first
        ElementMatch other = (ElementMatch)obj;
        // Sorting is descending: importance first, then priority, then number. For example,
        // importance 2 against 1 returns -1, so the entry with 2 sorts earlier. When importance
        // and priority are equal, the higher number comes first.
        if (importance != other.importance)
            return other.importance - importance;
        int val = other.priority.compareTo(priority);
        if (val != 0)
            return val;
        return other.number - number;
    }

    public int getNumber()
    {
        return number;
    }

    public void dump(PrintWriter out, int indent)
    {
        out.println(name.toString() + " importance=" + importance + 
                    " number=" + number + " strip=" + strip);
    }

    private final WildcardName name;
    private final boolean strip;
    private final int importance;
    private final Priority priority;
    private final int number;
}
