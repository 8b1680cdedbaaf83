/*
 * Reads a schema script into a SchemaSymbolTable. Input passes through CommentFilter, so dash
 * comments are gone before SchemaTokenizer sees it. parseSchema reads the header, then loops over
 * definitions, peeking the keyword after each name to pick parseClassDefinition or
 * parseAttributeDefinition. Each stores its members in a Hashtable keyed by Integer token type,
 * with values from the matching get...Member method, the form SchemaExtender.fillAttributes later
 * reads. The two static TokenizerState objects are shared by all parsers: normal is the usual
 * syntax and rule is swapped in only around the rule operator.
 */
package com.novell.utility.nds.schema.extend;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

class SchemaParser {
    private static final TokenizerState normal = new TokenizerState();
    private static final TokenizerState rule = new TokenizerState();
    InputStream in;

    static {
        normal.wordChars('a', 'z');
        normal.wordChars('A', 'Z');
        normal.wordChars('_', '_');
        normal.wordChars(0xa0, 0x100 - 1);
        normal.whitespaceChars(0, ' ');
        normal.commentChar('/');
        normal.quoteChar('"');
        normal.quoteChar('\'');
        normal.parseNumbers();

        // The rule syntax starts from a reset and makes only ':' and '=' word characters, so the
        // operator's characters form one token.
        rule.resetSyntax();
        rule.wordChars(':', ':');
        rule.wordChars('=', '=');
        rule.whitespaceChars(0, ' ');
    }

    public SchemaParser(InputStream in) {
        this.in = new CommentFilter(in);
    }

    /**
     * Applies the rule syntax for exactly one token, then restores the normal syntax so the
     * following tokens are read as usual.
     */
    private void forceRuleOperator(SchemaTokenizer tok) throws IOException {
        rule.applySelf(tok);
        tok.forceToken(SchemaTokenizer.TT_RULE_OPERATOR);
        normal.applySelf(tok);
    }

    /**
     * Layout: a name and an ASN.1 ID, DEFINITIONS, the rule operator, then definitions between
     * BEGIN and END. Each definition is a name followed by a class or attribute keyword.
     */
    public SchemaSymbolTable parseSchema() throws IOException {
        SchemaTokenizer tok = new SchemaTokenizer(in);
        String name = tok.getWord();

        ASN1ID id = tok.peekASN1ID();
        SchemaSymbolTable table = new SchemaSymbolTable(name, id);

        tok.forceToken(SchemaTokenizer.TT_DEFINITIONS);

        forceRuleOperator(tok);

        // begin
        tok.forceToken(SchemaTokenizer.TT_BEGIN);

        // until end
        while (tok.peekToken() != SchemaTokenizer.TT_END) {
            name = tok.getWord();

            // Only peeked, because the chosen parse method forces the keyword itself.
            int type = tok.peekToken();

            switch (type) {
            case SchemaTokenizer.TT_OBJECT_CLASS:
                table.addClassDefinition(parseClassDefinition(tok, name));
                break;
            case SchemaTokenizer.TT_ATTRIBUTE:
                table.addAttributeDefinition(parseAttributeDefinition(tok, name));
                break;
            default:
                tok.throwError("invalid definition token: 0x" + Integer.toHexString(type));
            }
        }

        // The loop exits only on a peeked END, so an empty body yields a table with no
        // definitions; END is then consumed here.
        tok.forceToken(SchemaTokenizer.TT_END);

        return table;
    }

    /**
     * Parses "{ member, member, ... }" after the keyword and rule operator. A comma is required
     * before every member but the first, so a trailing comma meets '}' in the default branch and
     * is rejected; empty braces give no members.
     */
    private ClassDefinition parseClassDefinition(SchemaTokenizer tok, String name) throws IOException {
        tok.forceToken(SchemaTokenizer.TT_OBJECT_CLASS);
        forceRuleOperator(tok);

        tok.forceToken('{');

        String[] parents = null;
        String[] containedBy = null;
        Hashtable members = new Hashtable();
        boolean first = true;

        while (tok.peekToken() != '}') {
            int type;

            if (!first) {
                tok.forceToken(',');
            }

            first = false;

            switch (type = tok.nextToken()) {
            case SchemaTokenizer.TT_OPERATION:
            case SchemaTokenizer.TT_FLAGS:
            case SchemaTokenizer.TT_NAMEDBY:
            case SchemaTokenizer.TT_MUSTCONTAIN:
            case SchemaTokenizer.TT_MAYCONTAIN:
            case SchemaTokenizer.TT_ASN1OBJID:
                Object o = getClassDefinitionMember(tok, type);

                // A repeated member replaces the earlier value for the same token type.
                members.put(new Integer(type), o);

                break;
            case SchemaTokenizer.TT_SUBCLASSOF: // super classes
                o = getClassDefinitionMember(tok, type);
                // Superclass and containment names are kept both in members, for fillAttributes,
                // and in the ClassDefinition arrays that SchemaSymbolTable uses for ordering.
                parents = (String[]) o;

                members.put(new Integer(type), o);
                break;
            case SchemaTokenizer.TT_CONTAINEDBY: // containment classes
                o = getClassDefinitionMember(tok, type);
                containedBy = (String[]) o;

                members.put(new Integer(type), o);
                break;
            default:
                tok.throwError("invalid class param: 0x" + Integer.toHexString(type));
            }
        }

        tok.forceToken('}');

        ClassDefinition def = new ClassDefinition(name, parents, containedBy);
        def.setMembers(members);

        return def;
    }

    /**
     * Flags and operation come back as Integer, name lists as String[], the object ID as ASN1ID;
     * null is returned only for types parseClassDefinition never passes.
     */
    private Object getClassDefinitionMember(SchemaTokenizer tok, int type) throws IOException {
        switch (type) {
        case SchemaTokenizer.TT_FLAGS:
            return new Integer(tok.getClassFlags());
        case SchemaTokenizer.TT_OPERATION:
            return new Integer(tok.getOperation());
        case SchemaTokenizer.TT_SUBCLASSOF:
            return tok.getWordList();
        case SchemaTokenizer.TT_CONTAINEDBY:
            return tok.getWordList();
        case SchemaTokenizer.TT_NAMEDBY:
            return tok.getWordList();
        case SchemaTokenizer.TT_MUSTCONTAIN:
            return tok.getWordList();
        case SchemaTokenizer.TT_MAYCONTAIN:
            return tok.getWordList();
        case SchemaTokenizer.TT_ASN1OBJID:
            return tok.getASN1ID();
        default:
            return null;
        }
    }

    /**
     * Same comma-separated body as a class, but only operation, flags, object ID, syntax ID and
     * the two bounds are allowed; naming, containment and attribute-list members are rejected
     * here.
     */
    private AttributeDefinition parseAttributeDefinition(SchemaTokenizer tok, String name) throws IOException {
        tok.forceToken(SchemaTokenizer.TT_ATTRIBUTE);
        forceRuleOperator(tok);

        tok.forceToken('{');

        Hashtable members = new Hashtable();
        boolean first = true;

        while (tok.peekToken() != '}') {
            int type;

            if (!first) {
                tok.forceToken(',');
            }

            first = false;

            switch (type = tok.nextToken()) {
            case SchemaTokenizer.TT_OPERATION:
            case SchemaTokenizer.TT_FLAGS:
            case SchemaTokenizer.TT_ASN1OBJID:
            case SchemaTokenizer.TT_SYNTAXID:
            case SchemaTokenizer.TT_LOWERBOUND:
            case SchemaTokenizer.TT_UPPERBOUND:
                Object o = getAttributeDefinitionMember(tok, type);

                members.put(new Integer(type), o);

                break;
            default:
                tok.throwError("invalid attribute param: 0x" + Integer.toHexString(type));
            }
        }

        tok.forceToken('}');

        AttributeDefinition def = new AttributeDefinition(name);
        def.setMembers(members);

        return def;
    }

    private Object getAttributeDefinitionMember(SchemaTokenizer tok, int type) throws IOException {
        switch (type) {
        case SchemaTokenizer.TT_FLAGS:
            // Attribute flags go through getAttributeFlags, a different call from the class flags
            // in getClassDefinitionMember.
            return new Integer(tok.getAttributeFlags());
        case SchemaTokenizer.TT_OPERATION:
            return new Integer(tok.getOperation());
        case SchemaTokenizer.TT_SYNTAXID:
            return new Integer(tok.getSyntaxID());
        case SchemaTokenizer.TT_LOWERBOUND:
            // Both bounds are read as plain integers and later become the Lower Limit and Upper
            // Limit attributes.
            return new Integer(tok.getInteger());
        case SchemaTokenizer.TT_UPPERBOUND:
            return new Integer(tok.getInteger());
        case SchemaTokenizer.TT_ASN1OBJID:
            return tok.getASN1ID();
        default:
            return null;
        }
    }
}
