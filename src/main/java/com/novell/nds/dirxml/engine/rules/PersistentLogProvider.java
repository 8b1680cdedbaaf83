/*
 * Declares a single callback, logEvent, which receives both rule contexts together with an event's
 * code, level, message and its DN, GUID, id and version fields.
 */
package com.novell.nds.dirxml.engine.rules;

public interface PersistentLogProvider {
	public abstract void logEvent(RuleStaticContext rsc, 
								  RuleDynamicContext rdc, 
								  int event, 
								  int level, 
								  String message, 
								  long sourceDN, 
								  String associationDN, 
								  String guid, 
								  String dstDN, 
								  String srcDN, 
								  long eventId, 
								  long fixVersion, 
								  long mainVersion, 
								  String resource);
}
