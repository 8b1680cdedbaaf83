// Stand-in for the activation library (com.novell.act): the handle of an activation credential.
// The stand-in accepts no credential: no handle is ever made valid.
package com.novell.act;

public class ActCredentialHandle
{
}
