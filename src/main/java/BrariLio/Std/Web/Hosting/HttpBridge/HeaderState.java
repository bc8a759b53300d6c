/*
 * Holds one header's name and value in mutable fields. The parser fills it through setters, and
 * the serialiser fills it through the two-argument constructor.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

public class HeaderState
{
	private String m_strName = null;
	private String m_strValue = null;

	HeaderState()
	{
		
	}
	
	HeaderState(String strName, String strValue)

	{
		m_strName = strName;
		m_strValue = strValue;
	}
	
	public String getName() 
	{
		return m_strName;
	}

	public String getValue()
	{
		return m_strValue;
	}

	public void setName(String strName)
	{
		m_strName = strName;
	}

	public void setValue(String strValue)
	{
		m_strValue = strValue;
	}
}
