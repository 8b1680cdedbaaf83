/*
 * Turns a character stream into schema-definition tokens: words that match a keyword come back as
 * fixed integer codes, and typed readers build on that stream. nextToken maps words through the
 * static tokens table. peekToken, forceToken and getWord sit on top of nextToken, and the higher
 * readers combine them to consume brace-delimited groups of integers, flag names, syntax names,
 * operations and words. The lookup tables are filled once in a static block and shared by all
 * instances. Parse failures go through throwError, which raises an IOException tagged with the
 * current line number.
 */
package com.novell.utility.nds.schema.extend;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.Vector;

class SchemaTokenizer extends StreamTokenizer
{
	/**
	 * Maps a keyword's exact, case-sensitive spelling to its token code; nextToken consults it for
	 * every word token.
	 */
	private static Hashtable tokens = new Hashtable();
	/**
	 * Name-to-value tables for getClassFlags, getAttributeFlags, getSyntaxID and getOperation;
	 * each is filled in the static block and matched against the input text exactly.
	 */
	private static Hashtable classFlags;
	private static Hashtable attrFlags;
	private static Hashtable syntaxes;
	private static Hashtable operations;

	// top level-tokens
	public static final int TT_BEGIN = 256;
	/**
	 * Keyword codes are multiples of 256, so none equals the negative StreamTokenizer type
	 * constants or any character code below 256 that an ordinary character yields.
	 */
	public static final int TT_END = 512;
	public static final int TT_DEFINITIONS = 768;
	public static final int TT_OBJECT_CLASS = 1024;
	public static final int TT_ATTRIBUTE = 1280;
	public static final int TT_RULE_OPERATOR = 1536;

	// primary tokens
	public static final int TT_OPERATION = 4096;
	public static final int TT_FLAGS = 4352;
	public static final int TT_SUBCLASSOF = 4608;
	public static final int TT_CONTAINEDBY = 4864;
	public static final int TT_NAMEDBY = 5120;
	public static final int TT_MUSTCONTAIN = 5376;
	public static final int TT_MAYCONTAIN = 5632;
	public static final int TT_ASN1OBJID = 5888;
	public static final int TT_SYNTAXID = 6144;
	public static final int TT_LOWERBOUND = 6400;
	public static final int TT_UPPERBOUND = 6656;

    /* class Flags */
    public static final int DS_CONTAINER_CLASS       =  1;  /* entry can contain subord */
    /**
     * Each class flag is a single bit, so getFlags can OR several names into one mask.
     */
    public static final int DS_EFFECTIVE_CLASS       =  2;  /* structural class         */
    public static final int DS_NONREMOVABLE_CLASS    =  4;  /* can't be removed         */
    public static final int DS_AMBIGUOUS_NAMING      =  8;  /* may not be reachable     */
                                                            /* by name-resolution       */
    public static final int DS_AMBIGUOUS_CONTAINMENT = 16;  /* may not be reachable     */
                                                            /* by name-resolution       */
    public static final int DS_AUXILIARY_CLASS       = 32;
	public static final int DS_OPERATIONAL_CLASS     = 64;

	/* attribute Flags */
	public static final int DS_SINGLE_VALUED_ATTR       =  1; /* single valued */
	/**
	 * Attribute flags are single bits too and reuse the class flag numbers, so the table passed to
	 * getFlags decides what a bit means.
	 */
	public static final int DS_SIZED_ATTR               =  2; /* constrained size */
	public static final int DS_NONREMOVABLE_ATTR        =  4; /* can't be removed */
	public static final int DS_READ_ONLY_ATTR           =  8; /* can't be changed */
	public static final int DS_HIDDEN_ATTR              = 16; /* can't be read */
	public static final int DS_STRING_ATTR              = 32; /* string attribute
	                                                    * (internal use only) */
	public static final int DS_SYNC_IMMEDIATE           = 64; /* sync immediately */
	public static final int DS_PUBLIC_READ              =128; /* public read */
	public static final int DS_SERVER_READ              =256; /* server only read */
	public static final int DS_WRITE_MANAGED            =512; /* write managed */
	public static final int DS_PER_REPLICA              =1024; /* not synchronized */
	public static final int DS_SCHEDULE_SYNC_NEVER      =2048; /* never synchronize */
	public static final int DS_OPERATIONAL              =4096; /* may not be written */

	/* attribute syntaxes */
	public static final int SYN_UNKNOWN           = 0;  /*  Unknown Syntax  */
	/**
	 * Syntax codes are sequential ids, not bits; getSyntaxID returns exactly one of them.
	 */
	public static final int SYN_DIST_NAME         = 1;  /*DS_DIST_NAME*/
	public static final int SYN_CE_STRING         = 2;  /*DS_CE_STRING*/
	public static final int SYN_CI_STRING         = 3;  /*DS_CI_STRING*/
	public static final int SYN_PR_STRING         = 4;  /*DS_PR_STRING*/
	public static final int SYN_NU_STRING         = 5;  /*DS_NU_STRING*/
	public static final int SYN_CI_LIST           = 6;  /*DS_CI_LIST*/
	public static final int SYN_BOOLEAN           = 7;  /*DS_BOOLEAN*/
	public static final int SYN_INTEGER           = 8;  /*DS_INTEGER*/
	public static final int SYN_OCTET_STRING      = 9;  /*DS_OCTET_STRING*/
	public static final int SYN_TEL_NUMBER        =10;  /*DS_TEL_NUMBER*/
	public static final int SYN_FAX_NUMBER        =11;  /*DS_FAX_NUMBER*/
	public static final int SYN_NET_ADDRESS       =12;  /*DS_NET_ADDRESS*/
	public static final int SYN_OCTET_LIST        =13;  /*DS_OCTET_LIST*/
	public static final int SYN_EMAIL_ADDRESS     =14;  /*DS_EMAIL_ADDRESS*/
	public static final int SYN_PATH              =15;  /*DS_PATH*/
	public static final int SYN_REPLICA_POINTER   =16;  /*DS_REPLICA_POINTER*/
	public static final int SYN_OBJECT_ACL        =17;  /*DS_OBJECT_ACL*/
	public static final int SYN_PO_ADDRESS        =18;  /*DS_PO_ADDRESS*/
	public static final int SYN_TIMESTAMP         =19;  /*DS_TIMESTAMP*/
	public static final int SYN_CLASS_NAME        =20;  /*DS_CLASS_NAME*/
	public static final int SYN_STREAM            =21;  /*DS_STREAM*/
	public static final int SYN_COUNTER           =22;
	public static final int SYN_BACK_LINK         =23;
	public static final int SYN_TIME              =24;  /* Seconds from UTC  */
	public static final int SYN_TYPED_NAME        =25;
	public static final int SYN_HOLD              =26;
	public static final int SYN_INTERVAL          =27;

	/* operations for extend Schema */
	public static final int OP_ADD    = 0;
	public static final int OP_REMOVE = 1;
	public static final int OP_MODIFY = 2;

	/**
	 * Runs once when the class loads; a table key must equal the input's spelling character for
	 * character to be recognised.
	 */
	static
	{
		tokens.put("BEGIN", new Integer(TT_BEGIN));
		tokens.put("END", new Integer(TT_END));
		tokens.put("DEFINITIONS", new Integer(TT_DEFINITIONS));
		tokens.put("OBJECT-CLASS", new Integer(TT_OBJECT_CLASS));
		tokens.put("ATTRIBUTE", new Integer(TT_ATTRIBUTE));
		// Matched only if the stream delivers "::=" as a single word token, which depends on which
		// characters the tokenizer syntax treats as word characters.
		tokens.put("::=", new Integer(TT_RULE_OPERATOR));
		tokens.put("Operation", new Integer(TT_OPERATION));
		tokens.put("Flags", new Integer(TT_FLAGS));
		tokens.put("SubClassOf", new Integer(TT_SUBCLASSOF));
		tokens.put("ContainedBy", new Integer(TT_CONTAINEDBY));
		tokens.put("NamedBy", new Integer(TT_NAMEDBY));
		tokens.put("MustContain", new Integer(TT_MUSTCONTAIN));
		tokens.put("MayContain", new Integer(TT_MAYCONTAIN));
		tokens.put("ASN1ObjID", new Integer(TT_ASN1OBJID));
		tokens.put("SyntaxID", new Integer(TT_SYNTAXID));
		tokens.put("LowerBound", new Integer(TT_LOWERBOUND));
		tokens.put("UpperBound", new Integer(TT_UPPERBOUND));

		classFlags = new Hashtable();
		classFlags.put("DS_CONTAINER_CLASS",     new Integer(DS_CONTAINER_CLASS));
	    classFlags.put("DS_EFFECTIVE_CLASS",     new Integer(DS_EFFECTIVE_CLASS));
        classFlags.put("DS_NONREMOVABLE_CLASS",  new Integer(DS_NONREMOVABLE_CLASS));
		classFlags.put("DS_AMBIGUOUS_NAMING",    new Integer(DS_AMBIGUOUS_NAMING));
	    classFlags.put("DS_AMBIGUOUS_CONTAINMENT", new Integer(DS_AMBIGUOUS_CONTAINMENT));
	    classFlags.put("DS_AUXILIARY_CLASS",     new Integer(DS_AUXILIARY_CLASS));
	    classFlags.put("DS_OPERATIONAL_CLASS",   new Integer(DS_OPERATIONAL_CLASS));

		attrFlags = new Hashtable();
		attrFlags.put("DS_SINGLE_VALUED_ATTR", new Integer(DS_SINGLE_VALUED_ATTR));
		attrFlags.put("DS_SIZED_ATTR", new Integer(DS_SIZED_ATTR));
		attrFlags.put("DS_NONREMOVABLE_ATTR", new Integer(DS_NONREMOVABLE_ATTR));
		attrFlags.put("DS_READ_ONLY_ATTR", new Integer(DS_READ_ONLY_ATTR));
		attrFlags.put("DS_HIDDEN_ATTR", new Integer(DS_HIDDEN_ATTR));
	    attrFlags.put("DS_STRING_ATTR", new Integer(DS_STRING_ATTR));
		attrFlags.put("DS_SYNC_IMMEDIATE", new Integer(DS_SYNC_IMMEDIATE));
		attrFlags.put("DS_PUBLIC_READ", new Integer(DS_PUBLIC_READ));
		attrFlags.put("DS_SERVER_READ", new Integer(DS_SERVER_READ));
		attrFlags.put("DS_WRITE_MANAGED", new Integer(DS_WRITE_MANAGED));
		attrFlags.put("DS_PER_REPLICA", new Integer(DS_PER_REPLICA));
		attrFlags.put("DS_SCHEDULE_SYNC_NEVER", new Integer(DS_SCHEDULE_SYNC_NEVER));
		attrFlags.put("DS_OPERATIONAL", new Integer(DS_OPERATIONAL));

        syntaxes = new Hashtable();
		syntaxes.put("SYN_UNKNOWN", new Integer(SYN_UNKNOWN));
	    syntaxes.put("SYN_DIST_NAME", new Integer(SYN_DIST_NAME));
		syntaxes.put("SYN_CE_STRING", new Integer(SYN_CE_STRING));
		syntaxes.put("SYN_CI_STRING", new Integer(SYN_CI_STRING));
		syntaxes.put("SYN_PR_STRING", new Integer(SYN_PR_STRING));
		syntaxes.put("SYN_NU_STRING", new Integer(SYN_NU_STRING));
		syntaxes.put("SYN_CI_LIST", new Integer(SYN_CI_LIST));
		syntaxes.put("SYN_BOOLEAN", new Integer(SYN_BOOLEAN));
		syntaxes.put("SYN_INTEGER", new Integer(SYN_INTEGER));
		syntaxes.put("SYN_OCTET_STRING", new Integer(SYN_OCTET_STRING));
		syntaxes.put("SYN_TEL_NUMBER", new Integer(SYN_TEL_NUMBER));
		syntaxes.put("SYN_FAX_NUMBER", new Integer(SYN_FAX_NUMBER));
		syntaxes.put("SYN_NET_ADDRESS", new Integer(SYN_NET_ADDRESS));
		syntaxes.put("SYN_OCTET_LIST", new Integer(SYN_OCTET_LIST));
		syntaxes.put("SYN_EMAIL_ADDRESS", new Integer(SYN_EMAIL_ADDRESS));
		syntaxes.put("SYN_PATH", new Integer(SYN_PATH));
		syntaxes.put("SYN_REPLICA_POINTER", new Integer(SYN_REPLICA_POINTER));
		syntaxes.put("SYN_OBJECT_ACL", new Integer(SYN_OBJECT_ACL));
		syntaxes.put("SYN_PO_ADDRESS", new Integer(SYN_PO_ADDRESS));
		syntaxes.put("SYN_TIMESTAMP", new Integer(SYN_TIMESTAMP));
		syntaxes.put("SYN_CLASS_NAME", new Integer(SYN_CLASS_NAME));
		syntaxes.put("SYN_STREAM", new Integer(SYN_STREAM));
		syntaxes.put("SYN_COUNTER", new Integer(SYN_COUNTER));
		syntaxes.put("SYN_BACK_LINK", new Integer(SYN_BACK_LINK));
		syntaxes.put("SYN_TIME", new Integer(SYN_TIME));
		syntaxes.put("SYN_TYPED_NAME", new Integer(SYN_TYPED_NAME));
		syntaxes.put("SYN_HOLD", new Integer(SYN_HOLD));
		syntaxes.put("SYN_INTERVAL", new Integer(SYN_INTERVAL));

		operations = new Hashtable();
		operations.put("ADD", new Integer(OP_ADD));
		operations.put("REMOVE", new Integer(OP_REMOVE));
		operations.put("MODIFY", new Integer(OP_MODIFY));
	}

	public SchemaTokenizer(Reader r)
	{
		super(r);
	}

	/**
	 * InputStreamReader decodes with the platform default charset.
	 */
	public SchemaTokenizer(InputStream i)
	{
		super(new InputStreamReader(i));
	}

	public int nextToken()
		throws IOException
	{
		// After pushBack, super.nextToken returns the stored ttype without reading, so a keyword
		// code saved below is replayed as is.
		int t = super.nextToken();
		if(t == TT_WORD)
		{
			Integer i = (Integer)tokens.get(sval);
			if(i != null)
				t = i.intValue();
		}

		// Writing the mapped code back into ttype keeps ttype consistent with the return value and
		// lets pushBack replay the keyword code; sval still holds the original spelling.
		ttype = t;
		return ttype;
	}

	public String getWord()
		throws IOException
	{
		int t = nextToken();
		// Plain words and quoted strings are accepted, the latter because ttype is then the quote
		// character and sval holds the contents. A keyword such as Flags is rejected because its
		// type is no longer TT_WORD.
		if(t != TT_WORD && t != '\'' && t != '\"')
		{
		  throwError("invalid word; token = 0x" + Integer.toHexString(t));
		  return null;
		}

		return sval;
	}

	public int getInteger()
		throws IOException
	{
		int t = nextToken();
		// nval is a double, and the cast truncates toward zero, so 3.7 yields 3.
		if(t == TT_NUMBER)
			return (int)nval;
		else
		{
			throwError("invalid number");
			return 0;
		}

	}

	public ASN1ID getASN1ID()
		throws IOException
	{
		// Expects integers separated only by whitespace, e.g. { 1 2 3 } gives a vector of 1, 2 and
		// 3; { } gives an empty one.
		forceToken('{');

		Vector id = new Vector();
		// If input ends before '}', peekToken returns TT_EOF, and getInteger then fails with
		// "invalid number" instead of looping.
		while(peekToken() != '}')
			id.addElement(new Integer(getInteger()));
		forceToken('}');

		return new ASN1ID(id);
	}

	public ASN1ID peekASN1ID()
		throws IOException
	{
		// Optional element: when the next token is not '{' nothing is consumed and null is
		// returned.
		if(peekToken() == '{')
			return getASN1ID();
		else
			return null;
	}

	public int getClassFlags()
		throws IOException
	{
		return getFlags(classFlags);
	}

	public int getAttributeFlags()
		throws IOException
	{
		return getFlags(attrFlags);
	}

	private int getFlags(Hashtable flagsList)
		throws IOException
	{
		// Expects comma-separated names in braces, e.g. { DS_CONTAINER_CLASS, DS_EFFECTIVE_CLASS
		// }.
		forceToken('{');

		Vector flags = new Vector();
		boolean first = true;
		while(peekToken() != '}')
		{
			// A comma is required between names but not before the first. A trailing comma fails
			// because getWord then reads '}'.
			if(first == false)
				forceToken(',');
			else
				first = false;
			String word = getWord();
			Integer i = (Integer)flagsList.get(word);
			// throwError raises an IOException here, so an unknown name never reaches the vector.
			if(i == null)
				throwError("invalid flag: " + word);
			flags.addElement(i);
		}

		forceToken('}');

		// ORs the collected bits: the example above gives 1 | 2 = 3, empty braces give 0, and a
		// repeated name changes nothing.
		int result = 0;
		for(int i = 0; i < flags.size(); i++)
			result |= (((Integer)flags.elementAt(i)).intValue());

		return result;
	}

	public int getSyntaxID()
		throws IOException
	{
		String word = getWord();
		// E.g. SYN_CI_STRING returns 3; unknown names raise through throwError.
		Integer i = (Integer)syntaxes.get(word);
		if(i == null)
			throwError("invalid syntax: " + word);

		return i.intValue();
	}

	public int getOperation()
		throws IOException
	{
		String word = getWord();
		// E.g. ADD returns 0, REMOVE 1, MODIFY 2.
		Integer i = (Integer)operations.get(word);
		if(i == null)
			throwError("invalid operation: " + word);

		return i.intValue();
	}

	public String[] getWordList()
		throws IOException
	{
		forceToken('{');
		Vector v = new Vector();
		boolean first = true;
		// Same comma rules as getFlags: { a, b } gives two strings, while { a, } and { , a } both
		// fail in getWord.
		while(peekToken() != '}')
		{
			if(first == false)
				forceToken(',');
			else
				first = false;
			v.addElement(getWord());
		}
		forceToken('}');

		// Empty braces give a zero-length array rather than null.
		String[] strings = new String[v.size()];
		v.copyInto(strings);
		return strings;
	}

	public int peekToken()
		throws IOException
	{
		// Reads a token and pushes it back, so the next nextToken returns the same type.
		// StreamTokenizer holds only one pushed-back token, so peeks cannot be stacked.
		int t = nextToken();
		pushBack();
		return t;
	}

	public void forceToken(int token)
		throws IOException
	{
		int t = nextToken();
		if(t != token)
		{
			// Codes are shown in hex, e.g. expecting '{' reports 0x7b.
			throwError("expected token: 0x" + Integer.toHexString(token) +
									"; found: 0x" + Integer.toHexString(t));
		}
	}

	protected void throwError(String msg)
		throws IOException
	{
		if(msg != null)
			throw new IOException("line " + lineno() + ": " + msg);
		else
			throw new IOException("line " + lineno());
	}
}
