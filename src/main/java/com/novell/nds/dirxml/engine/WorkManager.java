package com.novell.nds.dirxml.engine;

import com.novell.nds.dirxml.driver.XmlDocument;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

import jdbm.btree.BTree;
import jdbm.hash.HTree;
import jdbm.helper.Comparator;
import jdbm.helper.LongComparator;
import jdbm.helper.MRU;
import jdbm.helper.ObjectCache;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;
import jdbm.recman.RecordManager;

import org.w3c.dom.Document;

/**
* WorkManager controls default work queue processing.  Implemented using
* jdbm persistent trees.
*/
public class WorkManager 
{
	/**
	 * Constructor.  Creates a jdbm database for work queue processing.
	 * @param entryid is the unique id of the Driver this work queue is for
	 * @throws VRDException on failure to create the database
	 */
	WorkManager(long entryid) throws VRDException
	{
		driverEntryID = entryid;
		filename = DB_NAME_PREFIX + String.valueOf(entryid);
		try {
			initializeDB();
		} catch (Throwable t) {
			handleIt(t);
		}
	}
	
	private RecordManager recman;
	private ObjectCache cache;
	private BTree workQueue;
	private HTree replicatedMoves;
	private HTree variables;

	/**
	 * Sequence keys start at the current time in milliseconds, so entries added after a restart
	 * get keys larger than those already stored, as long as fewer items were queued before than
	 * milliseconds have since passed. The LongComparator then keeps the queue in insertion order.
	 */
	private long workSequenceID = System.currentTimeMillis();
	private long driverEntryID = 0;
	private String filename;
	
	/**
	 * Indicates that document passed with {@link #addWork(int, XmlDocument)}
	 * has had its command transformation applied
	 * @see #addWork(int, XmlDocument)
	 */
	public static final int APPLY_COMMAND_TRANSFORMATION = 1;
	/**
	 * Indicates that document passed with {@link #addWork(int, XmlDocument)}
	 * has had no prior transformations applied
	 * @see #addWork(int, XmlDocument)
	 */
	public static final int RAW = 2;
	
	public static final String DB_NAME_PREFIX = "dx";
	public static final String WORK_QUEUE_NAME = "WORKQ";
	public static final String REPLICATED_MOVES_NAME = "REPM";
	public static final String VARIABLES_NAME = "VARS"; 
	public static final String VAR_LAST_DELETED = "dirxml.engine.lastdeleted";
	
	
	private void initializeDB() throws Throwable
	{
		recman = new RecordManager(filename);
		
        /**
         * the internal object cache; this cache is populated
         * through an MRU cache
         */
		cache = new ObjectCache(recman, new MRU(100));
		
		try {
			// The work queue is ordered by Long sequence keys, so its first tuple is always the
			// oldest entry.
			workQueue = openBTree(WORK_QUEUE_NAME, new LongComparator());
			replicatedMoves = openHTree(REPLICATED_MOVES_NAME); 
			variables = openHTree(VARIABLES_NAME);
		} catch (Throwable t) {
			// Closes the record manager before rethrowing, so a failed open does not leave the
			// file held.
			cleanup();
			throw t;
		}
		// Legacy entries are imported only after the trees are open, since addWork writes into
		// workQueue.
		loadLegacyQueue();
	}
	
	private BTree openBTree(String name, Comparator comp) throws IOException
	{
		// getNamedObject returns 0 when no tree of this name has been stored yet. In that case a
		// new tree is created and its record id is registered and committed, so the next open
		// loads it.
		long recId = recman.getNamedObject(name);
		BTree tree;
	
		if (recId != 0) {
			tree = BTree.load(recman, cache, recId);
		} else {
			tree = new BTree(recman, cache, comp);
			recman.setNamedObject(name, tree.getRecid());
			recman.commit();
		}
		return tree;
	}

	private HTree openHTree(String name) throws IOException
	{
		long recId = recman.getNamedObject(name);
		HTree tree;
		
		if (recId != 0) {
			tree = HTree.load(recman, cache, recId);
		} else {
			tree = new HTree(recman, cache); 
			recman.setNamedObject(name, tree.getRecid());
			recman.commit();
		}
		return tree;
	}
	
	private void killDB()
	{
		cleanup();
		// Any result from delete is ignored; initializeDB then creates the files anew.
		new File(filename + ".db").delete();
		new File(filename + ".lg").delete();
	}
	
	synchronized void addToBTree(BTree tree, Object key, Object ob) throws VRDException
	{	
	  try {
		tree.insert(key, ob, true);
		recman.commit();
	  } catch (Throwable t) {
	  	handleIt(t);
	  	// handleIt has just deleted and rebuilt the database, so this second attempt writes into a
	  	// new, empty store. If it fails as well, the caller gets a VRDException.
	  	try {
	    	tree.insert(key, ob, true);
			recman.commit();
	  	} catch (Throwable t2) {
	  		throw new VRDException(t2);
	  	}
	  }
	}
	
	synchronized Object getFirstFromBTree(BTree tree) throws VRDException
	{	
		Object retOb;
		
		try {
			// Returns null for an empty queue without opening a browser.
			if (tree.size() == 0) {
				retOb = null;
			} else {
				TupleBrowser tb = tree.browse();
				Tuple tup = new Tuple();
				if (tb.getNext(tup)) {
					retOb = tup.getValue();
				} else {
					retOb = null;
				}
			}
		} catch (Throwable t) {
			handleIt(t);
			retOb = null;
		}
		return retOb;
	}	
	
	synchronized Object getFromBTree(BTree tree, Object key) throws VRDException
	{
		Object retOb;
		
		try {
			retOb = tree.find(key);
		} catch (Throwable t) {
			handleIt(t);
			retOb = null;
		}
		return retOb;
	}
	
	synchronized void removeFirstFromBTree(BTree tree) throws VRDException
	{
		try {
			if (tree.size() != 0) {
				// The browser always comes from workQueue, whatever tree is passed in.
				TupleBrowser tb = workQueue.browse();
				Tuple tup = new Tuple();
				if (tb.getNext(tup)) {
					tree.remove(tup.getKey());
					recman.commit();
				}
			}
		} catch (Throwable t) {
			handleIt(t);
		}
	}
	
	synchronized Object removeFromBTree(BTree tree, Object key) throws VRDException
	{
		Object retOb;
		
		try {
			// No commit follows this remove, so it stays uncommitted until the next write that
			// commits.
			retOb = tree.remove(key);
		} catch (Throwable t) {
			handleIt(t);
			retOb = null;
		}
		return retOb;
	}
	
	/**
	 * Adds a work item to the end of the work queue.
	 * The document is placed in the work queue.  The
	 * <code>status</code> parameter should indicate
	 * whether {@link #APPLY_COMMAND_TRANSFORMATION} has been
	 * performed.
	 * @param status processing status
	 * @param doc is the document to submit to work queue
	 * @throws VRDException on failure adding work
	 */
	void addWork(int status, XmlDocument doc) throws VRDException
	{
		// The sequence ID is incremented outside the synchronized addToBTree, so calling this from
		// several threads could give two entries the same key; with replacement set to true, one
		// would overwrite the other.
		addToBTree(workQueue, new Long(workSequenceID++), new WorkEntry(status, doc));
	}
	
	/**
	 * Adds a work item to the end of the work queue.
	 * The document is placed in the work queue.  The
	 * <code>status</code> parameter should only indicate
	 * {@link #RAW}.
	 * @param status processing status
	 * @param doc is the document to submit to work queue
	 * @throws VRDException on failure adding work
	 */
	void addWork(int status, Document doc) throws VRDException
	{
		addWork(status, new XmlDocument(doc));
	}
	
	/**
	 * Gets the first work item in the work queue.
	 * Does not remove the first item from the work queue.
	 * @return the <code>WorkEntry</code> of the first item in the queue
	 * or <code>null</code> if there are no elements in the queue
	 * @throws VRDException on failure getting first work entry
	 */
	WorkEntry getWork() throws VRDException
	{
		return (WorkEntry) getFirstFromBTree(workQueue);
	}

	/**
	 * Removes a work item from the work queue.
	 * Removes the first item in the work queue.
	 * @throws VRDException on failure removing work
	 */
	void removeWork() throws VRDException
	{
		removeFirstFromBTree(workQueue);
	}
	
	/**
	 * Closes the work manager and releases associated resources.
	 * Any call to the work manager methods after this call is undefined.
	 */
	synchronized void cleanup()
	{
		try {
			if (recman != null)
			{
				recman.close();
			}
			workQueue = null;
			replicatedMoves = null;
			cache = null;
			recman = null;
		} catch (Throwable e) {
			StatusLog.log(new VRDException(e));
		}
	}
	
	/**
	 * An entry for the work queue.
	 */
	public static class WorkEntry implements Serializable
	{
		int flags;
		XmlDocument doc;
		
		/**
		 * Creates a work entry with null document and 0 flags
		 */
		public WorkEntry()
		{
			flags = 0;
			doc = null;
		}
		
		/**
		 * Creates a work entry with the specified flags and document.
		 * The flags are set to the submitted value.
		 * @param bitmask flags for the work entry
		 * @param theDoc document for the work entry
		 */
		public WorkEntry(int bitmask, Document theDoc)
		{
			flags = bitmask;
			doc = new XmlDocument(theDoc);
		}
		
		/**
		 * Creates a work entry with the specified flags and document.
		 * If the document is null, the new work entry has a null document.
		 * The flags are set to the submitted value.
		 * @param bitmask flags for the work entry
		 * @param theDoc document for the work entry
		 */
		public WorkEntry(int bitmask, XmlDocument theDoc)
		{
			flags = bitmask;
			doc = theDoc;
		}
		
		/**
		 * Gets the document for this work entry.
		 * @return the document for this work entry, or null
		 */
		public Document getDocument()
		{
			if (doc == null) {
				return null;
			} else {
				return doc.getDocument();
			}
		}
		
		/**
		 * Gets the flags for this work entry.
		 * Flags are a bitmask and can be checked for flags using
		 * bitwise AND.
		 * @return the flags for this work entry
		 */
		public int getFlags()
		{
			return flags;
		}
	}
	
	/**
	 * Imports the entries of a legacy <code>&lt;drvEntryID&gt;.wbq</code>
	 * work queue file, if one is readable.
	 */
	private void loadLegacyQueue()
	{
		// The legacy file is looked for under the current working directory and named after the
		// driver entry ID.
		String pathname = String.valueOf(driverEntryID) + ".wbq";
		File f = new File(pathname);
		// An unreadable or missing legacy file is skipped without any error.
		if (!f.canRead()) {
			return;
		}
		
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(pathname, "r");
			// The file length is cast to int, so offsets can only reach files whose length fits in
			// an int.
			int start = (int) raf.length();
			
			int offset;
	
			if (start > 0)
			{
				raf.seek(0);	
				
				// The first int of a legacy file is the offset of the first record; every record
				// sits between that offset and the end of the file.
				int head = raf.readInt();
				offset = head;
	
				raf.seek(offset);
				while (offset < start)
				{
					int size = raf.readInt();
					int status = raf.readInt();
					byte[] ba = new byte[size];
					raf.readFully(ba);
					addWork(status, new XmlDocument(ba));
					// Each legacy record is a 4-byte size, a 4-byte status, then size bytes of
					// document, so the next record starts 8 + size further on; for example a
					// record at offset 4 with size 100 puts the next one at 112.
					offset += 8 + size;
				}
			}
			raf.close();
			raf = null;
			f.delete();
		} catch (Throwable t) {
			// Import errors are only logged, so entries already added stay in the queue.
			StatusLog.log(new VRDException(9057, t));
		} finally {
			if (raf != null) {
				try { raf.close(); } catch (IOException ioe) {}
			}
		}
	}
	
	synchronized void addToHTree(HTree tree, Object key, Object ob) throws VRDException
	{	
		try {
			tree.put(key, ob);
			recman.commit();
		} catch (Throwable t) {
			handleIt(t);
			try {
				tree.put(key, ob);
				recman.commit();
			} catch (Throwable t2) {
				throw new VRDException(t2);
			}
		}
	}
	
	synchronized Object getFromHTree(HTree tree, Object key) throws VRDException
	{
		Object retOb;
		
		try {
			retOb = tree.get(key);
		} catch (Throwable t) {
			handleIt(t);
			retOb = null;
		}
		return retOb;
	}
	
	synchronized void removeFromHTree(HTree tree, Object key) throws VRDException
	{
		try {
			// No commit follows this remove, unlike addToHTree.
			tree.remove(key);
		} catch (Throwable t) {
			handleIt(t);
		}
	}
	
	/**
	 * Adds a replicated move to the internal replicated move list.
	 * <i>This method should not be called by a driver.</i>
	 * @param id unique identifier of the replicated move
	 * @param str string stored for the replicated move
	 * @throws VRDException on failure to add replicated move
	 */
	void addReplicatedMove(long id, String str) throws VRDException
	{
		addToHTree(replicatedMoves, new Long(id), str);
	}
	
	/**
	 * Gets a replicated move from the internal replicated move list.
	 * <i>This method should not be called by a driver.</i>
	 * @param id unique identifier of the replicated move
	 * @return string stored by addReplicatedMove, or null
	 * @throws VRDException on failure to get the replicated move
	 */
	String getReplicatedMove(long id) throws VRDException
	{
		return (String) getFromHTree(replicatedMoves, 
									new Long(id));
	}
	
	/**
	 * Removes a replicated move from the internal replicated move list.
	 * <i>This method should not be called by a driver.</i>
	 * @param id unique identifier of the replicated move
	 */
	void removeReplicatedMove(long id) throws VRDException
	{
		removeFromHTree(replicatedMoves, new Long(id));
	}
	
	/**
	 * Adds a variable for the driver deployment.
	 * A null value removes the variable.
	 * 
	 * @param key the key for the variable
	 * @param value the variable to set
	 */
	void addVariable(String key, Serializable value) throws VRDException
	{
		// A null value counts as a delete, because the HTree stores only non-null values here.
		if (value == null) {
			removeFromHTree(variables, key);
		} else {
			addToHTree(variables, key, value);
		}
	}
	
	/**
	 * Gets a variable for the driver deployment
	 * 
	 * @param key key for the variable.
	 * @return the value or null if there is no such value
	 */
	Object getVariable(String key) throws VRDException
	{
		return getFromHTree(variables, key);
	}
	
	/**
	 * Remove one variable
	 * 
	 * @param key key to the variable
	 */
	void removeVariable(String key) throws VRDException
	{
		removeFromHTree(variables, key);
	}
	
	/**
	 * On any jdbm failure this logs the error, closes and deletes the database file and creates a
	 * new one. All queued work, replicated moves and variables are lost. A failure during the
	 * rebuild is thrown as a VRDException.
	 */
	private void handleIt(Throwable t) throws VRDException
	{
		try {
			StatusLog.log(new VRDException(t));
			killDB();
			initializeDB();
		} catch (Throwable t2) {
			throw new VRDException(t2);
		}
	}
	
	/**
	 * Test of WorkManager. Prints to standard out.
	 * @param args operation: 1, 2 or 3
	 */
	public static void main(String[] args)
	{
		try {
			WorkManager queue = new WorkManager(0);
			
			String op;
			
			if (args.length > 0) {
				op = args[0];
				
				if (op.equals("1")) {
					// Queues 26 documents, one each for the elements a through z.
					for (char i = 'a'; i <= 'z'; ++i) {
						queue.addWork(0, new XmlDocument("<" + i + "/>"));
					}
				} else if (op.equals("2")) {
						{
							WorkEntry we;
							
							// Reads the head of the queue and then removes it, so each entry is
							// printed once, in order.
							while ((we = queue.getWork()) != null) {
								XmlDocument xd = 
									new XmlDocument(we.getDocument());
								System.out.println(xd.getDocumentString());
								queue.removeWork();
							}
						}
				} else if (op.equals("3")) {
					// Set once all work is queued; the thread then stops when the queue is empty.
					final boolean[] finished = { false };
					Thread consumer = new Thread() {
						public void run()
						{
							try {
								WorkEntry we;
								
								while (true) {
									we = queue.getWork();
									if (we == null) {
										if (finished[0]) {
											queue.cleanup();
											return;
										}
										Thread.sleep(100);
									} else {
										XmlDocument xd = 
												new XmlDocument(we.getDocument());
										System.out.println(xd.getDocumentString());
										queue.removeWork();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					consumer.start();
					for (char i = 'a'; i <= 'z'; ++i) {
						queue.addWork(0, new XmlDocument("<" + i + "/>"));
					}
					finished[0] = true;
					// Waits until the consumer thread has emptied and closed the queue.
					consumer.join();
				}		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
