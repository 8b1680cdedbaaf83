/*
 * Holder for one event's type, handle, class name, attribute list and numeric ID; the
 * package-private constructor sets them once, and only getters expose them afterwards.
 */
package com.novell.nds.dirxml.vrtest;

public class VRTestEvent {

	private int id;
	private long handle;
	private String className;
	private VRTestEventType type;
	private VRTestAttributeList attributes;


	VRTestEvent(
		VRTestEventType aType, long aHandle, String aClassName,
		VRTestAttributeList someAttributes, int anID) {
		
		id = anID;
		type = aType;
		handle = aHandle;
		className = aClassName;
		attributes = someAttributes;
	}
	
	public int getID() {
		return id;
	}

	public VRTestEventType getType() {
		return type;
	}

	public long getHandle() {
		return handle;
	}

	public String getClassName() {
		return className;
	}
	
	public VRTestAttributeList getAttributes() {
		return attributes;
	}
}
