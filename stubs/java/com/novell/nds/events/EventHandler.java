// Stand-in for the directory server host's event service (com.novell.nds.events): a handler of
// plain events (schema events 68, 69, 116-120).
package com.novell.nds.events;

public interface EventHandler
{
	int handleEvent(int eventID, byte[] data, long subSystem, int eventType, boolean errorFlag);
}
