package com.novell.nds.dirxml.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed distinguished name, read and written by delimiter sets.
 * <p>
 * A delimiter set is a character array:
 * <pre>
 * [0]   '1' typed (CN=x), '0' untyped
 * [1]   '0' (not interpreted)
 * [2]   '.' or ',' (not interpreted)
 * [3]   component separator; '\' and '/' write the root first, others the leaf first
 * [4]   separator of the parts of a multi-valued component (a+b)
 * [5]   separator of type and value
 * [6]   '*' (not interpreted)
 * [7]   escape character
 * [8..] further characters escaped in values
 * </pre>
 * Named sets: slash <code>00.\+=*'</code>, qualified-slash <code>10.\+=*'</code>, dot
 * <code>00..+=*\</code>, qualified-dot <code>10..+=*\</code>, ldap
 * <code>10,,+=*\</code> followed by CR <code>&lt;&gt;#;"</code>.
 * <p>
 * The tree name, when present, is the root-most component. Root-first forms mark it with a
 * leading separator (<code>\TREE\org\jdoe</code>), leaf-first forms with a trailing one
 * (<code>jdoe.org.TREE.</code>). Components are numbered from the root, the tree name
 * included.
 */
public class XdsDN
{
    /** Parse error: escape character at the end of the text. */
    public static final int ERR_DANGLING_ESCAPE = 1;
    /** Parse error: empty component between two separators. */
    public static final int ERR_EMPTY_COMPONENT = 2;
    /** Parse error: no DN text. */
    public static final int ERR_NULL_DN = 3;

    /**
     * Indexes 0 to 7 must exist: parse reads up to the escape at index 7.
     */
    private static final int MIN_DELIMS = 8;
    private static final int TYPED = 0;
    private static final int SEPARATOR = 3;
    private static final int MULTI = 4;
    private static final int EQUALS = 5;
    private static final int ESCAPE = 7;
    private static final int EXTRA = 8;

    /**
     * Format names and their delimiter sets; the order is the index order of getDelims(int).
     */
    private static final String[] FORMAT_NAMES =
    {
        "slash", "qualified-slash", "dot", "qualified-dot", "ldap"
    };

    /**
     * Parallel to FORMAT_NAMES: the same index gives a format's name and its delimiter set.
     */
    private static final String[] FORMAT_DELIMS =
    {
        "00.\\+=*'", "10.\\+=*'", "00..+=*\\", "10..+=*\\", "10,,+=*\\\r<>#;\""
    };

    private List components;
    private boolean hasTree;
    private int parseErr;

    /**
     * Parses the DN by the delimiter set; a malformed DN sets {@link #getParseErr()}.
     */
    public XdsDN(String dn, char[] delims)
    {
        components = new ArrayList();
        hasTree = false;
        // 0 means the DN parsed.
        parseErr = 0;

        if (dn == null)
        {
            parseErr = ERR_NULL_DN;
            return;
        }
        parse(dn, delims);
    }

    private void parse(String dn, char[] delims)
    {
        char sep = delims[SEPARATOR];
        char esc = delims[ESCAPE];
        boolean typed = (delims[TYPED] == '1');
        // Only the ldap-style comma form trims spaces around values and types; other forms keep
        // spaces.
        boolean trim = (sep == ',');

        List raw = splitUnescaped(dn, sep, esc);
        if (raw == null)
        {
            parseErr = ERR_DANGLING_ESCAPE;
            return;
        }
        // An empty text gives a DN with no components and no error.
        if (dn.length() == 0)
        {
            return;
        }

        // The tree marker is an empty piece at the root end.
        if (isRootFirst(delims))
        {
            // A lone empty piece is not a tree marker. For example, "\TREE\org\jdoe" splits into
            // "", "TREE", "org", "jdoe", giving a tree name and TREE as component 0.
            if ((raw.size() > 1) && (((String)raw.get(0)).length() == 0))
            {
                hasTree = true;
                raw.remove(0);
            }
        }
        else
        {
            // For example, "jdoe.org.TREE." splits into "jdoe", "org", "TREE", "", and the last
            // empty piece marks the tree.
            if ((raw.size() > 1) && (((String)raw.get(raw.size() - 1)).length() == 0))
            {
                hasTree = true;
                raw.remove(raw.size() - 1);
            }
            // A leading separator (".jdoe.org") only says the name is absolute.
            if ((raw.size() > 1) && (((String)raw.get(0)).length() == 0))
            {
                raw.remove(0);
            }
        }

        for (int i = 0; i < raw.size(); ++i)
        {
            String piece = (String)raw.get(i);
            // In the comma form, a piece of only spaces is empty too. The error clears the partly
            // built components.
            if ((trim ? piece.trim() : piece).length() == 0)
            {
                parseErr = ERR_EMPTY_COMPONENT;
                components.clear();
                hasTree = false;
                return;
            }

            DNComponent first = null;
            DNComponent last = null;
            // A piece keeps escapes paired with the following character, so it cannot end in a
            // lone escape; this split never returns null.
            List parts = splitUnescaped(piece, delims[MULTI], esc);
            for (int p = 0; p < parts.size(); ++p)
            {
                String part = (String)parts.get(p);
                String type = null;
                String value = part;
                if (typed)
                {
                    // A part gets a type only in typed sets with an unescaped type separator;
                    // otherwise the whole part is the value and the type stays null.
                    int at = indexOfUnescaped(part, delims[EQUALS], esc);
                    if (at >= 0)
                    {
                        type = unescape(part.substring(0, at), esc).trim();
                        value = part.substring(at + 1);
                    }
                }
                value = unescape(value, esc);
                if (trim)
                {
                    value = value.trim();
                }

                // The parts of a multi-valued component are chained through next; the first part
                // stands for the component.
                DNComponent c = new DNComponent(type, value);
                if (first == null)
                {
                    first = c;
                }
                else
                {
                    last.next = c;
                }
                last = c;
            }

            if (isRootFirst(delims))
            {
                components.add(first);
            }
            else
            {
                // Leaf-first text is inserted at the front, so components stay numbered from the
                // root in both forms.
                components.add(0, first);
            }
        }
    }

    private static boolean isRootFirst(char[] delims)
    {
        // Only '\' and '/' make a set root-first; every other separator writes the leaf first.
        return (delims[SEPARATOR] == '\\') || (delims[SEPARATOR] == '/');
    }

    /**
     * Splits at every unescaped delimiter, keeping escapes; null on a dangling escape.
     */
    private static List splitUnescaped(String text, char delim, char esc)
    {
        List pieces = new ArrayList();
        StringBuffer piece = new StringBuffer();
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            if (c == esc)
            {
                if (i + 1 == text.length())
                {
                    return null;
                }
                // The escape is kept with the escaped character so later splits and unescape still
                // see it.
                piece.append(c);
                piece.append(text.charAt(++i));
            }
            else if (c == delim)
            {
                pieces.add(piece.toString());
                piece.setLength(0);
            }
            else
            {
                piece.append(c);
            }
        }
        pieces.add(piece.toString());
        return pieces;
    }

    private static int indexOfUnescaped(String text, char delim, char esc)
    {
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            if (c == esc)
            {
                // Skips the escaped character, so an escaped delimiter is never found.
                ++i;
            }
            else if (c == delim)
            {
                return i;
            }
        }
        return -1;
    }

    private static String unescape(String text, char esc)
    {
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            // A trailing escape is kept as a plain character.
            if ((c == esc) && (i + 1 < text.length()))
            {
                c = text.charAt(++i);
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    /**
     * Escapes the characters of a name that are special in the delimiter set.
     */
    public static String quote(String name, char[] delims)
    {
        if (name == null)
        {
            return null;
        }
        boolean typed = (delims[TYPED] == '1');
        StringBuffer buffer = new StringBuffer(name.length() + 8);
        for (int i = 0; i < name.length(); ++i)
        {
            char c = name.charAt(i);
            // The type separator is escaped only in typed sets.
            boolean special = (c == delims[SEPARATOR]) || (c == delims[MULTI]) || (c == delims[ESCAPE])
                || (typed && (c == delims[EQUALS]));
            // Characters from index 8 on are escaped as well; in the ldap set that includes CR.
            for (int e = EXTRA; !special && (e < delims.length); ++e)
            {
                special = (c == delims[e]);
            }
            if (special)
            {
                buffer.append(delims[ESCAPE]);
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    //
    // Rendering
    //

    /**
     * The whole DN in the delimiter set.
     */
    public String getDN(char[] delims)
    {
        return getDNFragment(delims, 0, components.size(), true);
    }

    /**
     * Components start to start+length-1, numbered from the root (0, the tree name if any).
     * A negative start counts from the leaf (-1 is the leaf); a negative length counts the
     * components left after start (-1 all of them). With markRoot, a fragment from the root of
     * a DN with tree name carries the tree marker.
     */
    public String getDNFragment(char[] delims, int start, int length, boolean markRoot)
    {
        int count = components.size();
        if (start < 0)
        {
            // With 3 components, -1 gives 2, the leaf; values below -3 clamp to 0.
            start = Math.max(0, count + start);
        }
        if (length < 0)
        {
            // With 3 components and start 1, -1 gives length 2 (components 1 and 2), and -2 gives
            // length 1.
            length = (count - start) + length + 1;
        }
        int end = Math.min(count, start + length);
        // An empty or out-of-range fragment gives "".
        if (start >= end)
        {
            return "";
        }

        boolean typed = (delims[TYPED] == '1');
        // The tree marker is only written when the fragment begins at the root.
        boolean marker = markRoot && hasTree && (start == 0);
        char sep = delims[SEPARATOR];
        StringBuffer buffer = new StringBuffer(64);

        if (isRootFirst(delims))
        {
            if (marker)
            {
                buffer.append(sep);
            }
            for (int i = start; i < end; ++i)
            {
                if (i > start)
                {
                    buffer.append(sep);
                }
                appendComponent(buffer, (DNComponent)components.get(i), delims, typed);
            }
        }
        else
        {
            for (int i = end - 1; i >= start; --i)
            {
                appendComponent(buffer, (DNComponent)components.get(i), delims, typed);
                if (i > start)
                {
                    buffer.append(sep);
                }
            }
            if (marker)
            {
                buffer.append(sep);
            }
        }
        return buffer.toString();
    }

    private static void appendComponent(StringBuffer buffer, DNComponent c, char[] delims, boolean typed)
    {
        for (DNComponent part = c; part != null; part = part.next)
        {
            if (part != c)
            {
                buffer.append(delims[MULTI]);
            }
            // Types are written only in typed sets; untyped sets drop them.
            if (typed && (part.type != null))
            {
                buffer.append(quote(part.type, delims));
                buffer.append(delims[EQUALS]);
            }
            buffer.append(quote(part.value, delims));
        }
    }

    /**
     * The last n components (leaf side), without tree marker.
     */
    public String getRDN(char[] delims, int n)
    {
        // An n of 0 gives "".
        return getDNFragment(delims, components.size() - n, n, false);
    }

    /**
     * The name of the leaf component, without types.
     */
    public String getName(char[] delims)
    {
        if (components.isEmpty())
        {
            return "";
        }
        StringBuffer buffer = new StringBuffer(32);
        // The copy clears the typed flag, so quote leaves the type separator unescaped; the
        // caller's array is unchanged.
        char[] untyped = delims.clone();
        untyped[TYPED] = '0';
        appendComponent(buffer, (DNComponent)components.get(components.size() - 1), untyped, false);
        return buffer.toString();
    }

    /**
     * {container DN (with tree marker), leaf RDN}.
     */
    public String[] split(char[] delims)
    {
        String[] parts = new String[2];
        // With a single component the container is ""; an empty DN gives "" for both parts.
        parts[0] = getDNFragment(delims, 0, components.size() - 1, true);
        parts[1] = getRDN(delims, 1);
        return parts;
    }

    //
    // Components and tree name
    //

    public int getComponentCount()
    {
        return components.size();
    }

    /**
     * Component i from the root; its multi-valued parts follow through getNext().
     */
    public DNComponent getComponent(int i)
    {
        return (DNComponent)components.get(i);
    }

    /**
     * 0 if the DN parsed, else one of the ERR_ codes.
     */
    public int getParseErr()
    {
        return parseErr;
    }

    public boolean hasTreeName()
    {
        return hasTree;
    }

    /**
     * Sets whether the root-most component is taken as the tree name.
     */
    public void setHasTreeName(boolean treeName)
    {
        // Only the flag changes. Turning it on makes the existing component 0 the tree name.
        hasTree = treeName;
    }

    public void removeTreeName()
    {
        if (hasTree)
        {
            if (!components.isEmpty())
            {
                // The tree name is always component 0.
                components.remove(0);
            }
            hasTree = false;
        }
    }

    /**
     * Replaces the tree name, or adds one at the root.
     */
    public void setTreeName(String treeName)
    {
        if (treeName == null)
        {
            removeTreeName();
            return;
        }
        // The tree component has no type.
        DNComponent tree = new DNComponent(null, treeName);
        if (hasTree && !components.isEmpty())
        {
            components.set(0, tree);
        }
        else
        {
            components.add(0, tree);
            hasTree = true;
        }
    }

    /**
     * Takes over the tree name of the other DN, if it has one.
     */
    public void copyTreeName(XdsDN other)
    {
        if (other.hasTree && !other.components.isEmpty())
        {
            setTreeName(((DNComponent)other.components.get(0)).value);
        }
    }

    /**
     * Whether this DN lies in the scope of the other: 0 its subtree (the other itself
     * included), 1 directly in it as container, 2 equal. Names compare without case; types only
     * where both sides have one.
     */
    public boolean checkScope(XdsDN other, int scope)
    {
        // A DN with a tree name and one without are never in each other's scope.
        if (hasTree != other.hasTree)
        {
            return false;
        }
        int mine = components.size();
        int theirs = other.components.size();
        switch (scope)
        {
            case 0:
                // Scope 0 needs at least as many components, scope 1 exactly one more, and scope 2
                // the same count. For example, \T\org\jdoe is in scope 1 of \T\org.
                if (mine < theirs)
                {
                    return false;
                }
                break;
            case 1:
                if (mine != theirs + 1)
                {
                    return false;
                }
                break;
            case 2:
                if (mine != theirs)
                {
                    return false;
                }
                break;
            default:
                throw new IllegalArgumentException("scope " + scope);
        }
        // Only the other DN's components are compared, as a prefix counted from the root.
        for (int i = 0; i < theirs; ++i)
        {
            if (!((DNComponent)components.get(i)).matches((DNComponent)other.components.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    //
    // Delimiter tables
    //

    /**
     * Delimiters of a named format, null if unknown.
     */
    public static String getDelims(String format)
    {
        for (int i = 0; i < FORMAT_NAMES.length; ++i)
        {
            if (FORMAT_NAMES[i].equals(format))
            {
                return FORMAT_DELIMS[i];
            }
        }
        return null;
    }

    /**
     * Delimiters by index: 0 slash, 1 qualified-slash, 2 dot, 3 qualified-dot, 4 ldap; null
     * otherwise.
     */
    public static String getDelims(int format)
    {
        return ((format >= 0) && (format < FORMAT_DELIMS.length)) ? FORMAT_DELIMS[format] : null;
    }

    /**
     * The format name of a delimiter set, or the set itself if it has no name.
     */
    public static String getFormString(char[] delims)
    {
        // The whole array must match, extra characters included.
        String text = new String(delims);
        for (int i = 0; i < FORMAT_DELIMS.length; ++i)
        {
            if (FORMAT_DELIMS[i].equals(text))
            {
                return FORMAT_NAMES[i];
            }
        }
        return text;
    }

    /**
     * A usable set: at least 8 characters, flags '0' or '1', and distinct separator,
     * multi-value, type separator and escape characters.
     */
    public static boolean validateDelims(char[] delims)
    {
        if ((delims == null) || (delims.length < MIN_DELIMS))
        {
            return false;
        }
        // Both flags at 0 and 1 are checked, although index 1 is not interpreted.
        if (((delims[0] != '0') && (delims[0] != '1')) || ((delims[1] != '0') && (delims[1] != '1')))
        {
            return false;
        }
        // The extra characters from index 8 are not checked against these.
        char[] special = { delims[SEPARATOR], delims[MULTI], delims[EQUALS], delims[ESCAPE] };
        for (int i = 0; i < special.length; ++i)
        {
            for (int j = i + 1; j < special.length; ++j)
            {
                if (special[i] == special[j])
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One type/value part of a component; the further parts of a multi-valued component follow
     * through getNext().
     */
    public static class DNComponent
    {
        private String type;
        private String value;
        private DNComponent next;

        DNComponent(String someType, String someValue)
        {
            type = someType;
            value = someValue;
        }

        /**
         * The attribute type, null when the DN was untyped.
         */
        public String getType()
        {
            return type;
        }

        public String getValue()
        {
            return value;
        }

        public DNComponent getNext()
        {
            return next;
        }

        boolean matches(DNComponent other)
        {
            DNComponent a = this;
            DNComponent b = other;
            for (; (a != null) && (b != null); a = a.next, b = b.next)
            {
                if (!a.value.equalsIgnoreCase(b.value))
                {
                    return false;
                }
                // A type mismatch counts only when both parts have a type.
                if ((a.type != null) && (b.type != null) && !a.type.equalsIgnoreCase(b.type))
                {
                    return false;
                }
            }
            // Components with different numbers of parts never match.
            return (a == null) && (b == null);
        }
    }
}
