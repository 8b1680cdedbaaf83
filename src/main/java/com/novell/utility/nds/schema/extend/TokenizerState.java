/*
 * Records a StreamTokenizer syntax configuration as data so it can be replayed onto a tokenizer
 * later. Character-class calls append CharState entries to an ordered list, and boolean options
 * are kept in fields. applySelf resets the target, applies the options, then replays the entries
 * in recording order, so for overlapping characters the last recorded setting wins.
 */
package com.novell.utility.nds.schema.extend;

import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

class TokenizerState implements Cloneable
{
	protected final static byte CT_ORDINARY    =0;
	protected final static byte CT_WHITESPACE  =1;
	protected final static byte CT_DIGIT       =2;
	protected final static byte CT_ALPHA       =3;
	protected final static byte CT_QUOTE       =4;
	protected final static byte CT_COMMENT     =5;

	class CharState implements Cloneable
	{
		/**
		 * A single entry covers one character (low equals hi); a range entry covers low through
		 * hi.
		 */
		byte ctype;
		int low, hi;
		boolean single;

		public CharState(byte cType, int value)
		{
			ctype = cType;
			low = value;
			hi = value;
			single = true;
		}

		public CharState(byte cType, int low, int hi)
		{
			ctype = cType;
			this.low = low;
			this.hi = hi;
			single = false;
		}

		public void applySelf(StreamTokenizer st)
		{
			// Single entries act only for ordinary, quote and comment types, and range entries
			// only for ordinary, whitespace and word types; any other combination changes nothing.
			if(single)
				switch(ctype)
				{
					case CT_ORDINARY:  st.ordinaryChar(low);  break;
					case CT_QUOTE:     st.quoteChar(low);     break;
					case CT_COMMENT:   st.commentChar(low);   break;
				}
			else
				switch(ctype)
				{
					case CT_ORDINARY:   st.ordinaryChars(low, hi);   break;
					case CT_WHITESPACE: st.whitespaceChars(low, hi); break;
					case CT_ALPHA:      st.wordChars(low, hi);       break;
				}
		}

	}

	boolean forceLower = false;
	boolean eolIsSignificantP = false;
	boolean slashSlashCommentsP = false;
	boolean slashStarCommentsP = false;
	boolean parseNumbers = false;

	/**
	 * Entries are kept in call order because replay order decides which setting wins for a
	 * character.
	 */
	Vector state = new Vector();

	public TokenizerState()
	{}

	/**
	 * Clears recorded entries and options, mirroring StreamTokenizer.resetSyntax for later replay.
	 */
	public void resetSyntax()
	{
		state.removeAllElements();
		forceLower = false;
		eolIsSignificantP = false;
		slashSlashCommentsP = false;
		slashStarCommentsP = false;
		parseNumbers = false;
	}

	public void wordChars(int low, int hi)
	{
		state.addElement(new CharState(CT_ALPHA, low, hi));
	}

	public void whitespaceChars(int low, int hi)
	{
		state.addElement(new CharState(CT_WHITESPACE, low, hi));
	}

	public void ordinaryChars(int low, int hi)
	{
		state.addElement(new CharState(CT_ORDINARY, low, hi));
	}

	public void ordinaryChar(int ch)
	{
		state.addElement(new CharState(CT_ORDINARY, ch));
	}

	public void commentChar(int ch)
	{
		state.addElement(new CharState(CT_COMMENT, ch));
	}

	public void quoteChar(int ch)
	{
		state.addElement(new CharState(CT_QUOTE, ch));
	}

	public void parseNumbers()
	{
		parseNumbers = true;
	}

	public void eolIsSignificant(boolean s)
	{
		eolIsSignificantP = s;
	}

	public void slashStarComments(boolean s)
	{
		slashStarCommentsP = s;
	}

	public void slashSlashComments(boolean s)
	{
		slashSlashCommentsP = s;
	}

	public void applySelf(StreamTokenizer st)
	{
		// Resetting first keeps the target's earlier configuration from leaking in; after reset,
		// digits are ordinary unless parseNumbers was recorded.
		st.resetSyntax();
		st.eolIsSignificant(eolIsSignificantP);
		st.slashStarComments(slashStarCommentsP);
		st.slashSlashComments(slashSlashCommentsP);
		if(parseNumbers)
			st.parseNumbers();
		for(Enumeration e = state.elements(); e.hasMoreElements();)
			((CharState)e.nextElement()).applySelf(st);
	}
}
