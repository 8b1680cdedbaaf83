/*
 * Parses a schema script and applies it to a tree's schema through JNDI. extendSchema builds a
 * SchemaSymbolTable with SchemaParser, turns each definition's members into JNDI attributes with
 * fillAttributes, and creates, removes or modifies the matching entry, all attributes before any
 * class and classes in dependency order. Each entry it creates is pushed on a stack; a finished
 * forward run clears the stacks, while after an exception the finally block destroys stacked
 * classes, then attributes, newest first. Reverse mode changes nothing itself: it stacks every add
 * in the script so that same finally block removes them.
 */
package com.novell.utility.nds.schema.extend;

import com.novell.service.jncp.NSIException;
import com.novell.service.nds.NdsDistinguishedName;
import com.novell.service.nds.NdsInteger;
import com.novell.service.nds.NdsOctetString;
import com.novell.service.nds.naming.NdsEnvironment;
import com.novell.service.nds.naming.NdsName;
import com.novell.service.nds.naming.NetSyntax;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class SchemaExtender {
    static final boolean DEBUG = false;
    static final boolean OUTPUT = false;
    /**
     * When true, every directory call is skipped while the stacks are still filled, so a run only
     * parses the script and walks the definitions.
     */
    static final boolean FAKE_RUN = false;
    /**
     * Set through setHighConfidence and read only when getSchemaContext builds the environment, so
     * it must be set before extendSchema.
     */
    boolean highConfidence = false;

    InputStream in;

    public SchemaExtender(InputStream in) {
        this.in = in;
    }

    /**
     * Opens an initial context on the given tree through the NDS provider factory and returns the
     * root of its schema, under which entries are named attributes/<name> and classes/<name>.
     */
    private DirContext getSchemaContext(String tree) throws NamingException {
        // Obtain the schema context of the tree through the Novell NDS JNDI service provider.

        Hashtable env = new Hashtable();
        env.put("java.naming.factory.initial", "com.novell.service.nds.naming.NdsInitialContextFactory");
        env.put("java.naming.provider.url", tree);
        // Asks the provider to return results in batches of 8192.
        env.put("java.naming.batchsize", "8192");

        if (highConfidence) {
        	env.put("java.naming.nds.confidence", NdsEnvironment.DCV_HIGH_CONF);
        }

        InitialDirContext dc = new InitialDirContext(env);

        return dc.getSchema("");
    }

    /**
     * Specify that Directory Context operations performed through this schema extender utility must use
     * DCV Hi-Confidence encryption.
     */
    public void setHighConfidence() {
        highConfidence = true;
    }

    /**
     * Extend a schema from scipt onto current tree context.
     * Extend's a schema using the script file specified in the constructor.
     *
     * @param schemaTreeName
     *            the tree name that eDirectory knows about.
     *
     * @param reverse
     *            if true, remove the classes and attributes that the script file would add.
     *
     * @exception IOException
     *                if an I/O failure occurs
     *
     * @exception javax.naming.NamingException
     *                if an JNDI failures occurs
     */
    public void extendSchema(String schemaTreeName, boolean reverse) throws IOException, NamingException {
        // The whole script is parsed before getSchemaContext connects, so a parse failure leaves
        // the tree untouched.
        SchemaParser parser = new SchemaParser(in);
        SchemaSymbolTable table = parser.parseSchema();
        Enumeration definitions;
        Definition def;
        // Each stack holds definitions whose removal the finally block will attempt: entries this
        // run created, or in reverse mode every add in the script.
        Stack attrStack = new Stack();
        Stack classStack = new Stack();

        definitions = table.getAttributeDefinitions();

        Enumeration classDefinitions = table.getClassDefinitions();

        DirContext dc = getSchemaContext(schemaTreeName);

        try {
            // Attributes are handled before classes so that classes listing them as mandatory,
            // optional or naming attributes find them in the schema.
            while (definitions.hasMoreElements()) {
                Attributes attrs = new BasicAttributes();
                def = (Definition) definitions.nextElement();

                // op stays -1 when the definition has no operation member.
                int op = fillAttributes(attrs, def);

                // Reverse mode only collects adds; removals and modifications in the script are
                // skipped, and the directory is changed by the finally block alone.
                if (reverse) {
                    if (op == SchemaTokenizer.OP_ADD) {
                        attrStack.push(def);
                    }

                    continue;
                }

                Name name = new NdsName("attributes", new NetSyntax());
                name.add(def.getName());

                // Attribute definitions accept only add and remove here; a modify operation also
                // reaches the default branch and throws, which triggers the rollback.
                switch (op) {
                case SchemaTokenizer.OP_ADD:
                    try {
                        if (!FAKE_RUN) {
                            dc.createSubcontext(name, attrs);
                        }

                        attrStack.push(def);
                    } catch (NameAlreadyBoundException nabe) {
                        // already defined: not stacked, so a rollback leaves it
                    }

                    break;
                case SchemaTokenizer.OP_REMOVE:
                    try {
                        if (!FAKE_RUN) {
                            dc.destroySubcontext(name);
                        }
                    } catch (NameNotFoundException nnfe) {
                        // An entry that is already absent counts as removed.
                        continue;
                    }

                    break;
                default:
                    throw new IllegalArgumentException("op=" + op);
                }
            }

            // getClassDefinitions yields each class after the classes it names as superclass or
            // container within the script, so those are created before it.
            while (classDefinitions.hasMoreElements()) {
                Attributes attrs = new BasicAttributes();
                def = (Definition) classDefinitions.nextElement();

                int op = fillAttributes(attrs, def);

                if (reverse) {
                    if (op == SchemaTokenizer.OP_ADD) {
                        classStack.push(def);
                    }

                    continue;
                }

                Name name = new NdsName("classes", new NetSyntax());
                name.add(def.getName());

                switch (op) {
                case SchemaTokenizer.OP_ADD:
                    try {
                        if (!FAKE_RUN) {
                            dc.createSubcontext(name, attrs);
                        }

                        classStack.push(def);
                    } catch (NameAlreadyBoundException nabe) {
                        // already defined: not stacked, so a rollback leaves it
                    }

                    break;
                case SchemaTokenizer.OP_REMOVE:
                    try {
                        if (!FAKE_RUN) {
                            dc.destroySubcontext(name);
                        }
                    } catch (NameNotFoundException nnfe) {
                        continue;
                    }

                    break;
                case SchemaTokenizer.OP_MODIFY:
                    try {
                        if (!FAKE_RUN) {
                            // ADD_ATTRIBUTE adds the listed values to the existing class entry
                            // instead of replacing its values.
                            dc.modifyAttributes(name, DirContext.ADD_ATTRIBUTE, attrs);
                        }

                        break;
                    } catch (NamingException e) {
                        // an NDS error -653 anywhere in the cause chain is ignored
                        Throwable t = e;
                        // ne ends up as the innermost NSIException reached through getRootCause;
                        // the walk stops at the first cause of any other type.
                        NSIException ne = null;

                        while (t != null) {
                            if (t instanceof NamingException) {
                                t = ((NamingException) t).getRootCause();
                            } else if (t instanceof NSIException) {
                                ne = (NSIException) t;
                                t = ne.getRootCause();
                            } else {
                                t = null;
                            }
                        }

                        if ((ne != null) && (ne.getCCode() == -653)) {
                            // Skips this class; with the break in the try and the continue or
                            // throw here, control never falls into the default branch.
                            continue;
                        }

                        throw e;
                    }

                default:
                    throw new IllegalArgumentException("op=" + op);
                }
            }

            // On a complete forward run the stacks are emptied so the finally block removes
            // nothing; in reverse mode they stay full so every stacked add is removed.
            if (!reverse) {
                classStack.removeAllElements();
                attrStack.removeAllElements();
            }
        } catch (NamingException ne) {
            throw ne;
        } finally {
            // Classes go before attributes and each stack pops newest first, so a class is removed
            // before the classes it depends on and before the attributes it lists; failures here
            // are ignored so every remaining entry is still attempted.
            while (!classStack.empty()) {
                def = (Definition) classStack.pop();

                try {
                    Name name = new NdsName("classes", new NetSyntax());
                    name.add(def.getName());

                    if (!FAKE_RUN) {
                        dc.destroySubcontext(name);
                    }
                } catch (NamingException e) {
                    // ignore
                }
            }

            while (!attrStack.empty()) {
                def = (Definition) attrStack.pop();

                try {
                    Name name = new NdsName("attributes", new NetSyntax());
                    name.add(def.getName());

                    if (!FAKE_RUN) {
                        dc.destroySubcontext(name);
                    }
                } catch (NamingException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Converts a definition's member table into JNDI attributes named after NDS schema attributes
     * and returns the operation member, or -1 if none was set; any key outside the handled token
     * types throws IllegalArgumentException.
     */
    private static int fillAttributes(Attributes attrs, Definition def) throws NamingException {
        Hashtable htMembers = def.getMembers();
        Enumeration keys = htMembers.keys();
        int op = -1;

        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Object o = htMembers.get(key);
            String attrName = null;
            Object attrValue = null;

            switch (key.intValue()) {
            case SchemaTokenizer.TT_OPERATION:
                op = ((Integer) o).intValue();

                break;
            case SchemaTokenizer.TT_FLAGS:
                attrName = "Flags";
                attrValue = new NdsInteger(((Integer) o).intValue());

                break;
            case SchemaTokenizer.TT_SUBCLASSOF:
                attrName = "Object Super Classes";
                attrValue = o;

                break;
            case SchemaTokenizer.TT_CONTAINEDBY:
                attrName = "Object Containment Classes";
                attrValue = o;

                break;
            case SchemaTokenizer.TT_NAMEDBY:
                attrName = "Object Naming Attributes";
                attrValue = o;

                break;
            case SchemaTokenizer.TT_MUSTCONTAIN:
                attrName = "Object Mandatory Attributes";
                attrValue = o;

                break;
            case SchemaTokenizer.TT_MAYCONTAIN:
                attrName = "Object Optional Attributes";
                attrValue = o;

                break;
            case SchemaTokenizer.TT_ASN1OBJID: {
                // Joins the ID's integers with dots, for example {2, 16, 840} becomes "2.16.840",
                // and hands that string to ASNOne, whose getAsn1 result becomes the octet string
                // value.
                StringBuffer buf = new StringBuffer();
                int[] x = ((ASN1ID) o).getIntArray();

                for (int i = 0; i < x.length; i++) {
                    if (i > 0) {
                        buf.append('.');
                    }

                    buf.append(x[i]);
                }

                ASNOne one = new ASNOne(buf.toString());

                attrName = "ASN1Name";
                attrValue = new NdsOctetString(one.getAsn1());

                break;
            }

            case SchemaTokenizer.TT_SYNTAXID:
                attrName = "Syntax ID";
                attrValue = new NdsInteger(((Integer) o).intValue());

                break;
            case SchemaTokenizer.TT_LOWERBOUND:
                attrName = "Lower Limit";
                attrValue = new NdsInteger(((Integer) o).intValue());

                break;
            case SchemaTokenizer.TT_UPPERBOUND:
                attrName = "Upper Limit";
                attrValue = new NdsInteger(((Integer) o).intValue());

                break;
            default:
                throw new IllegalArgumentException();
            }

            if (attrName != null) {
                Attribute attr;

                // Word lists become one multi-valued attribute holding each name as an
                // NdsDistinguishedName, and an empty list yields an attribute with no values;
                // other values are single-valued.
                if (attrValue instanceof String[]) {
                    String[] values = (String[]) attrValue;

                    attr = new BasicAttribute(attrName);

                    for (int i = 0; i < values.length; i++) {
                        attr.add(new NdsDistinguishedName(values[i]));
                    }

                    attrs.put(attr);
                } else {
                    attrs.put(new BasicAttribute(attrName, attrValue));
                }
            }
        }

        return op;
    }

    /**
     * <B>Tool Purpose: </B> Parse an ASN.1 schema description file and extend the current tree with the
     * schema. The Java environment must be setup with the Novell JNDI libraries. Invoke with the following
     * arguments on the command line:
     * 
     *   java SchemaExtender <i>&lt;tree&gt; &lt;path-to-schema-desc&gt;
     */
    public static void main(String[] args) throws IOException, NamingException {
        // Arguments: -reverse sets reverse mode, -h or -? asks for usage, the first other argument
        // is the tree and the second the script path; any further ones are ignored.
        int i = 0;
        boolean reverse = false;
        int argCount = 0;
        boolean bShowUsage = false;
        String fileName = null;
        String tree = null;

        while (i < args.length) {
            if (args[i].equals("-reverse")) {
                reverse = true;
            } else if (args[i].equals("-h") || args[i].equals("-?")) {
                bShowUsage = true;
            } else {
                if (argCount == 0) {
                    tree = args[i];
                    argCount++;
                } else {
                    if (argCount == 1) {
                        fileName = args[i];
                        argCount++;
                    }
                }
            }

            i++;
        }

        // Exits with status 1 when help was requested or the tree or script is missing.
        if ((argCount < 2) || bShowUsage) {
            System.out.println("Usage: java SchemaExtender <tree> <script>");
            System.exit(1);
        }

        new SchemaExtender(new FileInputStream(fileName)).extendSchema(tree, reverse);
    }
}
