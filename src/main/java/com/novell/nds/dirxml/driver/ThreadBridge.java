package com.novell.nds.dirxml.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Bridge two threads, allowing one to have a method invoked on the other.
 * The thread calling open() runs the methods handed over by call() until
 * close() is called; call() waits for the result or exception.
 */
public class ThreadBridge {

  /**
   * All fields are read and written only while holding this object's monitor.
   */
  private boolean isOpen = false;
  private Object remoteObject = null;
  private Method remoteMethod = null;
  private Object[] remoteArgs = null;
  private Object remoteResult = null;		// return value of remote call
  private Throwable remoteException = null;	// thrown from remote call
  private boolean isCalling = false;		// a call() has handed over work and not yet taken its result

  public synchronized void close() {

	isOpen = false;				// going down
	notifyAll();
  }

  public synchronized void open() {
	// runs calls handed over by call() on this thread until close()

	isOpen = true;
	// Wakes a call() that handed over work before open() started.
	notify();				// useful if someone's waiting
	while (isOpen) {

		// A non-null method marks a pending call; it is cleared after running so the same call is
		// not run twice.
		if (remoteMethod != null) {

			try {
				remoteResult = null;
				remoteException = null;
				remoteResult = remoteMethod.invoke(remoteObject,remoteArgs);
			}
			catch (Throwable ouch) {

				remoteException = ouch;
			}
			remoteObject = null;
			remoteMethod = null;
			remoteArgs = null;
			notifyAll();			// caller catches here ...
		}

	    // wait releases the monitor so call() can hand over work; interrupts are ignored and
	    // isOpen is checked again.
	    try { wait(); } catch (InterruptedException ie) {}
	}
  }

  public synchronized Object call(Object obj, Method m, Object[] args) throws InvocationTargetException, InterruptedException
  {
	while (isCalling) wait();	// one call at a time
	isCalling = true;
	remoteObject = obj;
	remoteMethod = m;
	remoteArgs = args;

	remoteResult = null;
	remoteException = null;


	notifyAll();
	try {
		// the method is cleared once it has run; any other wake-up, close() included, waits on
		while (remoteMethod != null) wait();
	} finally {
		isCalling = false;
		notifyAll();
	}

	if (remoteException != null)
	{
		Throwable exn = remoteException;
		remoteException = null;
		// Exceptions thrown by the target already arrive as InvocationTargetException; others,
		// such as access errors, are wrapped so the caller sees one type.
		if (exn instanceof InvocationTargetException) throw ((InvocationTargetException)exn);
		else throw (new InvocationTargetException(exn));		// wrap it
	}

	Object result = remoteResult;
	remoteResult = null;
	return result;
  }
}
