/*
 * Stand-in for the .NET invoker COM server, the host program that runs the ASP.NET pages and that
 * these machines lack. It reads the request context the servlet sends and answers with a response
 * context: a redirect for redirect=<location>, a file from the physical dir for a GET with
 * file=<name> (honouring "Range: bytes=first-last"), and otherwise a text page echoing the request.
 * Dispatch ids: 1 doGet, 2 doPost, 3 Alive.
 */
package invoker;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class InvokerServer
{
	/** Bumped by restart(); objects created under an older process are dead. */
	private static volatile int s_process = 0;
	private final int m_process = s_process;

	/** False while the server process is down: objects can then be neither created nor called. */
	private static volatile boolean s_running = true;

	/** Stands for the server process restarting: every object created before it stops working. */
	public static synchronized void restart()
	{
		s_process++;
	}

	/** Stands for the server process stopping (false) or starting again (true). */
	public static void setRunning(boolean running)
	{
		s_running = running;
	}

	public InvokerServer()
	{
		if (!s_running)
			throw new IllegalStateException("The invoker server is not running");
	}

	public Object invoke(int dispid, Object[] args)
	{
		if (m_process != s_process || !s_running)
			throw new IllegalStateException("The invoker server process has gone away");

		switch (dispid)
		{
			case 1: return call(false, args);
			case 2: return call(true, args);
			case 3: return Boolean.TRUE;
			default: throw new IllegalArgumentException("Unknown dispatch id " + dispid);
		}
	}

	/** doGet/doPost(virtualDir, physicalDir, app, contextXml, out result). */
	private Object call(boolean post, Object[] args)
	{
		try
		{
			String physicalDir = ((String) args[1]).replace('\\', '/');
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader((String) args[3])));

			List<String[]> headers = new ArrayList<String[]>();
			NodeList nodes = request.getElementsByTagName("wsc:header");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element header = (Element) nodes.item(i);
				headers.add(new String[] { header.getAttribute("wsc:name"), unmangle(header.getAttribute("wsc:value")) });
			}
			String query = unmangle(attribute(request, "wsc:queryString"));

			String scratchFile = header(headers, "httpbridge_filename");
			byte[] body = (null != scratchFile) ? Files.readAllBytes(new File(scratchFile).toPath())
				: Base64.getDecoder().decode(attribute(request, "wsc:entityBody"));

			Response response = new Response();
			String location = parameter(query, "redirect");
			String fileName = post ? null : parameter(query, "file");
			if (null != location)
			{
				response.status = 302;
				response.header("Location", location);
				response.markup = "<html><body>Object moved to <a href=\"" + location + "\">here</a>.</body></html>";
			}
			else if (null != fileName)
			{
				serveFile(new File(physicalDir, fileName), header(headers, "Range"), response);
			}
			else
			{
				response.header("Content-Type", "text/plain; charset=utf-8");
				StringBuilder page = new StringBuilder();
				page.append("method: ").append(post ? "POST" : "GET").append('\n');
				page.append("virtualDir: ").append(args[0]).append('\n');
				page.append("physicalDir: ").append(physicalDir).append('\n');
				page.append("app: ").append(args[2]).append('\n');
				page.append("queryString: ").append(query).append('\n');
				for (String[] header : headers)
					page.append(header[0]).append(": ").append(header[1]).append('\n');
				page.append("body: ").append(new String(body, StandardCharsets.UTF_8)).append('\n');
				response.markup = page.toString();
			}

			((String[]) args[4])[0] = response.toXml();
			return null;
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("The invoker failed: " + ex, ex);
		}
	}

	/** Names the file for the servlet to stream, the whole of it or the requested byte range. */
	private static void serveFile(File file, String range, Response response)
	{
		if (!file.isFile())
		{
			response.status = 404;
			response.header("Content-Type", "text/plain; charset=utf-8");
			response.markup = "Not found: " + file.getName();
			return;
		}

		long size = file.length();
		long first = 0;
		long length = size;
		if (null != range)
		{
			String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
			first = Long.parseLong(bounds[0].trim());
			long last = Long.parseLong(bounds[1].trim());
			length = last - first + 1;
			response.status = 206;
			response.header("Content-Range", "bytes " + first + "-" + last + "/" + size);
		}

		String contentType = URLConnection.guessContentTypeFromName(file.getName());
		response.header("Content-Type", (null != contentType) ? contentType : "application/octet-stream");
		response.header("httpbridge_filename", file.getAbsolutePath());
		response.header("httpbridge_fileoffset", Long.toString(first));
		response.header("httpbridge_filelength", Long.toString(length));
		response.markup = "File " + file.getName();
	}

	private static String attribute(Document document, String tagName)
	{
		return ((Element) document.getElementsByTagName(tagName).item(0)).getAttribute("wsc:value");
	}

	/** Undoes the servlet's replacement of ampersands. */
	private static String unmangle(String value)
	{
		return value.replace("[wsc:ampersand]", "&");
	}

	/** The value of the first header with this name, ignoring case, or null. */
	private static String header(List<String[]> headers, String name)
	{
		for (String[] header : headers)
			if (header[0].equalsIgnoreCase(name))
				return header[1];
		return null;
	}

	/** The decoded value of the first query string parameter with this name, or null. */
	private static String parameter(String query, String name)
	{
		for (String pair : query.split("&"))
			if (pair.startsWith(name + "="))
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	/** The response context: status, headers and Base64 markup, under the wsc prefix. */
	private static class Response
	{
		int status = 200;
		List<String[]> headers = new ArrayList<String[]>();
		String markup;

		void header(String name, String value)
		{
			headers.add(new String[] { name, value });
		}

		String toXml() throws Exception
		{
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("webSphereClientContext");
			root.setAttribute("xmlns:wsc", "urn:state");
			document.appendChild(root);

			Element statusCode = document.createElement("wsc:statusCode");
			statusCode.setTextContent(Integer.toString(status));
			root.appendChild(statusCode);

			Element headerList = document.createElement("wsc:headers");
			for (String[] header : headers)
			{
				Element element = document.createElement("wsc:header");
				element.setAttribute("wsc:name", header[0]);
				element.setAttribute("wsc:value", header[1]);
				headerList.appendChild(element);
			}
			root.appendChild(headerList);

			Element markupElement = document.createElement("wsc:markup");
			markupElement.setTextContent(Base64.getEncoder().encodeToString(markup.getBytes(StandardCharsets.UTF_8)));
			root.appendChild(markupElement);

			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		}
	}
}
