/*
 * Appends one-line XML-style log entries to files whose paths come from environment entries read
 * through EnvironmentVars. Exception entries are written whatever the enabled flag says.
 * Information entries are written only when the Information_Log_Enabled entry equals "1". Both log
 * methods are static and synchronized on the class, so entries from different threads do not
 * interleave. Paths and the enabled flag are looked up once and cached in static fields, and any
 * exception raised while logging is caught rather than passed to the caller.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{	
	private static String m_strExceptionLogFile = null;
	private static String m_strInformationLogFile = null;
	private static String m_strNativeExceptionLogFile = null;
	private static String m_strNativeInformationLogFile = null;
	/**
	 * Boolean rather than boolean, so that null can mean the flag has not been read yet.
	 */
	private static Boolean m_fIsLoggingEnabled = null;

	public static synchronized void LogException(String className, String methodName, String exceptionMsg)
	{
		try
		{
			String strMessage = formatMessage(className, methodName, exceptionMsg);
			doLog(getJavaExceptionLogFile(), strMessage);
		}
		catch (Exception ex)
		{
			// Logging failures are ignored
		}
	}

	public static synchronized void LogInformation(String className, String methodName, String infoMsg)
	{
		try
		{
			if ( true == isLoggingEnabled() )
			{
				String strMessage = formatMessage(className, methodName, infoMsg);
				doLog(getJavaInformationLogFile(), strMessage);
			}
		}
		catch (Exception ex)
		{
			// Logging failures are ignored
		}
	}

	public static String getJavaInformationLogFile()
	{
		if ( null == m_strInformationLogFile ) 
		{
			try
			{
				// getStringValue returns null when the entry is absent, leaving this field null so
				// the lookup is repeated on the next call. The fallback below applies only when
				// getStringValue throws, for example when the bound value is not a String.
				m_strInformationLogFile = EnvironmentVars.getStringValue("Java_Information_Log_File");
			}
			catch ( Exception ex)
			{
				// The fallback path is returned but not cached, so the lookup is tried again next
				// time.
				return ".\\Java2ASPdotNET_JavaInformation.log";
			}
		}
		
		return m_strInformationLogFile;
	}

	public static String getNativeInformationLogFile()
	{
		if ( null == m_strNativeInformationLogFile ) 
		{
			try
			{
				m_strNativeInformationLogFile = EnvironmentVars.getStringValue("Native_Information_Log_File");
			}
			catch ( Exception ex)
			{
				return ".\\Java2ASPdotNET_NativeInformation.log";
			}
		}
		
		return m_strNativeInformationLogFile;
	}

	public static String getJavaExceptionLogFile()
	{
		if ( null == m_strExceptionLogFile ) 
		{
			try
			{
				m_strExceptionLogFile = EnvironmentVars.getStringValue("Java_Exception_Log_File");
			}
			catch ( Exception ex)
			{
				return ".\\Java2ASPdotNET_JavaException.log";
			}
		}
		
		return m_strExceptionLogFile;
	}

	public static String getNativeExceptionLogFile()
	{
		if ( null == m_strNativeExceptionLogFile ) 
		{
			try
			{
				m_strNativeExceptionLogFile = EnvironmentVars.getStringValue("Native_Exception_Log_File");
			}
			catch ( Exception ex)
			{
				return ".\\Java2ASPdotNET_NativeException.log";
			}
		}
		
		return m_strNativeExceptionLogFile;
	}

	public static boolean isLoggingEnabled()
	{
		if ( null == m_fIsLoggingEnabled )
		{
			try
			{
				String strIsEnabled = EnvironmentVars.getStringValue("Information_Log_Enabled");
				// Only the exact text "1" enables logging; "true", "yes" or an absent entry cache
				// false.
				if ( null != strIsEnabled && strIsEnabled.equals("1") )
					m_fIsLoggingEnabled = Boolean.TRUE;
				else  
					m_fIsLoggingEnabled = Boolean.FALSE;
			}
			catch (Exception ex)
			{
				// Nothing is cached here, so a failing lookup is retried on the next call.
				return false;
			}
		}

		return m_fIsLoggingEnabled.booleanValue();
	}

	/** 
	* This method formats a Log Message string in the following format:
	*
	* <logEntry environment="java" date="yyyy-MM-ddTHH:mm:ss" thread="ThreadName" class="ClassName" method="MethodName" message="LogMessage" />
	*/
	private static String formatMessage(String className, String methodName, String message)
	{
		try
		{
			String strCurrentTime;

			// Get Current Time
			Date date = new Date(System.currentTimeMillis());
			// Local time to the second, with no zone or milliseconds.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        		strCurrentTime = formatter.format(date);		
		
			// Get current thread name
			String threadId =Thread.currentThread().getName();
		
			String strLogMessage;

			strLogMessage = "";
			strLogMessage += "<logEntry environment=\"java\" ";
			strLogMessage += "date=\"" + strCurrentTime + "\" ";
			strLogMessage += "thread=\"" + threadId + "\" ";
			strLogMessage += "class=\"" + className + "\" ";
			strLogMessage += "method=\"" + methodName + "\" ";
			strLogMessage += "message=\"" + message + "\" ";		
			strLogMessage += "/>";		

			return strLogMessage;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	private static void doLog(String strLogFile, String strMessage)
	{
		FileWriter writer = null;

		try
		{
			// Open File in Append Mode
			writer = new FileWriter(strLogFile, true);
			// Each entry ends with a newline, giving one entry per line, and flush writes it out
			// before the file is closed.
			writer.write(strMessage);
			writer.write("\n");
			writer.flush();
		}
		catch ( Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
		  try
		  {  
			// If opening the file failed, writer is still null here; close then throws, and the
			// inner catch prints that exception.
			writer.close();
		  }
		  catch( Exception ex)
		  {
			ex.printStackTrace();
		  }
		}
	}
}
