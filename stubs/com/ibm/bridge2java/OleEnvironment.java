/*
 * Stand-in for IBM Bridge2Java's OleEnvironment, which no registry serves. The real one sets up
 * COM for the calling process; the stand-in servers in stubs/ run in this JVM and need no setup.
 */
package com.ibm.bridge2java;

public class OleEnvironment
{
	public static void Initialize()
	{
	}
}
