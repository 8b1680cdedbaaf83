package com.novell.nds.dirxml.engine.event;

import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.cache.CorruptCacheException;
import com.novell.nds.dirxml.engine.cache.DxEventInputStream;
import com.novell.xml.parser.XMLParser;
import com.novell.xml.parser.XMLParserFactory;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import novell.jclient.JClient;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A tool for displaying the contents of DirXML-Engine event cache files
 * on the console, one record at a time.
 */
public final class CacheWalker
{
	static IDResolver schemaResolver = null;

	// For formatting the output
	static final int COLUMN1_WIDTH = 25;
	/**
	 * The fourth signature byte is the cache format version, so a file from another format version
	 * fails the signature check.
	 */
	static final byte CACHE_VERSION = 3;
	static final byte SIGNATURE[] = { (byte)0xff, (byte)0x44, (byte)0x58, CACHE_VERSION };
	/**
	 * Example: 4 signature bytes plus two 4-byte offsets gives 12, and stored offsets are relative
	 * to this point.
	 */
	static final int PREFIX_SIZE = SIGNATURE.length + 8;	// header signature plus two int offsets
	/**
	 * Indexed by event type 0 through 10; construct() rejects any other type, so the array must
	 * keep exactly 11 entries.
	 */
	static final boolean END_TRANSACTIONS[] =				// indicates DSE event types that can occur at the end of a transaction
	{
		true,
		false,
		false,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true
	};

	public static void main(String[] args)
	{
		// Set only after JClient.initialize() returns, so cleanup runs only for a client that was
		// initialized.
		boolean clientInitialized = false;

		try
		{
			// First parse the command line
			String fileName = null;
			String schemaFileName = null;
			// -1 means no offset was given; an explicit -offset -1 is therefore treated the same
			// as no offset.
			int offset = -1;
			boolean skipPurged = true;

			for (int i=0; i < args.length; i++)
			{
				if (args[i].equalsIgnoreCase("-all"))
				{
					skipPurged = false;
				}
				else if (args[i].equalsIgnoreCase("-offset"))
				{
					try
					{
						// Integer.decode accepts decimal, 0x hex and leading-0 octal; a missing
						// argument or bad number ends in usage(), which exits.
						offset = Integer.decode(args[++i]).intValue();
					}
					catch	(Throwable t)
					{
						usage();
					}
				}
				else if (args[i].startsWith("-"))
				{
					usage();
				}
				else if (fileName == null)
				{
					fileName = args[i];
				}
				else if (schemaFileName == null)
				{
					schemaFileName = args[i];
				}
				else
					usage();
			}
			// A missing file name reaches here as null and fails, landing in the outer catch that
			// prints the stack trace.
			RandomAccessFile in = new RandomAccessFile(fileName, "r");
			RandomAccessInputStream raIn = new RandomAccessInputStream(in);

			// Now get ready to resolve DS IDs to local names
			File resourceFile = null;
			if (schemaFileName == null)
			{
				// Without a schema argument, dxschema.xml is looked for beside the cache file; if
				// absent, IDs are shown numerically.
				String canonicalFileName = new File(fileName).getAbsolutePath();
				int sep = canonicalFileName.lastIndexOf(File.separatorChar);
				String defaultName;
				if (sep != -1)
					defaultName = canonicalFileName.substring(0, sep+1) + "dxschema.xml";
				else
					defaultName = "dxschema.xml";
				if (new File(defaultName).exists())
					resourceFile = new File(defaultName);
			}
			else
				resourceFile = new File(schemaFileName);
			schemaResolver = new IDResolver(resourceFile);
			DDSIndirect.setResolver(schemaResolver);

			// Now let the user know what is up
			System.out.println("Cache file:         " + new File(fileName).getAbsolutePath());
			System.out.println("Schema ID map file: " + ((resourceFile == null) ? "none" : resourceFile.getAbsolutePath()));

			// If an offset has been specified, we skip everything (including the CACHE header) and start
			// where they tell us (skipping stops at the end of the file)
			if (offset != -1)
			{
				System.out.println("Skipping signature check; starting at offset " + displayInt(offset));
				// skip() stops at end of file, so an offset past the end leaves the stream at EOF.
				raIn.skip(offset);
			}
			else
			{	
				byte buffer[] = new byte[4];
				int count = raIn.read(buffer);
				if (count != 4)
					throw new CorruptCacheException("No signature");

				if (!Arrays.equals(buffer, SIGNATURE))
					throw new CorruptCacheException("Signature is incorrect");

				// Stored offsets do not count the prefix; adding PREFIX_SIZE turns them into
				// absolute file positions.
				int firstOffset = read_uint32(raIn) + PREFIX_SIZE;
				int nextOffset = read_uint32(raIn) + PREFIX_SIZE;
				if (firstOffset > in.length())
					throw new CorruptCacheException("Offset to start of valid data is beyond the end-of-file");
				if (nextOffset < firstOffset)
					throw new CorruptCacheException("Offset to end of valid data is before offset to start of valid data");
				if (nextOffset > in.length())
					throw new CorruptCacheException("Offset to end of valid data is beyond the end-of-file");
				if (nextOffset < in.length())
					System.out.println("Warning: Offset to end of valid data is not at end of file");

				// Now, if the first event record isn't at offset PREFIX_SIZE, skip over the first part of the event cache file.
				// This is because that first part has been processed.
				if (skipPurged && (firstOffset > PREFIX_SIZE))
				{
					System.out.println("Skipping " + displayInt(firstOffset) + " bytes of purged records");
					// The stream already sits just past the prefix, so only the difference from
					// PREFIX_SIZE is skipped.
					raIn.skip(firstOffset - PREFIX_SIZE);
				}
			}
			System.out.println("================================================================================\n");

			// Hide the output that JClient emits so that it does not
			// get mixed into the record dumps.
			PrintStream realOut = System.out;
			// Output is swapped only around initialize(); realOut must be restored before any
			// record is printed.
			System.setOut(new PrintStream(new NullOutputStream()));
			JClient.initialize();
			clientInitialized = true;
			System.setOut(realOut);

			// Read the blob of records in the named input file and dump them to stdout.
			CacheRecord record;
			int offsetStartingRecord = -1;
			try
			{
				// A cache with no live records (empty, or all purged) shows no record.
				while (raIn.available() > 0)
				{
					// Captured before construct() so a corrupt-record message can report where the
					// failing record began.
					offsetStartingRecord = (int)raIn.getOffset();
					record = CacheRecord.construct(new DxEventInputStream(raIn));

					System.out.println(displayLabel(LABEL_OFFSET) + displayInt(offsetStartingRecord));
					record.dump();

					// Check to see if this event ends a transaction
					if (record.isEndTransaction())
					{
						System.out.println("================================================================================");
						System.out.println("=                            End of Transaction                                =");
						System.out.println("================================================================================\n");
					}
					else
						System.out.println("--------------------------------------------------------------------------------");
				}
			}

			catch (CorruptCacheException e)
			{
				// Output the parsing status, then the stack trace
				System.err.println("Data is corrupt for event record starting at offset " + displayInt(offsetStartingRecord));
				// A corrupt record stops the walk; construct() has reset the stream, but nothing
				// further is read.
				e.printStackTrace();
			}
		}

		catch (Throwable e)
		{
			// Nothing more can be done reliably if we get here
			e.printStackTrace();
		}

		finally
		{
			// Errors from cleanup are swallowed so they cannot hide the exception already
			// reported.
			if (clientInitialized)
				try {JClient.cleanup();} catch (Throwable t2) {}
		}
	}


	/**
	 * Assemble a 32-bit integer from the next 4 bytes in the stream --
	 * most significant byte first.
	 */
	static int read_uint32(InputStream in) throws IOException
	{
		int retval;
		byte bytes[] = new byte[4];
		int count;

		count = in.read(bytes);
		// A short read counts as end of stream; a RandomAccessFile read may return fewer bytes
		// only at EOF.
		if (count < bytes.length)
			throw new EOFException();
		// Masking with 0xFF stops sign extension; values of 0x80000000 and above come back
		// negative.
		retval = ((bytes[0] & 0xFF) << 24)
			   | ((bytes[1] & 0xFF) << 16)
			   | ((bytes[2] & 0xFF) << 8)
			   |  (bytes[3] & 0xFF);
		return retval;
	}


	/**
	 * Display the usage strings for this class and quit
	 */
	private static void usage()
	{
		System.err.println("Usage: java com.novell.nds.dirxml.engine.event.CacheWalker [-all] [-offset n] <input_file> [schema_map]");
		System.err.println("    -all         show all events (including those already processed)");
		System.err.println("    -offset n    Skip n bytes before beginning to interpret data as cache records");
		System.err.println("    input_file   name of the file containing the input cache file");
		System.err.println("    schema_map   name of the file containing the XML schema map (default=dxschema.xml)");
		// Exits with status 0 even on a usage error.
		System.exit(0);
	}

	// Handles to descriptive strings that appear in front of data items.  These are constructed
	// later in order to insure that they all line up.
	static final String LABELS[] =
	{
		"Record Size",	// 0
		"Type",			// 1
		"Version",		// 2
		"Timestamp",	// 3
		"Entry ID",		// 4
		"Class ID",		// 5
		"DN",			// 6
		"Class name",	// 7
		"Association",	// 8
		"Event ID",		// 9
		"Flags",		// 10
		"Old DN",		// 11
		"Attribute",	// 12
		"Value",		// 13
		"Resync start",	// 14
		"Offset"		// 15
	};
	static final int LABEL_RECORD_SIZE = 0;
	static final int LABEL_TYPE = 1;
	static final int LABEL_VERSION = 2;
	static final int LABEL_TIMESTAMP = 3;
	static final int LABEL_ENTRY_ID = 4;
	static final int LABEL_CLASS_ID = 5;
	static final int LABEL_DN = 6;
	static final int LABEL_CLASS_NAME = 7;
	static final int LABEL_ASSOC = 8;
	static final int LABEL_EVENT_ID = 9;
	static final int LABEL_FLAGS = 10;
	static final int LABEL_OLD_DN = 11;
	static final int LABEL_ATTRIBUTE = 12;
	static final int LABEL_VALUE = 13;
	static final int LABEL_RESYNC_START = 14;
	static final int LABEL_OFFSET = 15;

	/**
	 * Padded labels, built on first use by displayLabel().
	 */
	static String labels[] = null;

	/**
	 * Returns a description for a column to appear to the left of the data.
	 */
	static String displayLabel(int which)
	{
		if (labels == null)
		{
			labels = new String[LABELS.length];
			// Labels are padded to the longest label plus 2 for ": ", so every value column starts
			// at the same position.
			int maxLength = -1;
			int i;
			for (i=0; i < LABELS.length; i++)
				if (LABELS[i].length() > maxLength)
					maxLength = LABELS[i].length();
			for (i=0; i < LABELS.length; i++)
				labels[i] = rightAlign(LABELS[i] + ": ", maxLength+2);
		}
		return labels[which];
	}


	/**
	 * Right align a string to a given width.
	 */
	static String rightAlign(String text, int width)
	{
		StringBuffer buf = new StringBuffer(16);
		// Text longer than width gives a negative padding and is returned unpadded, not cut.
		int padding = width - text.length();

		for (int i=0; i < padding; i++)
			buf.append(' ');
		buf.append(text);

		return buf.toString();
	}

	/**
	 * Returns a hexadecimal and a decimal representation of an integer nicely 
	 * lined up for putting to the console.
	 */
	static String displayInt(int value)
	{
		// Example: 300 gives "       300" then "   (0x12c)" padded to 14 characters.
		String postfix = rightAlign("  (0x" + Integer.toHexString(value) + ")", 14);
		return rightAlign(Integer.toString(value, 10), 10) + postfix;
	}


	/**
	 * Returns a decimal representation of a timestamp formatted for putting
	 * to the console.  The bits above the lower 16 hold the time in seconds;
	 * the lower 16 bits are shown after the '#'.
	 */
	static String displayTimestamp(long when)
	{
		// Example: 0x10002 shows "1#2"; the Date is added only for a nonzero timestamp.
		String retval = Long.toString(when >>> 16) + '#' + Integer.toString(((int)when) & 0xFFFF);
		if (when != 0)
			retval += " " + new Date((when >>> 16) * 1000).toString();
		return retval;
	}


	/**
	 * Maps schema IDs (attribute names and class names) from the cache file 
	 * to local names using the dxschema.xml file.
	 */
	static class IDResolver implements com.novell.nds.dirxml.engine.event.IDResolver
	{
		Map idMap = new HashMap();
		Map specialMap = new HashMap();

		IDResolver(File schemaFile) throws IOException
		{
			// These special IDs are used only when considerSpecials is true.
			specialMap.put(new Long(-16777211), "[Entry Rights]");
			specialMap.put(new Long(-16777209), "[All Attributes Rights]");
			specialMap.put(new Long(-16777196), "[Anything]");
			specialMap.put(new Long(-16777195), "[Nothing]");
			if (schemaFile == null)
				return;

			XMLParser xp = XMLParserFactory.newParser();
			Document doc = xp.parse(schemaFile);
			if (xp.anyErrors())
				throw new IOException("Unable to parse " + schemaFile.getCanonicalPath() + ":\n" + xp.getErrorMsgString());
			try
			{
				NodeList nodes = doc.getElementsByTagName("class-def");
				int i = 0;
				Element node;
				// NodeList.item returns null past the end, which ends each loop.
				while ((node = (Element)nodes.item(i++)) != null)
				{
					// A missing schema-id attribute is an empty string, which fails parseLong and
					// becomes the IOException below.
					Long id = new Long(Long.parseLong(node.getAttribute("schema-id")));
					idMap.put(id, node.getAttribute("name"));
				}

				nodes = doc.getElementsByTagName("attr-def");
				i = 0;
				while ((node = (Element)nodes.item(i++)) != null)
				{
					Long id = new Long(Long.parseLong(node.getAttribute("schema-id")));
					// Class and attribute IDs share one map, so an attribute ID equal to a class
					// ID overwrites the class name.
					idMap.put(id, node.getAttribute("name"));
				}
			}
			catch (NumberFormatException e)
			{
				throw new IOException("NumberFormatException: Unable to parse attribute value in " + schemaFile.getCanonicalPath());
			}
		}


		/**
		 * Return the name in the local schema matching the specified object class or 
		 * attribute ID.  Doesn't consult the special IDs.
		 */
		public String getLocalSchemaName(long id) throws DSErr
		{
			return getLocalSchemaName(id, false);
		}


		/**
		 * Returns the name in the local schema matching the specified object class or 
		 * attribute ID.
		 */
		public String getLocalSchemaName(long id, boolean considerSpecials) throws DSErr
		{
			// -1 is the class ID that ObjectID(long) stores when no class is known.
			if (id == -1L)
				return "Unknown";
			Long idObj = new Long(id);
			if (considerSpecials)
			{
				String localName = (String)specialMap.get(idObj);
				if (localName != null)
					return localName;
			}
			String localName = (String)idMap.get(idObj);
			if (localName == null)
				return displayInt((int)id) + " (ID not found)";
			return localName;
		}


		/**
		 * Entry names cannot be resolved offline, so this always throws.
		 */
		public String getLocalEntryName(long id, int mangleLimit) throws DSErr
		{
			throw new DSErr(-714);
		}
	}


	/**
	 * Base class for a record read from the cache file.
	 */
	static class CacheRecord
	{
		int recordSize;
		byte magicMarker[] = new byte[DSEEventInfo.MAGIC_MARKER.length];
		int type;
		int version;
		long timestamp;


		/**
		 * Constructor that zeros everything.
		 */
		private CacheRecord()
		{
		}


		/**
		 * Protected constructor for subclasses to use.
		 */
		protected CacheRecord(CacheRecord from)
		{
			recordSize = from.recordSize;
			System.arraycopy(from.magicMarker, 0, magicMarker, 0, magicMarker.length);
			type = from.type;
			version = from.version;
			timestamp = from.timestamp;
		}


		/**
		 * Returns true if this type of record is allowed to be the last record
		 * within a transaction.
		 */
		boolean isEndTransaction()
		{
			// Safe to index only because construct() limits type to 0..10.
			return END_TRANSACTIONS[type];
		}


		/**
		 * Writes a useful representation of the event to stdout.
		 */
		void dump()
		{
			System.out.println(displayLabel(LABEL_RECORD_SIZE) + displayInt(recordSize));
			// TYPE_NAMES must also cover indices 0 through 10.
			System.out.println(displayLabel(LABEL_TYPE) + displayInt(type) + " " + DSEEventInfo.TYPE_NAMES[type]);
			System.out.println(displayLabel(LABEL_VERSION) + displayInt(version));
			System.out.println(displayLabel(LABEL_TIMESTAMP) + displayTimestamp(timestamp));
		}


		/**
		 * Constructs an appropriate cache record subclass to represent the next record
		 * in the stream.  On success the input stream is advanced past this record;
		 * on failure it is reset to the start of the record.
		 */
		static CacheRecord construct(DxEventInputStream in) throws IOException
		{
			CacheRecord retval = new CacheRecord();

			// Parse the record header
			in.mark(Integer.MAX_VALUE);

			try
			{
				retval.recordSize = in.read_uint32();
				// Saved before subclass parsing, which may replace retval; the skip below relies
				// on this size.
				int nextRecord = retval.recordSize;
				try
				{
					in.readAll(retval.magicMarker);
				}
				catch (EOFException e)
				{
					throw new CorruptCacheException("Magic marker not present");
				}
				if (!Arrays.equals(retval.magicMarker, DSEEventInfo.MAGIC_MARKER))
					throw new CorruptCacheException("Magic marker is incorrect");

				retval.type = in.read_uint8();
				if ((retval.type < DSEEventInfo.DXET_MIN_VALUE) || (retval.type > DSEEventInfo.DXET_MAX_VALUE))
					throw new CorruptCacheException("Event type is incorrect.");

				// Type 0 records skip the size-range check and the version and timestamp fields.
				if (retval.type == DSEEventInfo.DXET_IGNORE)
					retval = new IgnoreRecord(retval, in);
				else
				{
					if ((retval.recordSize < DSEEventInfo.EVENT_MIN_SIZE) ||(retval.recordSize > DSEEventInfo.EVENT_MAX_SIZE))
						throw new CorruptCacheException("Event size is incorrect.");

					retval.version = in.read_uint8();
					if (retval.version > DSEEventInfo.DXEVENT_VERSION)
						throw new CorruptCacheException("Unknown event version");

					// Example: seconds 1 and sequence 2 give 0x10002, matching displayTimestamp's
					// layout.
					retval.timestamp = ((long)in.read_uint32() & ~0L) << 16;
					retval.timestamp |= (long)in.read_uint16() & 0xFFFFL;

					switch (retval.type)
					{
						case DSEEventInfo.DXET_ADD_VALUE:
						case DSEEventInfo.DXET_REMOVE_VALUE:
							retval = new ValueRecord(retval, in);
							break;
						case DSEEventInfo.DXET_ADD_ENTRY:
						case DSEEventInfo.DXET_MODIFY_ENTRY:
						case DSEEventInfo.DXET_REMOVE_ENTRY:
						case DSEEventInfo.DXET_RESYNC_ENTRY:
							retval = new EntryRecord(retval, in);
							break;
						case DSEEventInfo.DXET_MOVE_SRC_ENTRY:
						case DSEEventInfo.DXET_RENAME_ENTRY:
							retval = new NewNameRecord(retval, in);
							break;
						case DSEEventInfo.DXET_MIGRATE_APP:
							retval = new MigrateRecord(retval, in);
							break;
						case DSEEventInfo.DXET_REQUEST_RESYNC:
							retval = new RequestResyncRecord(retval, in);
							break;
					}
				} // else retval.type != 0
				// Records are skipped by their declared size rather than by bytes parsed, so
				// unknown trailing fields are tolerated.
				in.reset();
				// skip the 4-byte size field plus the record body
				in.skip(nextRecord + 4);
			} // end try parsing elements of CacheRecord class

			catch (CorruptCacheException e)
			{
				in.reset();
				throw e;
			}
			catch (IOException e)
			{
				in.reset();
				// Any I/O failure, including a short read, is reported as corruption with the
				// original cause attached.
				CorruptCacheException e2 = new CorruptCacheException("");
				e2.initCause(e);
				throw e2;
			}

			return retval;
		}
	}


	/**
	 * Abstracts a set of information that (may reasonably) identify a DSE object
	 * when addressed from within DirXML.
	 */
	static class ObjectID
	{
		long entryID;
		long classID;
		String dn;
		String className;
		AssociationValue associations[];


		ObjectID(DxEventInputStream in) throws IOException
		{
			entryID = in.readEntryID();
			classID = in.readSchemaID();
			dn = in.readString();
			try
			{
				className = schemaResolver.getLocalSchemaName(classID);
			}
			catch (DSErr e)
			{
				className = e.toString();
			}

			// The association count is read with readUTF8Length; zero leaves associations null.
			int numAssociations = in.readUTF8Length();
			if (numAssociations > 0)
			{
				associations = new AssociationValue[numAssociations];
				for (int i=0; i < numAssociations; i++)
					associations[i] = new AssociationValue(in);
			}
		}


		ObjectID(long entryID)
		{
			this.entryID = entryID;
			classID = -1L;
			dn = null;
			className = null;
			associations = null;
		}


		void dump()
		{
			System.out.println(displayLabel(LABEL_ENTRY_ID) + displayInt((int)entryID));
			System.out.println(displayLabel(LABEL_CLASS_ID) + displayInt((int)classID));
			if ((dn != null) && (dn.length() > 0))
				System.out.println(displayLabel(LABEL_DN) + dn);
			else
				System.out.println(displayLabel(LABEL_DN) + "not known");
			if (className != null)
				System.out.println(displayLabel(LABEL_CLASS_NAME) + className);
			if (associations != null)
				for (int i=0; i < associations.length; i++)
					associations[i].dump();
		}
	}


	/**
	 * Abstracts an association value within an event
	 */
	static class AssociationValue
	{
		String value;
		int state;


		AssociationValue(DxEventInputStream in) throws IOException
		{
			state = in.read_uint32();
			value = in.readString();
		}


		void dump()
		{
			System.out.println(displayLabel(LABEL_ASSOC) + displayInt(state) + " " + value);
		}
	}


	/**
	 * Abstracts an ignore record
	 */
	static class IgnoreRecord extends CacheRecord
	{
		IgnoreRecord(CacheRecord curr, DxEventInputStream in) throws IOException
		{
			super(curr);
		}
	}


	/**
	 * Abstracts a record that holds information about an object
	 */
	static class EntryRecord extends CacheRecord
	{
		ObjectID objectID;
		String eventID;
		int flags = -1;


		EntryRecord(CacheRecord curr, DxEventInputStream in) throws IOException
		{
			super(curr);


			// Type 8 stores the event ID before a bare entry ID, the reverse of the other entry
			// types.
			if (type == 8)
			{
				eventID = in.readString();
				objectID = new ObjectID(in.readEntryID());
			}
			else
			{
				objectID = new ObjectID(in);
				eventID = in.readString();
			}
			// Types 6 and 7 read their flags after the old DN in NewNameRecord instead.
			if ((type != 6) && (type != 7))
				if (in.available() > 0)
					flags = in.read_uint8();
		}


		void dump()
		{
			super.dump();
			if (eventID != null)
				System.out.println(displayLabel(LABEL_EVENT_ID) + eventID);
			if (objectID != null)
				objectID.dump();
			if (flags != -1)
				System.out.println(displayLabel(LABEL_FLAGS) + displayInt(flags));
		}
	}


	/**
	 * Abstracts a record that has a new name for an object on it.
	 */
	static class NewNameRecord extends EntryRecord
	{
		String oldDN;


		NewNameRecord(CacheRecord curr, DxEventInputStream in) throws IOException
		{
			super(curr, in);

			oldDN = in.readString();
			// The flag byte is optional; available() counts to end of file, not to end of this
			// record.
			if (in.available() > 0)
				flags = in.read_uint8();
		}


		void dump()
		{
			super.dump();
			if (oldDN != null)
				System.out.println(displayLabel(LABEL_OLD_DN) + oldDN);
		}
	}


	/**
	 * Abstracts a record that holds a value for an attribute on an object.
	 */
	static class ValueRecord extends CacheRecord
	{
		DSEAttributeValue value;

		ValueRecord(CacheRecord curr, DxEventInputStream in) throws IOException
		{
			super(curr);

			value = DSEAttributeValueFactory.createValue(in);
		}


		void dump()
		{
			super.dump();
			if (value != null)
			{
				System.out.println(displayLabel(LABEL_ATTRIBUTE) + value.getAttrName());
				System.out.println(displayLabel(LABEL_VALUE) + value.toString());
			}
		}
	}


	/**
	 * Abstracts a migrate event; its data is kept as an opaque blob
	 */
	static class MigrateRecord extends CacheRecord
	{
		byte blob[];

		MigrateRecord(CacheRecord curr, DxEventInputStream in) throws IOException
		{
			super(curr);
			blob = in.readOctets();
		}


		void dump()
		{
			super.dump();
		}
	}


	/**
	 * Abstracts an event in which a resync is requested
	 */
	static class RequestResyncRecord extends CacheRecord
	{
		int seconds;

		RequestResyncRecord(CacheRecord curr, DxEventInputStream in) throws IOException
		{
			super(curr);
			seconds = in.read_uint32();
		}


		void dump()
		{
			super.dump();
			// Widened to long before multiplying so seconds times 1000 cannot overflow int.
			System.out.println(displayLabel(LABEL_RESYNC_START) + new Date(seconds * 1000L).toString());
		}
	}


	/**
	 * Provides an input stream interface to random access files.
	 */
	static class RandomAccessInputStream extends InputStream
	{
		RandomAccessFile f;
		long markPos = -1;


		/*
		 * Initialized the instance.
		 */
		RandomAccessInputStream(RandomAccessFile f)
		{
			this.f = f;
		}


		/*
		 * How many bytes remain between the current position and the end of the file?
		 */
		public int available() throws IOException
		{
			// Cast to int, so files larger than 2 GB report a wrong remaining count.
			return (int)(f.length() - f.getFilePointer());
		}


		public void close() throws IOException
		{
			f.close();
		}


		/*
		 * Record the current position.
		 * @param readlimit	ignored;  seeks are potentially faster
		 */
		public void mark(int readlimit)
		{
			try
			{
				// Failure to read the position is ignored, leaving markPos unchanged.
				markPos = f.getFilePointer();
			}
			catch (Throwable t)
			{
			}
		}


		/*
		 * Seek to the previously marked position.
		 */
		public void reset() throws IOException
		{
			if (markPos != -1)
			{
				f.seek(markPos);
				// A mark serves only one reset; a second reset without a new mark throws.
				markPos = -1;
			}
			else
				throw new IOException("mark not set");
		}


		/*
		 * So we advertise mark does work.
		 */
		public boolean markSupported()
		{
			return true;
		}


		public int read() throws IOException
		{
			return f.read();
		}


		public int read(byte[] b) throws IOException
		{
			return f.read(b);
		}


		public int read(byte[] b, int off, int len) throws IOException
		{
			return f.read(b, off, len);
		}


		public long skip(long n) throws IOException
		{
			long curr = f.getFilePointer();
			// Skips no further than end of file and returns how many bytes were actually skipped.
			long len = f.length() - curr;
			if (len > n)
				len = n;
			f.seek(curr + len);
			return len;
		}


		/**
		 * Return the current position.
		 */
		public long getOffset() throws IOException
		{
			return f.getFilePointer();
		}
	}


	/**
	 * Discards all of its output.
	 */
	private static class NullOutputStream extends OutputStream
	{
		public void write(int b) throws IOException
		{
		}
	}

}
