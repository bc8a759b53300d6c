/*
 * Reads a response context XML document into a DOM and answers questions about it: the decoded
 * markup, the HTTP status code and the list of headers. parse must run first. Without a document,
 * the header and markup calls fail on a null, while getHttpStatusCode falls back to 200. The
 * markup and status text are looked up once and cached in fields. The header list and a
 * name-to-value table are built together on the first header call and reused after that.
 * deleteHeader removes an entry from the list only, so getHeaderValue still returns a value for a
 * deleted header.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ContextParser extends DefaultHandler
{
	/**
	 * One factory is shared by all instances. The static block below configures it before any
	 * instance exists, and each parse call asks it for a new builder.
	 */
	private static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	private Document m_document = null;
	private String m_strMarkup = null;
	private Vector m_vHeaderContainer = null;
	private Hashtable m_HeaderValues = null;
	private String m_strHttpStatusCode = null;

	static
	{
		// Reject DOCTYPE declarations so that external entities are never resolved
		try
		{
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (Exception ex)
		{
			// Parser does not support the feature; keep its defaults
		}
	}
	
	public void parse(String xmlText)
	{
			try
			{
				DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();	
				StringReader strReader = new StringReader(xmlText);
				InputSource inputSrc = new InputSource(strReader);
				// If parsing fails, the exception is only logged and m_document keeps its previous
				// value, which is null on a new instance.
				m_document = builder.parse(inputSrc);
			}
			 catch (Exception ex)
			 {
					Logger.LogException("ASPdotNETContextParser", "parse", ex.toString());
			 }		
	}
	
	public byte[] getMarkup()
	{
		// Cached after the first call, so later calls decode the same text without searching the
		// DOM again.
		if ( null == m_strMarkup)
			m_strMarkup = this.getElementByTagName("wsc:markup");
		
		return Base64.decode(m_strMarkup);
		
	}

	
	public Iterator getHeaders()
	{		
		InitHeaders();
		return m_vHeaderContainer.iterator();
	}
	

	private void InitHeaders()
	{
		// Null until the first header call, which builds both the list and the lookup table. Later
		// calls reuse them, so headers are read from m_document only once.
		if ( null == m_vHeaderContainer )
		{
			String tagName = "wsc:header";
			NodeList nodeList = m_document.getElementsByTagName(tagName);
			buildHeaderList(nodeList);	
				
		}
		
	}

	public String getHeaderValue(String headerName)
	{
		InitHeaders();
		// Returns null for an unknown name. When header names repeat, the later element's value
		// wins, because buildHeaderList puts each one into the table in turn.
		return (String)m_HeaderValues.get(headerName);	
	}

	public void deleteHeader(String headerName)
	{
		// Works on the live list from getHeaders, so iter.remove changes what later getHeaders
		// calls return. Only the first header whose name matches is removed.
		Iterator iter = getHeaders();
		HeaderState headerState;
		
		while ( iter.hasNext() ) 
		{
            headerState = (HeaderState)iter.next();
            if ( Objects.equals(headerState.getName(), headerName) )
            {
            	iter.remove();
            	break;
            }
		}
		
	}

	public int getHttpStatusCode()
	{
		// Defaults to 200, which is returned when the element is missing, empty or not a number.
		// For example, text "404" yields 404, while text "abc" is cached and yields 200 on every
		// call.
		int status = HttpURLConnection.HTTP_OK;
		
		try
		{
			if ( null == m_strHttpStatusCode )
				m_strHttpStatusCode = getElementByTagName("wsc:statusCode");
			status = Integer.parseInt(m_strHttpStatusCode);
			Logger.LogInformation("ASPdotNETContextParser", "getHttpStatusCode", "status = ***" + status + "***");
			
		}
		 catch (Exception ex)
		 {
					Logger.LogException("ASPdotNETContextParser", "getHttpStatusCode", ex.getMessage());
		 }		
		
		return status;
	}	
	
	private String getElementByTagName(String tagName)
	{	
		NodeList nodeList = m_document.getElementsByTagName(tagName);
		int count = 0;
		while (( null != nodeList.item(count)) && (nodeList.item(count).getNodeType() == Node.TEXT_NODE) ) // Ignore Text Nodes
		{
			count++;
		}
		// If no element has this tag, item(0) is null, the loop above stops at 0, and this line
		// throws NullPointerException to the caller.
		NodeList childNodes =  nodeList.item(count).getChildNodes();
		// Returns only the first child's value, which is the element's leading text, or an empty
		// string when the element is empty.
		return ( null == childNodes.item(0) ) ? "" : childNodes.item(0).getNodeValue();
	}
	
	private void buildHeaderList(NodeList headers)
	{
		m_vHeaderContainer = new Vector();
		m_HeaderValues  = new Hashtable();
		
		// Walks the header elements in document order, so the list keeps that order. Each element
		// needs both wsc:name and wsc:value attributes; otherwise getNamedItem returns null and
		// the following getNodeValue call throws.
		for ( int count = 0; count < headers.getLength(); count ++ )
		{
			if ( null == headers.item(count) )
				continue;	
			
			HeaderState headerState = new HeaderState();	
			NamedNodeMap nodeMap = headers.item(count).getAttributes();
			Node name = nodeMap.getNamedItem("wsc:name");
			String nodeName = name.getNodeValue();
			Node value = nodeMap.getNamedItem("wsc:value");
			String nodeValue = value.getNodeValue();	
			headerState.setName(nodeName);
			headerState.setValue(nodeValue);	
			m_vHeaderContainer.add( headerState);
			m_HeaderValues.put(nodeName, nodeValue);
		}
	}
}
