package com.novell.nds.dirxml.engine;

import com.novell.nds.dhutil.DDSServ;
import com.novell.nds.dhutil.DSErr;
import com.novell.nds.dirxml.util.DxWire;
import com.novell.nds.dirxml.util.XdsDN;
import com.novell.nds.wire.DSWire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import novell.jclient.JCContext;
import novell.jclient.JCException;
import novell.jclient.JCIntegerValue;
import novell.jclient.JCReadFilter;
import novell.jclient.JCValue;
import novell.jclient.JClient;

/**
 * This class contains various utility methods for the engine.
 */

public abstract class MiscDS
{
	/**
	 * Creates local context.
	 *
	 * @return the local context
	 * @exception DSErr
	 *                thrown on error
	 */

	public static JCContext createLocalContext()
		throws DSErr, JCException
	{
		// The separator string passed here is the same one getTreeName uses to format its result,
		// so the tree name comes back in the syntax this context expects.
		JCContext context = new JCContext(
			0, getTreeName(), "00.\\+=*'");

		context.setLocal(0);

		context.authenticate();

		return context;
	}


	/**
	 * Gets treeName.
	 *
	 * @return the treeName
	 * @exception DSErr
	 *                thrown on error
	 */

	public static String getTreeName()
		throws DSErr
	{
		DDSServ.ServerInfo serverInfo = DDSServ.getServerInfo(
			false, false);
		char[] seps = "10..+=*\\".toCharArray();
		XdsDN serverDN = new XdsDN(serverInfo.getDN(), seps);

		// A server DN without a tree component cannot name a tree, so this fails with -632 rather
		// than returning a partial name.
		if (!serverDN.hasTreeName())
			throw new DSErr(-632);
		// Returns only the first fragment of the DN, re-rendered with the separator set that
		// createLocalContext also uses.
		return serverDN.getDNFragment("00.\\+=*'".toCharArray(), 0, 1, false);
	}

	/**
	 * Gets driver state.
	 * 
	 */
	public static int getDriverState(
		JCContext ctx, 
		long driverDS) 
		throws DSErr {
		String driverDN = null;
		try {
			driverDN = DDSServ.getLocalEntryName(driverDS, 0);

			// Works on a duplicate so the caller's context is never freed; the finally block
			// releases only this copy.
			ctx = ctx.duplicate();
			try {
				// send the message to the driver object
				int majorVersion = 1;
				int minorVersion = 0;
				int oper = 3;

				ByteArrayOutputStream outStream =
					new ByteArrayOutputStream(538);
				DSWire.WPutInt32(outStream, majorVersion);
				DSWire.WPutInt32(outStream, minorVersion);
				DSWire.WPutInt32(outStream, oper);
				DSWire.WPutString(outStream, driverDN);
				byte[] requestData = outStream.toByteArray();
				// The reply holds a single 32-bit state value, so four bytes is enough.
				byte[] replyData = new byte[4];

				int result = JClient.ndsRequest(
					ctx,
					121,
					requestData.length,
					requestData,
					replyData.length,
					replyData);

				// get the response from the reply
				ByteArrayInputStream inStream =
					new ByteArrayInputStream(replyData, 0, result);
				return DSWire.WGetInt32(inStream);

			} finally {
				ctx.free();
				ctx = null;
			}

		} catch (Throwable t) {
			// driverDN stays null if the name lookup itself failed, so the log entry may carry no
			// DN.
			StatusLog.logError(9095, driverDN, t);
			throw translateException(t);
		}
	}

	/**
	 * Sets driver state.
	 * 
	 * @param ctx
	 * @param driverDS
	 * @param stateKeyword
	 * @throws DSErr
	 *  
	 */
	public static void setDriverState(
		JCContext ctx, 
		long driverDS, 
		int stateKeyword) 
		throws DSErr 
	{
		String driverDN = null;
		try  {
			driverDN = DDSServ.getLocalEntryName(driverDS, 0); 
			ctx = ctx.duplicate();
			try {
				// send the message to the driver object
				int majorVersion = 1;
				int minorVersion = 0;
				int oper = 3;

				ByteArrayOutputStream outStream =
                    new ByteArrayOutputStream(538);
				DSWire.WPutInt32(outStream, majorVersion);
				DSWire.WPutInt32(outStream, minorVersion);
				DSWire.WPutInt32(outStream, oper);
				// The state keyword goes ahead of the DN; the order matters because the receiver
				// reads the fields positionally.
				DSWire.WPutInt32(outStream, stateKeyword);
				DSWire.WPutString(outStream, driverDN);
				byte[] requestData = outStream.toByteArray();
				byte[] replyData = new byte[4];

				// The reply content and length are not checked; only an exception from the request
				// counts as failure.
				JClient.ndsRequest(
					ctx,
					120,
					requestData.length,
					requestData,
					replyData.length,
					replyData);
			} finally {
				ctx.free();
				ctx = null;
			}
		} 
		catch (Throwable t) {
			StatusLog.logError(9096, driverDN, t);
			throw translateException(t);
		}
	}

	/*
	 * Dependencies: NONE Functionality: Get the DirXML-DriverStartOption
	 * setting from the driver object.
	 */
	public static int getDriverStartOption(
		JCContext ctx, 
		long driverDS) 
		throws DSErr 
	{
		try {
			// Open the context
			ctx = ctx.duplicate();
			try {
				// Set the context to the driver object instance
				ctx.setEntryID(driverDS);

				// Get the DirXML-DriverStartOption attribute
				JCReadFilter readFilter = new JCReadFilter();
				String[] attrNames = new String[1];
				attrNames[0] = "DirXML-DriverStartOption";
				readFilter.attributeNames = attrNames;
				JCValue[] values =
					JClient.readEntry(ctx, 1L, readFilter);

				// Only the first value is used; if the attribute has several values, the rest are
				// ignored.
				return (int)((JCIntegerValue)values[0]).toNumber();
			} catch (JCException e) {
				// JCException: -603 == NoSuchAttribute
				if (e.getErrorCode() == -603)
					return 0;
				throw e;
			} finally {
				// Close the context
				ctx.free();
				ctx = null;
			}
		} catch (Throwable t) {
			// Log the Error
			String driverDN = null;
			try {
				// The DN is looked up only for the log, and a lookup failure is swallowed so the
				// original error is the one rethrown.
				driverDN = DDSServ.getLocalEntryName(driverDS, 0);
			} catch (Throwable t2) {
				// Ignore Exception on DN lookup
			}
			StatusLog.logError(9097, driverDN, t);
			throw translateException(t);
		}
	}


   /**
    * Resyncs a driver.
    */

	public static void resyncDriver(
		JCContext ctx,
		long driverDS,
		int action)
		throws DSErr
	{
		String driverDN = null;
		String subject = null;
		long lastReplicationHistory = 0;
		// Result defaults to 7 and is changed to 4 only in the catch block, so the finally log
		// records which of the two outcomes happened.
		int result = 7;

		try
		{
			driverDN = DDSServ.getLocalEntryName(driverDS, 0);

			ctx = ctx.duplicate();
			try
			{
				DxWire driverSetWire = new DxWire();

				DxWire.DxWireData wireData =
					driverSetWire.constructResyncDriver(driverDN, action);

				byte[] replyData = new byte[wireData.getResponseSize()];
				JClient.ndsRequest(
					ctx,
					wireData.getVerb(),
					wireData.getRequestData().length,
					wireData.getRequestData(),
					replyData.length,
					replyData);
			} finally
			{
				ctx.free();
				ctx = null;
			}
		} catch (Throwable t)
		{
			StatusLog.logError(9098, driverDN, t);
			result = 4;
			subject = t.getMessage();
			lastReplicationHistory = 9010L;
			throw translateException(t);
		} finally
		{
			// Runs on both success and failure, so every resync attempt leaves one persistent
			// event.
			PersistentLog.logEvent(
				32,
				result,
				driverDN,
				1L,
				null,
				null,
				null,
				subject,
				0,
				lastReplicationHistory);
		}

	}

	/**
	 * This will update the DirXML-TimeStamp attribute. 
	 */
	static void updateDirXMLTimeStamp(
		JCContext context,
		long remoteMetaDS,
		Date timeStamp)
	throws DSErr
	{
		try {
			context = context.duplicate();
			try {
				int majorVersion = 4;
				int minorVersion = 0;
				
				ByteArrayOutputStream outStream = new ByteArrayOutputStream(24);
				DSWire.WPutInt32(outStream, majorVersion);
				DSWire.WPutInt32(outStream, minorVersion);
				// Both values are cut to 32 bits: the entry ID is truncated, and the timestamp
				// becomes whole seconds, e.g. 1500000000999 ms becomes 1500000000.
				DSWire.WPutInt32(outStream, (int)remoteMetaDS);
				DSWire.WPutInt32(outStream, (int)(timeStamp.getTime()/1000));
				
				byte[] requestData = outStream.toByteArray();
				byte[] replyData = new byte[4];
				
				JClient.ndsRequest (
					context,
					120,
					requestData.length,
					requestData,
					replyData.length,
					replyData);
			}
			finally {
				context.free();
				context = null;
			}
		}
		catch (Throwable t) {
			// getEntryDN never throws, so logging here cannot hide the original exception.
			StatusLog.logError(9099, getEntryDN(remoteMetaDS), t);
			throw translateException(t);
		}
	}

	/**
	 * Gets the driver set EntryID
	 */
	public static long getDriverSetID(JCContext ctx) throws DSErr 
	{
		try {
			ctx = ctx.duplicate();
			try {
				// send the message to the driver object
				int majorVersion = 2;
				int minorVersion = 0;
				int oper = 3;
				
				ByteArrayOutputStream outStream =  new ByteArrayOutputStream(12);
				DSWire.WPutInt32(outStream, majorVersion);
				DSWire.WPutInt32(outStream, minorVersion);
				DSWire.WPutInt32(outStream, oper);
				byte[] requestData = outStream.toByteArray();
				// The reply buffer size limits how long the returned DN string can be.
				byte[] replyData = new byte[514];

				int result = JClient.ndsRequest(
					ctx, 
					121,
					requestData.length,
					requestData,
					replyData.length,
					replyData);
				
				ByteArrayInputStream inStream = 
					new ByteArrayInputStream(replyData, 0, result);
				
				String objectDN = DSWire.WGetString(inStream);
				return DDSServ.getLocalEntryID(objectDN);
			}
			finally {
				ctx.free();
				ctx = null;
			}
		}
		catch (Throwable t) {
			StatusLog.logError(9100, t);			
			throw translateException(t);
		}
	}


	// A convenience method for returning the entry DN for the given EntryID. 
	// If there is an error in reading the DDS in then the string returned 
	// will be of the form: "EID=<entryID>"
	public static String getEntryDN(long entryID) {
		try {
			return DDSServ.getLocalEntryName(entryID, 0);
		}
		catch (Throwable t) {
			// Any failure, including a bad ID, gives a placeholder such as "EID=42" instead of an
			// exception.
			return "EID=" + Long.toString(entryID);
		}
	}


	// A convenience method for returning the entry RDN for the given EntryID. 
	// If there is an error in reading the DDS in then the string returned 
	// will be of the form: "EID=<entryID>"
	public static String getEntryRDN(long entryID) {
		try {
			String rdnPart, rdn = DDSServ.getLocalEntryName(entryID, 16);
			char[] rdnSep = "10.\\+=*'".toCharArray();
			XdsDN dn = new XdsDN(rdn, rdnSep);
			rdnPart = dn.getName(rdnSep);
			// rdnSep[4] is the '+' character, so an RDN made of several values is returned in the
			// first syntax; otherwise the name is rendered again with the second separator set.
			if (rdnPart.indexOf(rdnSep[4]) != -1)
				return rdnPart;
			else
				return dn.getName("00.\\+=*'".toCharArray());
		}
		catch (Throwable t) {
			return "EID=" + Long.toString(entryID);
		}
	}


	/**
	 * Translates any exception into a DSErr. JClient throws JCExceptions,
	 * which are converted using their error code.
	 */
	static DSErr translateException(Throwable t) {
		// Anything that is neither a JCException nor a DSErr becomes error -641, so callers only
		// ever see DSErr.
		if (t instanceof JCException)
			return new DSErr(((JCException)t).getErrorCode());
		else if (t instanceof DSErr)
			return (DSErr)t;
		else
			return new DSErr(-641);
	}

}
