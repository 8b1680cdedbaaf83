package com.novell.nds.dirxml.driver.vrtest;

import com.novell.nds.dirxml.vrtest.VRTestEventType;

/**
 * An event notification: its type and the modified object.
 */
class VRTestNotification {

    private VRTestEventType type;
    private VRTestModifiedObject object;


    /**
     * Constructor.
     * @param aType the event type
     * @param anObject the modified object
     */
    VRTestNotification(VRTestEventType aType,
	VRTestModifiedObject anObject) {

	type = aType;
	// The type and object are fixed at construction, and nothing in this class changes them.
	object = anObject;
    }


    /**
     * Obtain the VRTestEventType for this notification.
     *
     * @return VRTestEventType object.
     *
     * @see VRTestEventType
     */
    VRTestEventType getType() {
	return(type);
    }


    /**
     * Tells if this notification is of a particular type
     *
     * @param anEventType the type to compare with
     *
     * @return boolean true if the type is same as anEventType, otherwise false.
     */
    boolean isType(VRTestEventType anEventType) {
	// This compares by reference, not with equals.
	return(type == anEventType);
    }


    /**
     * Get the modified object associated with this notification.
     *
     * @return VRTestModifiedObject.
     */
    VRTestModifiedObject getObject() {
	return(object);
    }
}
