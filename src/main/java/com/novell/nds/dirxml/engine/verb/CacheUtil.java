/*
 * Serves a cache sub-verb request for a driver that is enabled but stopped. processSubVerb reads
 * the request header, checks that the requester has supervisor rights on the driver, and checks
 * the driver's start option and state through a local context. A version-0 request reads up to the
 * requested number of complete transactions from the driver cache, renders them as an XML input
 * document, and returns a handle to that document along with the next offset. A version-1 request
 * walks the same number of transactions, starting either at the given offset or at the one whose
 * end event carries a given persistent ID, and then writes over that span of the cache. The fields
 * set by processSubVerb are read by the later helpers, and the context stays open until
 * processSubVerb's finally block frees it.
 */
package com.novell.nds.dirxml.engine.verb;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.engine.DirXML;
import com.novell.nds.dirxml.engine.Driver;
import com.novell.nds.dirxml.engine.EngineTrace;
import com.novell.nds.dirxml.engine.MiscDS;
import com.novell.nds.dirxml.engine.NdsDtd;
import com.novell.nds.dirxml.engine.StatusLog;
import com.novell.nds.dirxml.engine.VRDException;
import com.novell.nds.dirxml.engine.XdsUtil;
import com.novell.nds.dirxml.engine.cache.CacheInputStream;
import com.novell.nds.dirxml.engine.cache.CheckAbort;
import com.novell.nds.dirxml.engine.cache.DriverCache;
import com.novell.nds.dirxml.engine.cache.Transaction;
import com.novell.nds.dirxml.engine.event.DSEEventInfo;
import com.novell.nds.wire.DSWire;
import com.novell.nds.wire.PositionInputStream;
import com.novell.xml.dom.DOMWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import novell.jclient.JCContext;
import novell.jclient.JCException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each processSubVerb call overwrites the instance fields. The instance passes itself to the cache
 * readers as their CheckAbort, so every read loop stops or fails once abort() turns true.
 */
class CacheUtil implements SubVerbHandler, CheckAbort
{

	/**
	 * Replaces a timeout of 0 in a version-0 request; the wire value must fall between 0 and
	 * MAX_TIMEOUT inclusive.
	 */
	private static final int DEFAULT_TIMEOUT = 1;


	private static final int MAX_TIMEOUT = 10;

    private static final long MAX_LOCK_WAIT = 1000L;

    private long driverEntryID;

    private String driverDN;

    /**
     * Byte offset in the driver cache where reading begins; version 1 uses it only when no
     * persistent ID is sent.
     */
    private int startingOffset;

    /**
     * Read as an unsigned 32-bit value. The read loops decrement it once per complete transaction
     * and force it to 0 when the cache has no more data, which is how they end.
     */
    private long transactionCount;

    private int timeoutPeriod;

    /**
     * Opened in processSubVerb just before dispatch and freed in its finally block; buildXML
     * passes it to toXML, so it must still be open then.
     */
    private JCContext context = null;


    public byte [] processSubVerb(
        long    requesterEntryID,
        int     scope,
        PositionInputStream wire,
        int     subVerb)
    throws DSErr
    {
      // Every failure leaves this method as a DSErr: I/O errors become -641, DSErrs are logged and
      // rethrown unchanged, and anything else becomes -255.
      try
        {
            // Parse the request from the wire.

            int verMaj = DSWire.WGetInt32(wire);
            // Only versions 0 and 1 are dispatched below: 0 goes to version0 and any other
            // accepted value goes to version1.
            if(verMaj > 1)
            {
                throw new DSErr(-641);
            }
            int nameType = DSWire.WGetInt32(wire);

            this.driverEntryID = DirXMLVerbs.resolveDN(
                    DSWire.WGetString(wire),
                    nameType);


            // The caller must have supervisor rights on the driver object.

            if(!DirXMLVerbs.hasSupervisorRights(driverEntryID, requesterEntryID))
            {
                throw new DSErr(-672);
            }
            // The driver's local name is used in the error logs and as the driver DN for XML
            // rendering.
            this.driverDN = DDSServ.getLocalEntryName(driverEntryID, 0);
            DSWire.WGetAlign32(wire);

            if (verMaj == 0) {

              // Only version 0 carries a timeout field; version 1 reads the offset right after the
              // alignment.
              this.timeoutPeriod = DSWire.WGetInt32(wire);
              if(this.timeoutPeriod < 0 || this.timeoutPeriod > MAX_TIMEOUT)
              {
                StatusLog.logError(
                  9137,
                  new Integer(this.timeoutPeriod),
                  getSubVerbName());
                throw new DSErr(-641);
              }
              // For example, a wire value of 0 becomes 1, a value of 7 is kept, and a value of 11
              // is logged and rejected.
              if(this.timeoutPeriod == 0)
              {
                this.timeoutPeriod = DEFAULT_TIMEOUT;
              }
            }

            this.startingOffset = DSWire.WGetInt32(wire);

            // The mask keeps the count unsigned, so a wire value of -1 gives 4294967295 rather
            // than a negative count. A count of 0 is rejected.
            this.transactionCount = DSWire.WGetInt32(wire) & 0xFFFFFFFFL;
            if(this.transactionCount == 0)
            {
                StatusLog.logError(
                    9168,
                    new Integer((int)this.transactionCount),
                    getSubVerbName());
                throw new DSErr(-641);
            }

            try {
              this.context = MiscDS.createLocalContext();

              // A driver whose start option is 0 is refused before any cache access.
              if(MiscDS.getDriverStartOption(this.context,driverEntryID )==0)
              {
                StatusLog.logError(
                  9169,
                  getSubVerbName(),
                  driverDN);
                throw new DSErr(-641);
              }

              // The driver must report state 0 through the same context; otherwise the request
              // fails with -641.
              verifyDriverStopped();

              if (verMaj == 0) {
                return version0();
              } else {
                return version1(wire);
              }

            }
            catch(final JCException e) {
              // A JCException from the context calls keeps its error code and is then logged by
              // the DSErr handler below.
              throw new DSErr(e.getErrorCode());
            }

        }
        catch(final IOException ioe)
        {
            StatusLog.logError(
                    9140,
                    getSubVerbName(),
                    ioe.getLocalizedMessage());
            throw new DSErr(-641);
        }
        catch( final DSErr dsErr )
        {
            StatusLog.logError(
                    9140,
                    getSubVerbName(),
                    dsErr.getLocalizedMessage());
            throw dsErr;
        }
        catch(final Throwable e)
        {
            // Convert it to a DSErr.

            StatusLog.logError(
                    9140,
                    getSubVerbName(),
                    e.getLocalizedMessage());

            throw new DSErr(-255);
        }
        finally
        {
        	// The field is reset to null after freeing so that a later call on this instance
        	// starts without a stale context.
        	if (this.context!=null) {
              this.context.free();
              this.context = null;
            }
        }

    }


    private void verifyDriverStopped() throws DSErr, JCException {
      if( MiscDS.getDriverState(this.context,driverEntryID )!=0 ) {
        StatusLog.logError(
          9170,
          getSubVerbName(),
          driverDN);
        throw new DSErr(-641);
      }
    }

    public String getSubVerbName()
    {
        return "DSVR_CACHE_UTIL";
    }

    private byte [] version0() throws
      DSErr, IOException, VRDException {

      Transaction transaction;
      DriverCache cache;
      int callerHandle = 0;
      int len = 0;
      // If no complete transaction is found, this starting offset is what gets returned as the
      // next offset.
      long curPosition = this.startingOffset;
      boolean getResults = false;
      Element root = NdsDtd.createDoc("input");
      Document doc = root.getOwnerDocument();

      // Get the cache shared lock for the duration of this routine.

      if(!DriverCache.lock(this.driverEntryID))
      {
        // The lock is not obtained here, so no cache object is created and the request fails.
        throw new DSErr(-162);
      }
      try
      {
        cache = new DriverCache(this.driverEntryID,
          EngineTrace.staticTracer);
        cache.setCheckAbort(this);
        cache.setAutoAbort(false);
        // The cache reader begins at the client-supplied offset rather than at the start of the
        // cache.
        cache.setStartPosition((long)this.startingOffset);

        // Stops after transactionCount complete transactions, as soon as the cache has no more
        // data, or when the read is aborted.
        while(this.transactionCount > 0L && !abort())
        {
          // A transaction with data but no end event yet is still passed to readTransaction, which
          // waits for the rest of it.
          transaction = cache.getTransaction();
          if(transaction.isDataAvailable())
          {
            readTransaction(transaction);

            // Only complete transactions are rendered, counted, and allowed to move curPosition; a
            // partial one leaves the next offset where it was.
            if(transaction.isEndTransaction())
            {
              buildXML(root, transaction);
              getResults = true;
              this.transactionCount--;


              // For example, with offset 100, a count of 2, one complete transaction ending at
              // 250, and then no more data, the loop ends and 250 is returned as the next offset.
              curPosition = transaction.getEndPosition();
            }

          }
          else
          {
            this.transactionCount = 0L;
          }
        }
      }
      finally{
        // Unlocking in finally releases the lock even when reading or buildXML throws.
        DriverCache.unlock(this.driverEntryID);
      }

      // The results are registered after the cache lock is released.

      if(getResults)
      {
        // The document is serialized only when at least one transaction was rendered; otherwise
        // the handle and length both stay 0.
        ByteArrayOutputStream  stream = new ByteArrayOutputStream();
        DOMWriter          writer = new DOMWriter(doc, stream,
          "UTF-8");
        writer.setWriteDeclaration(true);
        writer.setIndent(true);
        writer.write();
        writer.flush();
        stream.close();
        byte [] xml = stream.toByteArray();
        // The serialized XML is registered with the chosen timeout and the driver ID, and the
        // returned handle is what the client receives.
        callerHandle = DirXMLVerbs.registerResult(
         xml,
         this.timeoutPeriod,
         this.driverEntryID,
         16L);

        len = xml.length;
      }


      /* Build the output stream:
              the remote handle,
              the result document length,
              the next offset.
        */

      ByteArrayOutputStream  outStream = new ByteArrayOutputStream(12);

      // The reply is three 32-bit values totalling 12 bytes: handle, XML length, next offset. The
      // offset is narrowed to int.
      DSWire.WPutInt32( outStream, callerHandle);
      DSWire.WPutInt32( outStream, len);
      DSWire.WPutInt32( outStream, (int)curPosition);
      outStream.close();
      return outStream.toByteArray();
    }

    private byte [] version1(InputStream wire) throws
          DSErr, IOException {

      Transaction transaction;

      // Get the persistentId
      String persistentId = DirXMLVerbs.WGetUTF8String(wire);

      // Get the cache shared lock for the duration of this routine.

      if(!DriverCache.lock(this.driverEntryID)) {
        throw new DSErr(-162);
      }

      try {
        DriverCache cache = new DriverCache(this.driverEntryID,
          EngineTrace.staticTracer);

        cache.setCheckAbort( this );
        cache.setAutoAbort(false);
        cache.setStartPosition((long)this.startingOffset);

        long topOfTxn;
        // A persistent ID requires a full scan to locate its transaction. That scan consumes the
        // first cache reader, so a fresh reader is positioned at the found start.
        if (persistentId!=null && persistentId.length()!=0) {
          topOfTxn= findTransaction(persistentId, cache);
          if (topOfTxn==-1) {
            // The DSErr is thrown when no complete transaction in the cache has an end event whose
            // ID equals persistentId.
            throw new DSErr(-602);
          }
          cache = new DriverCache(this.driverEntryID,
          EngineTrace.staticTracer);

          cache.setCheckAbort( this );
          cache.setAutoAbort(false);
          cache.setStartPosition(topOfTxn);
        }
        else {
          topOfTxn = this.startingOffset;
        }

        // Counting starts at the matched transaction itself, so a count of 1 covers exactly that
        // transaction.
        long curPosition = topOfTxn;

        while(this.transactionCount > 0L)
        {
          // Unlike version0, which just stops reading, an abort here fails the request with -750.
          if( abort() ) {
            throw new DSErr(-750);
          }
          transaction = cache.getTransaction();
          if(transaction.isDataAvailable())
          {
            readTransaction( transaction );

            if(transaction.isEndTransaction())
            {
              this.transactionCount--;
              curPosition = transaction.getEndPosition();
            }

          }
          else
          {
            this.transactionCount = 0L;
          }
        }

        // The gap curPosition - topOfTxn is the byte span covered by the complete transactions
        // read above.
        if (curPosition-topOfTxn<0) {
          return null;
        }
        // When the span starts at offset 0, a cache input stream skips the span and commits. For
        // any other start, a header built by constructIgnoreHeader for the span's length is
        // written at topOfTxn.
        if (topOfTxn==0) {
          // Move the CacheInputStream to curPosition.

          CacheInputStream cacheStream = new CacheInputStream( this.driverEntryID );

          cacheStream.setCheckAbort( this );
          cacheStream.skip(curPosition-topOfTxn);
          cacheStream.commit();
        }
        else {
          cache.writeBytes(DSEEventInfo.constructIgnoreHeader(
                                          curPosition-topOfTxn),topOfTxn);
        }

        return null;
      }
      finally{
        DriverCache.unlock(this.driverEntryID);
      }
    }

    /**
     * Reads a full transaction from the cache.
     */
    private void readTransaction( Transaction txn ) throws
          IOException, DSErr {
      // Loops until the transaction has its end event or the engine is shutting down.
      while(!abort() && !txn.isEndTransaction()) {
        // getEvent returning false means no event could be taken yet. The method returns early if
        // no data remains and otherwise polls again every 100 ms.
        while(!txn.getEvent()) {
          if(!txn.isDataAvailable()) {
            return;
          }
          if( abort() ) {
            // An abort during the wait fails with -750, while an abort between events simply ends
            // the outer loop.
            throw new DSErr(-750);
          }
          try {
            Thread.sleep(100);
          }
          catch(final InterruptedException ie) {
            // Do nothing.
          }
        }
      }
    }

    /**
     * Builds an XML input document inside 'root' describing the operation
     * that is stored in 'txn'.
     * @throws VRDException
     */
    private void buildXML(
          Element root,
          Transaction txn)
          throws VRDException {

      DSEEventInfo info;

      // A transaction without an end event contributes nothing to the document.
      DSEEventInfo endTxn = txn.getEndTransaction();

      if(endTxn == null) {
        return;
      }

      // The end event is rendered first, under root. The elements it returns become the parent for
      // every other event in the transaction.
      Element [] operation = {root};

      Element [] result = endTxn.toXML(
        this.context,
        this.driverDN,
        EngineTrace.staticTracer,
        operation,
        endTxn,
        true);

      if(result == null || result.length < 1) {
        return;
      }

      // The iteration stops at the end event itself, so only the events before it are rendered.
      Iterator iter = txn.iterator();
      while(iter.hasNext()) {

        info = (DSEEventInfo) iter.next();
        if(info == endTxn) {
          break;
        }

        // Each earlier event is rendered into the elements produced by the end event, with the end
        // event passed as context.
        Element [] modifies = info.toXML(
          this.context,
          this.driverDN,
          EngineTrace.staticTracer,
          result,
          endTxn,
          true);

        // If we got something and it is a sensitive attribute value, remove
        // the content within the value elements and replace it with a comment
        // saying the contents have been suppressed.

        if(modifies == null || info.getAttrValue() == null) {
          continue;
        }
        // Sensitivity is decided by the attribute name of the event's value; only the elements
        // this event produced are stripped.
        if(Driver.isSensitiveAttr(info.getAttrValue().getAttrName()))
        {
          stripValues(modifies);
        }
      }
    }

    /**
     * Strips all content from within Value elements and replaces it with a
     * message saying the content has been stripped.
     */
    private void stripValues(Element [] elements) {
      NodeList valueList;
      Element value;
      // Each given element is searched for value elements in no namespace.
      for(int i = 0; i < elements.length; i++) {
        valueList = XdsUtil.getElementsByTagNameNS(
          elements[i],
          null,
          "value");
        // The loop runs until item(k) returns null, which a DOM NodeList does past its last index.
        for(int k = 0; (value =
            (Element)valueList.item(k)) != null; k++)
        {
          XdsUtil.removeAllChildren(value);
          value.appendChild(value.getOwnerDocument().createComment(
            " content suppressed "));
        }
      }
    }

    private long findTransaction( String persistentId, DriverCache cache ) throws IOException, DSErr {
      // Stays -1 unless a complete transaction is read; only the early return can yield a real
      // start position.
      long topOfTxn = -1;
      Transaction transaction;
      do {
        if( abort() ) {
          throw new DSErr(-750);
        }
        transaction = cache.getTransaction();

        // Transactions without an end event are read but never matched.
        if( transaction.isDataAvailable() ) {
          readTransaction( transaction );
          if(transaction.isEndTransaction()) {
            topOfTxn = transaction.getStartPosition();
            DSEEventInfo endTxn = transaction.getEndTransaction();
            // The first complete transaction whose end event ID equals persistentId wins, and its
            // start offset is returned. A null event ID never matches.
            if (endTxn.getEventID()!=null && (endTxn.getEventID()).equals(persistentId)) {
              return topOfTxn;
            }
          }

        }
      }
      while( transaction.isDataAvailable() );
      return -1;
    }

    /**
     * Returns true if we should abort our operation, false otherwise.
     */
    public boolean abort() {
        // Abort depends only on the engine shutting down; there is no per-request cancel.
        return DirXML.isShuttingDown();
    }
}
