/*
 * Stand-in for IBM Bridge2Java's COMconstants, which no registry serves. Generated COM proxies
 * implement it; none of its members are used here, so it declares none.
 */
package com.ibm.bridge2java;

public interface COMconstants
{
}
