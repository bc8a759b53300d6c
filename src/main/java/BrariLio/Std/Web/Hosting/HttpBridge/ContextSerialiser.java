/*
 * Builds a request context XML document. Callers set the query string and entity body and add
 * headers; getSerialisedXML then fills a copy of a fixed skeleton and returns it as text. Each
 * getSerialisedXML call parses the shared skeleton into a new DOM. The stored query string, body
 * and headers stay on the instance, so every call writes them again without duplicating earlier
 * output. Ampersands in the query string and in header values are replaced with the
 * [wsc:ampersand] marker before they are stored as attributes; the entity body is stored
 * unchanged.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ContextSerialiser
{
	private String m_strQueryString = null;
	private String m_strEntityBody = null;
	/**
	 * Holds headers in the order they were added. It stays null until the first addHeader, and
	 * while it is null the wsc:headers element is left empty.
	 */
	private Vector m_headerContainer = null;
	private static String XML_SKELETON = null;
	private Document m_document = null;
	private DOMParser m_parser = null;

	public ContextSerialiser()
	{
	}

	public String getSerialisedXML()
	{
		// A fresh DOM per call is what lets this method run more than once without appending the
		// headers twice.
		buildDOMInstance();

		Element root = m_document.getDocumentElement(); 
		NodeList nodeList = root.getChildNodes();

		// Find Node to Modify		
		if ( null != nodeList )
		{
			// Only direct children of the root are visited, matched by exact qualified name.
			// wsc:session and wsc:markup are left as they are in the skeleton.
			for ( int count = 0; count < nodeList.getLength(); count ++ )
			{
				Node node = nodeList.item(count);
				if ( false == node.getNodeName().equals("wsc:session") )
				{
					if ( node.getNodeName().equals("wsc:queryString") )
					{
						insertQueryString(node);
					}
					else if ( node.getNodeName().equals("wsc:entityBody") )
					{
						insertEntityBody(node);
					}
					else if ( node.getNodeName().equals("wsc:headers") )
					{
						insertHeaders(node);
					}
				}
			}
		} 

		String xmlOut = serialiseDOMInstance();
		
		Logger.LogInformation("ASPdotNETContextSerialiser", "getSerialisedXML", xmlOut );
		
		return xmlOut;
	}
	
	public void setQueryString(String strQueryString)
	{
		m_strQueryString = strQueryString; 
	}

	public void setEntityBody(String strEntityBody)
	{
		m_strEntityBody = strEntityBody; 
	}

	private void insertQueryString(Node node)
	{
		// When no query string was set, the skeleton's empty wsc:value stays in place.
		if ( null != m_strQueryString )	
		{
			// For example, a=1&b=2 is stored as a=1[wsc:ampersand]b=2. setNamedItem replaces the
			// skeleton's empty wsc:value because both attributes have the same name.
			String strMangled = mangleString( m_strQueryString);
			Attr valueAttr = m_document.createAttribute("wsc:value");
			valueAttr.setValue(strMangled);
			NamedNodeMap map = node.getAttributes();
			map.setNamedItem(valueAttr);
		}
	}

	private void insertEntityBody(Node node)
	{
		// The check avoids building the message when logging is off; LogInformation would skip it
		// anyway.
		if ( true == Logger.isLoggingEnabled() )
			Logger.LogInformation("ASPdotNETContextSerialiser", "insertEntityBody", "m_strEntityBody = " + m_strEntityBody );
		// Unlike the query string and header values, the body is stored without replacing
		// ampersands. A null body leaves the skeleton's empty value.
		if ( null != m_strEntityBody )	
		{
			Attr valueAttr = m_document.createAttribute("wsc:value");
			valueAttr.setValue(m_strEntityBody);	
			NamedNodeMap map = node.getAttributes();
			map.setNamedItem(valueAttr);	
		}
	}

	public void addHeader(HeaderState headerState)
	{
		if ( null == m_headerContainer )
			m_headerContainer = new Vector();
	
		m_headerContainer.add(headerState);
	}

	public void addHeader(String strHeaderName, String strHeaderValue)
	{
		addHeader (new HeaderState(strHeaderName, strHeaderValue));
	}

	private void insertHeaders(Node node)
	{	
		if ( null != m_headerContainer )	
		{
			Iterator iter = m_headerContainer.iterator();
			HeaderState headerState;
			
			// Add next header 
			while ( iter.hasNext() )
			{
				headerState = (HeaderState)iter.next();
				
				// Create header node
				Element elem = m_document.createElement("wsc:header");
				
				// Create Header Attributes
				Attr nameAttr = m_document.createAttribute("wsc:name");
				nameAttr.setValue(headerState.getName());	
				Attr valueAttr = m_document.createAttribute("wsc:value");
				// Only the value is mangled; the name goes in unchanged. A null value makes
				// mangleString log the failure and return null.
				String strMangled = mangleString(headerState.getValue());
				valueAttr.setValue(strMangled);	

				// add Attributes to node
				NamedNodeMap map = elem.getAttributes();
				map.setNamedItem(nameAttr);
				map.setNamedItem(valueAttr);

				// Add Node as Child
				node.appendChild(elem);
			}
		}
	}

	private void buildDOMInstance()
	{
		// A new parser is created on every call, so no parser state is shared between calls or
		// threads.
		m_parser = new DOMParser();
		String strContextSkeleton = getContextSkeleton();
		StringReader strReader = new StringReader(strContextSkeleton);
		InputSource inputSrc = new InputSource(strReader);
		try
		{
			m_parser.parse(inputSrc);
		}
		catch (Exception ex)
		{

		}
		m_document = m_parser.getDocument();
	}

	private String serialiseDOMInstance()
	{
		StringWriter writer = new StringWriter();
		BaseMarkupSerializer serialiser = new XMLSerializer(writer, null);

		try
		{
			serialiser.serialize(m_document);
		}
		catch (Exception ex)
		{
			// Serialisation errors are ignored
		}		
		
		// If serialisation fails partway through, whatever was already written is returned.
		return writer.toString();
	}

	private static synchronized String getContextSkeleton()
	{	
		// The skeleton is built once and shared through a static field; the method is synchronized
		// so no thread reads it half-built. Its children appear in this order: headers, session,
		// queryString, entityBody, markup.
		if ( null == XML_SKELETON )
		{
			XML_SKELETON = new String();
			XML_SKELETON += "<?xml version=\"1.0\"?>";
			XML_SKELETON += "<webSphereClientContext xmlns:wsc=\"urn:state\">";
			XML_SKELETON += "<wsc:headers></wsc:headers>";
			XML_SKELETON += "<wsc:session></wsc:session>";		
			XML_SKELETON += "<wsc:queryString wsc:value=\"\"/>";		
			XML_SKELETON += "<wsc:entityBody wsc:value=\"\"/>";
			XML_SKELETON += "<wsc:markup></wsc:markup>";
			XML_SKELETON += "</webSphereClientContext>";
		}	
		
		return XML_SKELETON;
	}

	/**
	 * Replaces every ampersand in the string with the [wsc:ampersand] marker.
	 * 
	 * @param uri String URI
	 * @return String mangled URI
	 */
	private String mangleString(String uri)
	{
		String mangledUri = uri;

		try
		{	
			String s ="";
				
			String mangleString = "[wsc:ampersand]";
			// Each pass rescans from the start. The loop ends because the marker contains no
			// ampersand; "a&b&c" takes two passes to become a[wsc:ampersand]b[wsc:ampersand]c.
			int pos = mangledUri.indexOf("&");
			
			// A leading ampersand, at pos 0, is replaced too, so "&a" becomes "[wsc:ampersand]a".
			while ( pos >= 0)
			{
				// Process Every occurance of &
				s = mangledUri.substring(0, pos);
					
				s += mangleString;
				s += mangledUri.substring(pos + "&".length(), mangledUri.length());
				
				// Reset mangle string 
				mangledUri = s;
				
				// Find Next &
				pos = mangledUri.indexOf("&");
			}
			
			return mangledUri;		
		}
		catch (Exception ex)
		{
			Logger.LogException("ASPdotNETProxyServlet", "mangleString", ex.toString());

			// A null input fails at indexOf and comes back as null after the failure is logged.
			return null;
		}
	}
}
