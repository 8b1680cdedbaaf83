// Stand-in for the directory server host's event service (com.novell.nds.events): a handler of
// value events (5 value added, 6 value removed).
package com.novell.nds.events;

import com.novell.nds.events.values.DSEValueInfo;

public interface ValueEventHandler
{
	int handleEvent(int eventType, DSEValueInfo info, int extendedFlags);
}
