// Stand-in for the directory server host's event service (com.novell.nds.events): a handler of
// entry events (215: DirXML-State written on a DirXML-Driver entry).
package com.novell.nds.events;

import com.novell.nds.events.entries.DSEEntryInfo;

public interface EntryEventHandler
{
	int handleEvent(int eventType, DSEEntryInfo info, int extendedFlags);
}
