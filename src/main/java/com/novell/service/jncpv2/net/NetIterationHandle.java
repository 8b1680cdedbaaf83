package com.novell.service.jncpv2.net;

import com.novell.service.jncp.NSIException;
import com.novell.service.session.SessionException;

import java.io.Serializable;

/**
 * Class that represents the iteration handle used during a sequential
 * iteration using the NetService.
 *
 * Begin<--> More <--> End
 *
 * Begin   - moreIterations() == true,  value is not -1
 * More    - moreIterations() == true,  value is not -1
 * End     - moreIterations() == false, value is -1
 */
public final class NetIterationHandle implements Serializable 
{
	/**
     * Indicates no more iterations
     */
    public static final int NO_MORE_ITERATIONS = -1;

	/**
     * ncp service
     */
	private NetService service;

	/**
     * current operation
     */
	private int operation;

	/**
     * current handle
     */
	private int handle;

	/**
     * constructor, starts with no open iteration
     */
	 public NetIterationHandle(NetService service, int operation) 
	 {
		 this.service = service;
		 this.operation = operation;
		 // Starting at -1 means closing or finalizing before any setValue() makes no service call.
		 handle = NO_MORE_ITERATIONS;
	 }

	/**
     * finalize method, will close an open iteration
	 */
	 public void finalize() 
		throws SessionException 
	 {
		 try 
		 {
		   if (!moreIterations())
			 return;
		   
		   service.closeIteration(handle, operation);
		 } 
		 catch (SessionException se)
		 {
			 // The SessionException is kept as the root cause.
			 NSIException nsie = new NSIException();
			 nsie.setRootCause(se);
			 throw nsie;
		 }
	 }

	/**
     * Close an iteration
     *
     * @exception NSIException Network Service Exception
	 */
	public void closeIteration() 
		throws NSIException
	{
		try 
		{
		  if (!moreIterations())
			return;
		  
		  service.closeIteration(handle, operation);
		  // Reset only after a successful close so a later closeIteration() or finalize() does not
		  // close it again. If the close throws, the handle keeps its value and still reads as
		  // open.
		  handle = NO_MORE_ITERATIONS;
		}
		catch (SessionException se)
		{
		  NSIException nsie = new NSIException();
		  nsie.setRootCause(se);
		  throw nsie;
		}
	}

	/**
     * set handle value
	 */
	public void setValue(int val) 
	{
		handle = val;
	}
	
	/**
     * get handle value
	 */
	public int getValue() 
	{
	  return handle;
    }
    
	/**
     * some more iteration?
	 */
	public boolean moreIterations() 
	{
		// Only -1 means finished; any other value, including 0 or other negatives, counts as an
		// open iteration.
		if (handle == NO_MORE_ITERATIONS)
			return false;
		return true;
	}
}
