package com.novell.utility.nds.schema.extend;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Recursive descent parser for the schema script. Input passes through CommentFilter, so "--"
 * comments are gone before tokenizing.
 */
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

        // Only ':' and '=' are word characters here, so an operator built from them reads as a
        // single word.
        rule.resetSyntax();
        rule.wordChars(':', ':');
        rule.wordChars('=', '=');
        rule.whitespaceChars(0, ' ');
    }

    public SchemaParser(InputStream in) {
        this.in = new CommentFilter(in);
    }

    /**
     * Switches to rule mode for this one token only and restores normal mode, so every other token
     * uses the normal settings.
     */
    private void forceRuleOperator(SchemaTokenizer tok) throws IOException {
        rule.applySelf(tok);
        tok.forceToken(1536);
        normal.applySelf(tok);
    }

    /**
     * Layout: a name and an ASN.1 ID, token 768, the rule operator, then definitions between 256
     * and 512. Each definition is a name followed by a class or attribute keyword.
     */
    public SchemaSymbolTable parseSchema() throws IOException {
        SchemaTokenizer tok = new SchemaTokenizer(in);
        String name = tok.getWord();

        ASN1ID id = tok.peekASN1ID();
        SchemaSymbolTable table = new SchemaSymbolTable(name, id);

        tok.forceToken(768);

        forceRuleOperator(tok);

        // begin
        tok.forceToken(256);

        // until end
        while (tok.peekToken() != 512) {
            name = tok.getWord();

            int type = tok.peekToken();

            switch (type) {
            case 1024: // class
                table.addClassDefinition(parseClassDefinition(tok, name));
                break;
            case 1280: // attribute
                table.addAttributeDefinition(parseAttributeDefinition(tok, name));
                break;
            default:
                tok.throwError("invalid definition token: 0x" + Integer.toHexString(type));
            }
        }

        tok.forceToken(512);

        return table;
    }

    private ClassDefinition parseClassDefinition(SchemaTokenizer tok, String name) throws IOException {
        tok.forceToken(1024);
        forceRuleOperator(tok);

        tok.forceToken('{');

        String[] parents = null;
        String[] containedBy = null;
        Hashtable members = new Hashtable();
        boolean first = true;

        // Members are comma separated with no trailing comma. A repeated member keeps its last
        // value. An empty body parses, but without an operation member SchemaExtender rejects it.
        while (tok.peekToken() != '}') {
            int type;

            if (!first) {
                tok.forceToken(',');
            }

            first = false;

            switch (type = tok.nextToken()) {
            case 4096:
            case 4352:
            case 5120:
            case 5376:
            case 5632:
            case 5888:
                Object o = getClassDefinitionMember(tok, type);

                members.put(new Integer(type), o);

                break;
            // Also kept outside the map, as SchemaSymbolTable orders classes by these lists.
            case 4608: // super classes
                o = getClassDefinitionMember(tok, type);
                parents = (String[]) o;

                members.put(new Integer(type), o);
                break;
            case 4864: // containment classes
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

    private Object getClassDefinitionMember(SchemaTokenizer tok, int type) throws IOException {
        switch (type) {
        case 4352:
            return new Integer(tok.getClassFlags());
        case 4096:
            return new Integer(tok.getOperation());
        case 4608:
            return tok.getWordList();
        case 4864:
            return tok.getWordList();
        case 5120:
            return tok.getWordList();
        case 5376:
            return tok.getWordList();
        case 5632:
            return tok.getWordList();
        case 5888:
            return tok.getASN1ID();
        default:
            return null;
        }
    }

    private AttributeDefinition parseAttributeDefinition(SchemaTokenizer tok, String name) throws IOException {
        tok.forceToken(1280);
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

            // The accepted keys match those fillAttributes converts for attributes.
            switch (type = tok.nextToken()) {
            case 4096:
            case 4352:
            case 5888:
            case 6144:
            case 6400:
            case 6656:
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
        case 4352:
            return new Integer(tok.getAttributeFlags());
        case 4096:
            return new Integer(tok.getOperation());
        case 6144:
            return new Integer(tok.getSyntaxID());
        case 6400:
            return new Integer(tok.getInteger());
        case 6656:
            return new Integer(tok.getInteger());
        case 5888:
            return tok.getASN1ID();
        default:
            return null;
        }
    }
}
