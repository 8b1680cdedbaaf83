package com.novell.idm.driver;

import com.novell.nds.dirxml.driver.XmlCommandProcessor;
import com.novell.nds.dirxml.driver.XmlDocument;
import com.novell.xml.dom.DOMQuery;
import com.novell.xml.xpath.NodeSet;

import jdbm.helper.Tuple;

import org.w3c.dom.Document;

/**
 * Drains the persistent queue one record at a time and submits each to the engine; runs on the
 * calling thread until the shim reports shutdown.
 */
public class PublisherConsumer {

	private JDBMHelper jdbm;
	private ComposerPublicationShim comp;
	private XmlCommandProcessor comProc;

	public PublisherConsumer( ComposerPublicationShim comp,
			JDBMHelper jdbmHelper,
			XmlCommandProcessor comProc ) {

		jdbm = jdbmHelper;
		this.comp = comp;
		this.comProc = comProc;
	}

	public void monitor () {
		while ( false == comp.isShutdown() ) {
			try {

				Tuple lfirst = null;
				// Queue reads, writes and removals all lock mSemaphore, the same lock the producer
				// holds while adding records.
				synchronized ( comp.mSemaphore ) {
					lfirst = jdbm.getFirst();
				}
				if ( lfirst == null ) {

					synchronized ( comp.mSemaphore ) {
						comp.trace.trace( "PublisherShim\\PublisherConsumer: Hung on wait notification",
								5);
						// Waits with no timeout, so only a notifyAll on mSemaphore wakes this
						// thread; a stop that came before the lock was taken is seen here.
						if ( false == comp.isShutdown() && jdbm.getFirst() == null ) {
							comp.mSemaphore.wait();
						}
					}
					if ( comp.isShutdown() == true ) {
						comp.trace.trace( "PublisherShim\\PublisherConsumer: found Shutdown = true",
								5 );
					}
					continue;
				}

				/*
	             * Since we have an object in the queue lets get it out.
				 */
				String lQueuedXml = ( String ) lfirst.getValue();
				XmlDocument xmlDoc = new XmlDocument( lQueuedXml );
				comp.trace.trace( "PublisherShim\\PublisherConsumer: "  + xmlDoc, 3  );

				boolean retry = true;
				while (retry == true) {

					retry = false;

					XmlDocument returnDoc;

					// Wraps the parsed DOM in a fresh XmlDocument on every attempt, so each retry
					// submits the same command again.
					returnDoc = comProc.execute(new XmlDocument(xmlDoc.getDocument()), comp);

					// Parse the result of the command
					Document doc = returnDoc.getDocument();

					/*
					 * This is where we check the result from the DirXML
					 * engine.  If there is an error and it is not retry
					 * or an error we just treat it the same as success
					 */
					DOMQuery lQuery = new DOMQuery("nds/output/status/@level");
					NodeSet lsetLevel = lQuery.evaluate(doc);

					// With no status level in the reply, the record counts as processed and is
					// removed.
					if (!lsetLevel.isEmpty()) {
						if (lsetLevel.first().getNodeValue().equals("retry")) {
							retry = true;
							synchronized ( comp.mSemaphore ) {

								// Pauses up to 30 seconds between retries; a notifyAll from the
								// producer ends the pause early.
								comp.mSemaphore.wait(30000);
							}

							if ( false == comp.isShutdown() ) {
								continue;
							}
							else {
								// We have been shutdown, so just break.
								break;
							}

						}
						else if (lsetLevel.first().getNodeValue().equals("error")) {

							comp.trace.trace( "PublisherShim\\PublisherConsumer: DirXML returned Error" , 3);
						}
						else if (lsetLevel.first().getNodeValue().equals("fatal")) {

							comp.trace.trace( "PublisherShim\\PublisherConsumer: DirXML returned FATAL" , 3);

							// OK we had a fatal error for this object so there
							// lets shutdown all work and just quite.
							comp.stop();

						}
					}

					synchronized ( comp.mSemaphore ) {
						try {

							comp.trace.trace( "PublisherShim\\PublisherConsumer: Removing Record " + lfirst.getKey(),
									5 );
							// Removal and commit happen under the lock so that a producer put
							// cannot land between them.
							if ( jdbm.remove((Long)lfirst.getKey() ) == null ) {
								comp.trace.trace( "PublisherShim\\PublisherConsumer: Could not remove record " +
										lfirst.getKey(),
								5 );
							}
						}
						catch (Exception e) {
							comp.trace.trace( "PublisherShim\\PublisherConsumer: Exception Caught removeing Record "+ lfirst.getKey(),
									5 );
							comp.trace.trace( e.getMessage() );
						}
						jdbm.commit();
					}
				}
			}
			catch ( Exception e ) {
				// Any failure, including a non-String value or unparsable XML, is only traced; the
				// record is not removed and will be read again on the next pass, after a pause.
				comp.trace.trace( "PublisherShim\\PublisherConsumer: Caught Exception " +                             e.getMessage(), 3);
				synchronized ( comp.mSemaphore ) {
					try {
						if ( false == comp.isShutdown() ) {
							comp.mSemaphore.wait(30000);
						}
					}
					catch ( InterruptedException ie ) {
						comp.trace.trace( "PublisherShim\\PublisherConsumer: Pause interrupted", 5 );
					}
				}
			}
		}
		comp.trace.trace( "PublisherShim\\PublisherConsumer: Received Shutdown Notification", 5);
	}
}
