// Stand-in for the directory server host's utility library (com.novell.nds.dhutil): a handler
// of a client request verb, registered with VerbProcessor.
package com.novell.nds.dhutil;

public interface VerbHandler
{
	byte[] processVerb(long clientEntryID, byte[] request, int maxReplyLen) throws DSErr;
}
