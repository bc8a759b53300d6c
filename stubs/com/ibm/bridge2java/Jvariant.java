/*
 * Stand-in for IBM Bridge2Java's Jvariant, which no registry serves: a COM VARIANT, a value and
 * its variant type (8 a BSTR, 11 a VT_BOOL, 16392 a BSTR passed by reference as a String[]).
 */
package com.ibm.bridge2java;

public class Jvariant
{
	final Object m_value;
	final int m_type;

	public Jvariant(Object value, int type)
	{
		m_value = value;
		m_type = type;
	}

	public boolean booleanVal()
	{
		return ((Boolean) m_value).booleanValue();
	}
}
