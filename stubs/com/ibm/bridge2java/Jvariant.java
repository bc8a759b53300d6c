/*
 * Stand-in for IBM Bridge2Java's Jvariant, which no registry serves: a COM VARIANT. The stand-in
 * servers run in this JVM, so only the value is kept; a BSTR passed by reference (type 16392) is
 * a String[] the server fills in place.
 */
package com.ibm.bridge2java;

public class Jvariant
{
	final Object m_value;

	public Jvariant(Object value, int type)
	{
		m_value = value;
	}

	public boolean booleanVal()
	{
		return ((Boolean) m_value).booleanValue();
	}
}
