/*
 * Runs as a polling thread that feeds the queue PublisherConsumer drains. Each pass calls a
 * configured Composer web service method and splits a non-empty reply into single-element
 * documents with InputDocumentAtomizer. It writes each one into the JDBM store under the shared
 * mSemaphore lock, commits it and wakes the consumer with notifyAll. It then waits one polling
 * interval before the next call, until the shim reports shutdown.
 */
package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.XmlDocument;

import org.w3c.dom.Document;

public class PublisherProducer extends Thread {


	private JDBMHelper jdbm;
	private ComposerPublicationShim pShim;
	private String publisherGetEventsMethod;

	public PublisherProducer ( ComposerPublicationShim pShim, JDBMHelper jdbm ) {
		this.jdbm = jdbm;
		this.pShim = pShim;
		// Read once at construction, so every poll calls this same service method.
		publisherGetEventsMethod = this.pShim.driverParams.get("ComposerServicePublisherGetEventsMethodName").toString();
	}

	@Override
	public void run() {
		// Built once and reused as the request body on every poll.
		Document lWSDoc = pShim.composerService.CreateDocFromString("<root/>");
		while ( false == pShim.isShutdown() ) {
			Document lReturnDoc = null;
			try {
				pShim.trace.trace("PublisherShim\\PublisherProducer: run() calling Composer WebService: " 
						+ publisherGetEventsMethod, 3);
				// If the call throws, lReturnDoc stays null and the pass ends in the error branch
				// below, which sleeps one interval.
				lReturnDoc = pShim.composerService.callComposerService( lWSDoc, publisherGetEventsMethod );
			}
			catch ( Exception e ) {
				pShim.trace.trace( "PublisherShim\\PublisherProducer: WebService threw exception", 5 );

			}
			// These three checks only trace why a reply will be treated as an error; they do not
			// change control flow.
			if ( null == lReturnDoc ) {
				pShim.trace.trace( "PublisherShim\\PublisherProducer: lReturnDoc = null" );
			}
			if ( null != lReturnDoc && null == lReturnDoc.getDocumentElement() ) {
				pShim.trace.trace( "PublisherShim\\PublisherProducer: lReturnDoc.getDocumentElement() = null");
			}
			if ( null != lReturnDoc && null != lReturnDoc.getDocumentElement() &&
					!lReturnDoc.getDocumentElement().hasChildNodes() ) {
				pShim.trace.trace( "PublisherShim\\PublisherProducer: lReturnDoc.getDocumentElement().hasChildNodes()" );

			}
			// Only a non-null reply whose root element has at least one child is queued; anything
			// else goes to the else branch.
			if ( null != lReturnDoc && null != lReturnDoc.getDocumentElement() &&
					lReturnDoc.getDocumentElement().hasChildNodes()) {

				try {

					pShim.trace.trace("PublisherShim\\PublisherProducer: " + publisherGetEventsMethod + " Returned",
							3  );
					pShim.trace.trace( new XmlDocument( lReturnDoc ), 5 );
					InputDocumentAtomizer lAtom = new InputDocumentAtomizer( lReturnDoc );

					Document lNewDoc;
					/*
					 * As long as we do not get a null document continue
					 */
					while ( ( lNewDoc = lAtom.constructSingleInputElementDocument() ) != null) {
						try {

							XmlDocument xmlDoc = new XmlDocument( lNewDoc );
							pShim.trace.trace( "PublisherShim\\PublisherProducer: Atomized Document", 3 );
							pShim.trace.trace( xmlDoc, 5 );
							// Put and commit share the lock the consumer takes to read and remove
							// records, so it never sees a half-written entry.
							synchronized ( pShim.mSemaphore ) {
								jdbm.put(xmlDoc.getDocumentString());
								// Committed at once, so a queued event outlives a restart.
								jdbm.commit();
							}

						}
						catch ( Exception e ) { }
						// Runs after every element, even one whose put failed, ending the
						// consumer's untimed wait.
						synchronized ( pShim.mSemaphore ) {
							pShim.mSemaphore.notifyAll();
						}
					}

					pShim.trace.trace("PublisherShim\\PublisherProducer: *******************" ,3 );
					pShim.trace.trace("PublisherShim\\PublisherProducer: waiting to poll ..." ,3 );
					synchronized ( pShim.mSemaphore ) {
						// Waits on the shared lock rather than sleeping, so any notifyAll on
						// mSemaphore ends the polling delay early; the interval is cast to int.
						// A stop that came while polling is seen here.
						if ( false == pShim.isShutdown() ) {
							pShim.mSemaphore.wait(( int ) pShim.getPublisherPollingInterval() );
						}
					}

					if ( pShim.isShutdown() == true ) {
						pShim.trace.trace( "PublisherShim\\PublisherProducer: found shutdown = true", 5);
					}
				}
				catch ( Exception e ) {
					// An exception here skips the polling wait, so the next call follows at once.
					pShim.trace.trace( "PublisherShim\\PublisherProducer: exception caught" + e.getMessage(), 5 );
				}
			}
			else {
				pShim.trace.trace( "PublisherShim\\PublisherProducer: getEvents returned error", 5 );
				if ( lReturnDoc != null ) {
					pShim.trace.trace( " "  + lReturnDoc ,3 );
				}
				else {
					pShim.trace.trace( "PublisherShim\\PublisherProducer: returned null document", 5 );
				}
				try {
					// A plain sleep, so notifyAll cannot cut it short and a stop is noticed only
					// once it ends.
					Thread.sleep( pShim.getPublisherPollingInterval() );
				}
				catch ( Exception e ) {}
			}
		}
		pShim.trace.trace("PublisherShim\\PublisherProducer: Received Shutdown Notification", 5);

	}

}
