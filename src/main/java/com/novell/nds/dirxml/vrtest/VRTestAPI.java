package com.novell.nds.dirxml.vrtest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 *
 * VRTest testing interface.
 * <p>
 * This class provides an API right at the VRTest layer.
 */
public class VRTestAPI implements Constants, VRTestConstants
{
	/**
	 * Local host name.
	 */
	private final static String LOCAL_HOST = "localhost";
	
	/**
	 * Port offset for events.
	 */
	private final static int PORT_OFFSET = 1;
	
	/**
	 * Command/response channel for VRTest calls.
	 */
	private Socket commandResponseChannel = null;
	
	/**
	 * Command/response channel port number.
	 */
	private int commandResponsePort;
	
	/**
	 * Event channel for VRTest call-backs.
	 */
	private Socket eventChannel = null;
	
	/**
	 * Event channel port number.
	 */
	private int eventPort;
	
	/**
	 * Command/response mutual exclusion mutex.
	 */
	private Object commandResponseMutex = new short[0];
	
	/**
	 * The VRTest server to request commands and receive responses.
	 */
	private String host;
	
	/**
	 * The stream of commands to the VRTest server.
	 */
	private VRTestOutputStream toServer;
	
	/**
	 * Responses from the VRTest server.
	 */
	private VRTestInputStream fromServer;
	
	/**
	 * Contention control for find.
	 */
	public final Object findMutex = new short[0];
	
	/**
	 * Contention control for connection.
	 */
	public final Object connectMutex = new short[0];
	
	/**
	 * Event stream from the VRTest server.
	 */
	private VRTestInputStream events = null;
	
	/**
	 * The VRTest schema.
	 */
	private VRTestSchema schema;
	
	/**
	 * Constructor.
	 */
	public VRTestAPI ()
	{
		// The session starts closed: startSession opens both channels, and getSchema fills the
		// schema on first use.
		toServer = null;
		fromServer = null;
		schema = null;
	}
	
	/**
	 * Set port numbers.
	 * 
	 * @param basePort The command/response port number.
	 * @throws VRTestException If the base port was invalid.
	 */
	private void setPorts (int basePort) throws VRTestException
	{
		// The event port sits one above the base port, e.g. base 8090 gives command port 8090 and
		// event port 8091.
		if (isInvalidPortNum(basePort))
			throw new VRTestException(Errors.ParamOutOfRange("basePort", String.valueOf(basePort)));
		commandResponsePort = basePort;
		eventPort = commandResponsePort + PORT_OFFSET;
	}
	
	/**
	 * Validate the port number.
	 * 
	 * @param portNum The number to be validated.
	 */
	private static boolean isInvalidPortNum (int portNum)
	{
		// Accepts 0 to 65534 inclusive; 65535 is rejected because its event port would be 65536.
		return ((portNum < PORT_MIN) || (portNum > PORT_MAX - 1) );
	}
	
	/**
	 * Determine if a DNS host name lookup is required.
	 * 
	 * @param hostName The name of the host.
	 */
	private boolean hostLookupRequired (String hostName)
	{
		// Null or any case of "localhost" is replaced by this machine's own host name before
		// connecting.
		return ((hostName == null) || (hostName.equalsIgnoreCase(LOCAL_HOST)));
	}
	
	/**
	 * Look up the host name, setting the internal host name.
	 * 
	 * @param hostName The name of the host.
	 */
	private void setHostName (String hostName) throws IOException
	{
		if (hostLookupRequired(hostName)) {
			host = InetAddress.getLocalHost().getHostName();
		} else {
			host = hostName;
		}
	}
	
	/**
	 * Send a command to the command/response server socket.
	 * 
	 * @param encodedCommand The encoded command text.
	 * @return The response from the server.
	 */
	private String sendCommand (String encodedCommand) throws IOException
	{
		// The lock keeps each write paired with its own read; without it two threads could
		// interleave commands and each read the other's response.
		synchronized (commandResponseMutex) {
			// Checked under the lock, and endSession closes the channel under the same lock, so a
			// close cannot fall between this check and the write.
			if (commandResponseChannel == null)
				throw new IOException(Errors.SESSION_CLOSED);
			toServer.write(encodedCommand);
			return fromServer.read();
		}
	}
	
	/**
	 * Create an entry of a given class schema type.
	 * 
	 * @param className The name of the class being created.
	 * @param attributes The attributes to be assigned.
	 * 
	 * @return The handle assigned to the newly created object.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 * @throws IllegalArgumentException Violation of an API restriction.
	 */
	public long create (String className, VRTestAttributeList attributes)
		throws VRTestException, IOException
	{
		if (className == null)
			throw new IllegalArgumentException(Errors.NullParam("className"));
		if (attributes == null)
			throw new IllegalArgumentException(Errors.NullParam("attributes"));
		
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("CREATE");
		encoder.encodeString(className);
		encoder.encodeAttributes(attributes);
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		// Return types are compared by reference, so a branch only matches when the decoder hands
		// back these same literal instances; an equal but separate string falls to the last
		// branch.
		if (type == "ERROR") {
			// An error response holds two strings: the first is skipped and the second becomes the
			// exception message.
			decoder.getString();
			throw new VRTestException(decoder.getString());
		} else if (type == "HANDLE") {
			long handle = decoder.getHandle();
			// A handle the server reports as created is still checked locally before it reaches
			// the caller.
			if (VRTestHandle.IsInvalid(handle))
				throw new VRTestException(Errors.BadHandle(handle));
			return handle;
		} else {
			throw new VRTestException(Errors.UnsupportedReturnType(type));
		}
	}
	
	/**
	 * Delete an existing object given a handle.
	 *
	 * @param handle The handle of the object being deleted.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 */
	public void deleteByHandle (long handle) throws VRTestException, IOException
	{
		if (VRTestHandle.IsInvalid(handle))
			throw new VRTestException(Errors.BadHandle(handle));
		
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("DELETE");
		encoder.encodeHandle(handle);
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		if (type == "ERROR") {
			decoder.getString();
			throw new VRTestException(decoder.getString());
		} else if (type != "ACK") {
			throw new VRTestException(Errors.UnsupportedReturnType(type));
		}
	}
	
	/**
	 * Modify an existing object given a handle.
	 *
	 * @param handle The handle of the object being changed.
	 * @param attributes The replacement attributes.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 * @throws IllegalArgumentException Violation of an API restriction.
	 */
	public void modifyByHandle (long handle, VRTestAttributeList attributes)
		throws VRTestException, IOException
	{
		if (VRTestHandle.IsInvalid(handle))
			throw new VRTestException(Errors.BadHandle(handle));
		if (attributes == null)
			throw new IllegalArgumentException(Errors.NullParam("attributes"));
		
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("MODIFY");
		encoder.encodeHandle(handle);
		encoder.encodeAttributes(attributes);
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		if (type == "ERROR") {
			decoder.getString();
			throw new VRTestException(decoder.getString());
		} else if (type == "HANDLE") {
			long receiveHandle = decoder.getHandle();
			// A successful modify echoes the handle it was given; any other handle raises
			// HANDLE_MISMATCH.
			if (handle != receiveHandle)
				throw new VRTestException(Errors.HANDLE_MISMATCH);
		} else {
			throw new VRTestException(Errors.UnsupportedReturnType(type));
		}
	}
	
	/**
	 * Determine the client ID of this VRTest session.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 */
	public int getClientID () throws VRTestException, IOException
	{
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("GETCLIENTID");
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		if (type == "ERROR") {
			decoder.getString();
			throw new VRTestException(decoder.getString());
		} else if (type == "CLIENTID") {
			return decoder.getID();
		} else {
			throw new VRTestException(Errors.UnsupportedReturnType(type));
		}
	}
	
	/**
	 * Wait for an event from the VRTest system.
	 */
	public VRTestEvent waitForEvent () throws VRTestException, IOException
	{
		// Reads the separate event channel without taking the command lock, so it can block here
		// while commands proceed. Fields are decoded in fixed order: event type, handle, class
		// name, attributes, ID.
		VRTestDecoder decoder = new VRTestDecoder(events.read());
		VRTestEventType type = decoder.getEventType();
		long handle = decoder.getHandle();
		String className = decoder.getString();
		VRTestAttributeList attributes = decoder.getAttributes();
		int id = decoder.getID();
		
		return new VRTestEvent(type, handle, className, attributes, id);
	}
	
	/**
	 * Determine the attributes of an object given a handle.
	 * <p>
	 * An error response from the server yields an empty list.
	 */
	public VRTestAttributeList getAttributesByHandle (long handle)
		throws VRTestException, IOException
	{
		if (VRTestHandle.IsInvalid(handle))
			throw new VRTestException(Errors.BadHandle(handle));
		
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("GETATTRIBUTES");
		encoder.encodeHandle(handle);
		encoder.encodeAttributes(null);
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		// Unlike the other calls, an error is not thrown here; the caller gets the shared EMPTY
		// list and cannot tell a failure from an object with no attributes.
		if (type == "ERROR")
			return VRTestAttributeList.EMPTY;
		else if (type == "ATTRIBUTES")
			if (handle == decoder.getHandle())
			{
				// The string between the handle and the attributes is read and discarded to reach
				// the attribute list.
				decoder.getString();
				return decoder.getAttributes();
			}
			else
				throw new VRTestException(Errors.HANDLE_MISMATCH);
		else
			throw new VRTestException(Errors.UnsupportedReturnType(type));
	}
	
	/**
	 * Get the VRTest schema, fetching it from the server on first use.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 */
	public VRTestSchema getSchema ()
		throws VRTestException, IOException
	{
		// Cached after the first successful fetch; a failed fetch leaves it null, so the next call
		// asks the server again.
		if (schema == null) {
			getSchemaFromServer();
		}
		
		return schema;
	}
	
	/**
	 * Get the VRTest schema from the server.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 */
	private void getSchemaFromServer ()
		throws VRTestException, IOException
	{
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("GETSCHEMA");
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		if (type == "ERROR") {
			decoder.getString();
			throw new VRTestException(decoder.getString());
		} else if (type == "SCHEMA") {
			// The whole schema arrives as a single string and is handed to the VRTestSchema
			// constructor.
			schema = new VRTestSchema(decoder.getString());
		} else {
			throw new VRTestException(Errors.UnsupportedReturnType(type));
		}
	}
	
	/**
	 * Build a list of objects matching a filter specification.
	 * 
	 * @param className The filter class specification.
	 * @param filter The filter attribute specification.
	 * 
	 * @return The handle of the first matching object.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 */
	public long findFirst (String className, VRTestAttributeList filter)
		throws VRTestException, IOException
	{
		// Only the class name is required; the filter goes to the encoder as given, null included.
		if (className == null)
			throw new IllegalArgumentException(Errors.NullParam("className"));
		
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("FINDFIRST");
		encoder.encodeString(className);
		encoder.encodeAttributes(filter);
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		if (type == "ERROR") {
			decoder.getString();
			throw new VRTestException(decoder.getString());
		} else if (type == "HANDLE") {
			// Unlike create, this handle is returned without a VRTestHandle.IsInvalid check.
			return decoder.getHandle();
		} else {
			throw new VRTestException(Errors.UnsupportedReturnType(type));
		}
	}
	
	/**
	 * Get the handle of the next object in the find list.
	 * 
	 * @return The handle of the found object.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 */
	public long findNext () throws VRTestException, IOException
	{
		VRTestEncoder encoder = new VRTestEncoder();
		encoder.encodeCommand("FINDNEXT");
		
		String encodedResponse = sendCommand(encoder.getEncoding());
		VRTestDecoder decoder = new VRTestDecoder(encodedResponse);
		String type = decoder.getReturnType();
		
		if (type == "ERROR") {
			decoder.getString();
			throw new VRTestException(decoder.getString());
		} else if (type == "HANDLE") {
			return decoder.getHandle();
		} else {
			throw new VRTestException(Errors.UnsupportedReturnType(type));
		}
	}
	
	/**
	 * Start the client communication session.
	 *
	 * @throws VRTestException A test infastructure specific error occured.
	 * @throws IOException A communication error occurred.
	 */
	public void startSession (String hostName, int basePort)
		throws VRTestException, IOException
	{
		// Does nothing while a session is open; call endSession first to connect elsewhere.
		if (commandResponseChannel == null) {
			synchronized (commandResponseMutex) {
				setHostName(hostName);
				setPorts(basePort); // command/response channel
				// The command channel is opened before the event channel; both use the same host,
				// on ports basePort and basePort + 1.
				commandResponseChannel = new Socket(host, commandResponsePort);
				try {
					eventChannel = new Socket(host, eventPort);
				} catch (IOException e) {
					try {
						commandResponseChannel.close();
					} catch (IOException io) {
						;
					}
					commandResponseChannel = null;
					throw e;
				}
				fromServer = new VRTestInputStream(commandResponseChannel.getInputStream());
				toServer = new VRTestOutputStream(commandResponseChannel.getOutputStream());
				events = new VRTestInputStream(eventChannel.getInputStream());
			}
		}
	}
	
	/**
	 * Close the interface to the VRTest server.
	 */
	public void endSession ()
	{
		// A second call does nothing because the channel field is already null.
		if (commandResponseChannel != null) {
			try {
				// Closing under the command lock waits for any command in progress to finish its
				// read.
				synchronized (commandResponseMutex) {
					commandResponseChannel.close();
				}
			} catch (IOException io) {
				;
			} finally {
				// Cleared even when close fails, so later commands report SESSION_CLOSED.
				commandResponseChannel = null;
			}
			
			try {
				// Close errors are ignored here as well; the event channel is closed without
				// taking the command lock.
				eventChannel.close();
			} catch (IOException io) {
				;
			} finally {
				eventChannel = null;
			}
		}
	}
}
