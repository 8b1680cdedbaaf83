// Stand-in for the directory client library (JNDI provider): values of its environment
// properties. The stand-in provider has one directory file, so a confidence level changes nothing.
package com.novell.service.nds.naming;

public class NdsEnvironment
{
	/** Value of java.naming.nds.confidence: read from a replica of high confidence. */
	public static final String DCV_HIGH_CONF = "high";
}
