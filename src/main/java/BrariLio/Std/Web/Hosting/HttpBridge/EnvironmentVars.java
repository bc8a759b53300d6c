/*
 * Reads named values from the JNDI environment context java:comp/env, matching names without
 * regard to case. It returns null, or 0 for integers, when the name is absent or the lookup fails.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;

public class EnvironmentVars
{
	private static Object getValue(String strVariableName)
	{
			// Return a value from environment variables
			Object varValue = null;
	
			try
			{
				Context initCtx = new InitialContext();
				// Lists every binding and stops at the first one whose name matches ignoring case.
				NamingEnumeration bindings = initCtx.listBindings("java:comp/env");
				while ( bindings.hasMore() )
				{
					Binding bd = (Binding)bindings.next();
					if ( strVariableName.equalsIgnoreCase(bd.getName() ) )
					{
						varValue = bd.getObject();
						break;
					}
				}
				bindings.close();
				initCtx.close();
			}
			catch (Exception ex)
			{
				// Lookup errors yield null
			}
	
			return varValue;
	}
	
	public static String getStringValue(String strVariableName)
	{
		return (String)getValue(strVariableName);
	}
	
	
	public static int getIntegerValue(String strVariableName)
	{
		// A binding of another type makes this cast throw ClassCastException to the caller.
		Integer varValue = (Integer)getValue(strVariableName);
		return ( null != varValue ? varValue.intValue() : 0);
	}
}
