package BrariLio.Std.Web.Hosting.HttpBridge;

import javax.servlet.http.HttpServletRequest;

public class Utils
{
	/**
	 * The value is read once from the environment settings and then reused for every later call.
	 * The request argument is not consulted.
	 */
	public static String ComputeVirtualDir(HttpServletRequest request)
	{
		if (null == m_cachedVirtualDir)
		{
			m_cachedVirtualDir = EnvironmentVars.getStringValue("VirtualDir");

			Logger.LogInformation("ASPdotNETUtils", "ComputeVirtualDir", "strFullPath = " + m_cachedVirtualDir);
		}

		return m_cachedVirtualDir;
	}

	public static synchronized String ComputePhysicalDir(HttpServletRequest request)
	{
		if (null == m_cachedPhysicalDir)
		{
			m_cachedPhysicalDir = EnvironmentVars.getStringValue("PhysicalDir");

			// Forward slashes are turned into backslashes, so "C:/web/app" becomes "C:\web\app".
			// The method is synchronized, so no caller sees the field before this conversion.
			m_cachedPhysicalDir = m_cachedPhysicalDir.replace('/', '\\');

			Logger.LogInformation("ASPdotNETUtils", "ComputePhysicalDir", "strFullPath = " + m_cachedPhysicalDir);
		}

		return m_cachedPhysicalDir;
	}

	public static String ComputeInvokeArtifact(HttpServletRequest request)
	{
		String strFullPath = request.getServletPath();

		// Only one leading slash is stripped, so "/page.aspx" becomes "page.aspx".
		if (true == strFullPath.startsWith("/"))
		{
			strFullPath = strFullPath.substring(1);
		}

		return strFullPath;
	}

	// member data
	static String m_cachedVirtualDir = null;
	static String m_cachedPhysicalDir = null;
}
