package BrariLio.Std.Web.Hosting.HttpBridge;

import com.ibm.bridge2java.OleEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Servlet that proxies HTTP requests to a remote .NET invoker */

public class ProxyServlet extends HttpServlet
{
	/**
	 * Any failure here is logged and not rethrown, so init always completes and the servlet is put
	 * into service.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		try
		{
			Logger.LogInformation("ASPdotNETProxyServlet", "init", "initialising...");

			super.init(config);

			// init settings and environment
			m_utils = new Utils();
			// The OLE environment is set up before the invoker proxy is created, since that proxy
			// is an OLE dispatch object.
			OleEnvironment.Initialize();

			// get an invocator proxy to the remote invocator object
			m_invoker = new CInvokerProxy();

			Logger.LogInformation("ASPdotNETProxyServlet", "init", "initialisation OK.");
		}
		catch (Exception ex)
		{
			Logger.LogException("ASPdotNETProxyServlet", "init", ex.toString());
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		File fTemp = null; // temp file holding files posted in from client

		try
		{
			// 1.ensure invoker alive
			IInvokerProxy invoker = getInvoker();

			// 2.read in request data. Multipart content (files being uploaded from the client)
			// is saved to a scratch file, anything else is read in as Base64 encoded entity body

			byte[] markup = null;

			// Virtual and physical dirs come from settings cached after the first call. The
			// artifact comes from this request's servlet path.
			String virtualDir = Utils.ComputeVirtualDir(request);
			String physicalDir = Utils.ComputePhysicalDir(request);
			String appName = Utils.ComputeInvokeArtifact(request);

			// serialise any request data the service may need to read
			ContextSerialiser serState = new ContextSerialiser();

			// is this multipart?
			if (null != request.getContentType() && true == ((request.getContentType()).startsWith("multipart/form-data")))
			{
				// The multipart body is passed by file path instead of inline. The service finds
				// the path under the file-name header.
				fTemp = saveRequestToFile(request);
				serState.addHeader(HEADER_FILE_NAME, fTemp.getPath()); // by convention
			}
			else // read in params first
			{
				readRequestParams(request, serState);
			}

			// 3.read in query string and other bits
			readQueryString(request, serState);
			readHeaders(request, serState);

			// Both the query string and the headers must be added before the state is serialised,
			// or they are not sent.
			String sCall = serState.getSerialisedXML();
			// This one-element array is an out parameter that the invoker fills with the
			// serialised response.
			String[] result = new String[1];
			result[0] = new String();

			// 4. execute operation on remote service - simply a proxy down to the appropriate RPC call
			invoker.doPost(virtualDir, physicalDir, appName, sCall, result);
			sCall = null;

			// The scratch file is removed only after the remote call returns, because the service
			// reads it during the call.
			if (fTemp != null)
				fTemp.delete();

			// 5. now parse the returned ASP.NET response as serialised XML then build the response (headers etc...)
			ContextParser parser = new ContextParser();
			parser.parse(result[0]);
			result = null;
			markup = parser.getMarkup();

			int code = parser.getHttpStatusCode();
			// The status and headers are set before any body bytes are written, because they
			// cannot be changed once output is committed.
			response.setStatus(code);

			// merge the returned ASPDOTNET header data over the servlet response -
			// this must be done before anything is written to the output stream

			writeHeaders(response, parser.getHeaders());

			// write out the response stream markup
			if (code == HttpURLConnection.HTTP_MOVED_TEMP)
			{
				// A 302 redirect is sent with an empty body. Any returned markup is dropped.
				response.setContentLength(0);
			}
			else
			{
				writeMarkup(response, markup);
			}
		}
		catch (Exception ex)
		{
			// The scratch file is also removed when the call or a later step fails.
			if (fTemp != null)
				fTemp.delete();

			Logger.LogException("ASPdotNETProxyServlet", "doPost", ex.toString());

			throw new ServletException(ex.getMessage());
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// 1.ensure invoker alive
			IInvokerProxy invoker = getInvoker();

			String physicalDir = Utils.ComputePhysicalDir(request);
			String virtualDir = Utils.ComputeVirtualDir(request);
			String appName = Utils.ComputeInvokeArtifact(request);

			// 2.read in query string and other bits
			ContextSerialiser serState = new ContextSerialiser();
			readQueryString(request, serState);
			readHeaders(request, serState);
			String sCall = serState.getSerialisedXML();

			String[] result = new String[1];
			result[0] = new String();

			// 3. execute operation on remote service - simply a proxy down to the appropriate RPC call
			invoker.doGet(virtualDir, physicalDir, appName, sCall, result);
			sCall = null;

			// 4. now parse the returned ASP.NET response as serialised XML then build the response (headers etc...)
			ContextParser parser = new ContextParser();
			parser.parse(result[0]);
			result = null;

			byte[] markup = parser.getMarkup();

			if (Logger.isLoggingEnabled())
			{
				String mrkTxt = "markup = " + new String(markup);
				Logger.LogInformation("ASPdotNETProxyServlet", "doGet", mrkTxt);
			}

			int code = parser.getHttpStatusCode();
			response.setStatus(code);

			// if we need to send a binary file back, the file name, offset and length
			// come back as headers in the context - if we find them, send the file

			String sFile = parser.getHeaderValue(HEADER_FILE_NAME);
			if (sFile != null)
			{
				Logger.LogInformation("Servlet", "doGet", "fileName=" + sFile);

				// The offset and length arrive as decimal header strings. A missing or non-numeric
				// value throws, and this request then fails as a ServletException.
				int offset = Integer.parseInt(parser.getHeaderValue(HEADER_FILE_OFFSET));
				Logger.LogInformation("Servlet", "doGet", "offset=" + offset);

				int len = Integer.parseInt(parser.getHeaderValue(HEADER_FILE_LENGTH));
				Logger.LogInformation("Servlet", "doGet", "length=" + len);

				// These internal headers are removed so they are not copied to the client
				// response.
				parser.deleteHeader(HEADER_FILE_NAME);
				parser.deleteHeader(HEADER_FILE_OFFSET);
				parser.deleteHeader(HEADER_FILE_LENGTH);

				// merge the returned ASPDOTNET header data over the servlet response -
				// this must be done before anything is written to the output stream

				writeHeaders(response, parser.getHeaders());
				writeFile(response, sFile, offset, len);
			}
			else
			{
				Logger.LogInformation("Servlet", "doGet", "no file");

				// merge the returned ASPDOTNET header data over the servlet response -
				// this must be done before anything is written to the output stream

				writeHeaders(response, parser.getHeaders());

				// write out the response stream markup
				if (code == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					response.setContentLength(0);
				}
				else
				{
					writeMarkup(response, markup);
				}
			}
		}
		catch (Exception ex)
		{
			Logger.LogException("ASPdotNETProxyServlet", "doGet", ex.toString());

			throw new ServletException(ex.getMessage());
		}
	}

	private void readRequestParams(HttpServletRequest request, ContextSerialiser serState) throws ServletException
	{
		/* all request content is read in as binary */

		readRequestBinary(request, serState);
	}

	private void readRequestBinary(HttpServletRequest request, ContextSerialiser serState) throws ServletException
	{
		try
		{
			// the body is Base64 encoded in memory before being serialised

			InputStream in = request.getInputStream();

			ByteArrayOutputStream sOut = new ByteArrayOutputStream();
			Base64.OutputStream sOut64 = new Base64.OutputStream(sOut);

			byte[] fBuffer = new byte[65536];

			int lenRead = 0;
			// The loop reads until read() returns -1 at end of stream. A 65536-byte buffer streams
			// bodies of any size.
			while (0 < (lenRead = in.read(fBuffer)))
			{
				sOut64.write(fBuffer, 0, lenRead);
			}
			// Closing the Base64 stream flushes the final partial group and its padding. It must
			// happen before the bytes are read back.
			sOut64.close();

			sOut.close();

			String sValue = new String(sOut.toByteArray());
			sOut = null;

			if (true == Logger.isLoggingEnabled())
			{
				String sLog = "request parameter value ='" + sValue;
				sLog += "'";
				Logger.LogInformation("ASPdotNETProxyServlet", "readRequestBinary", sLog);
			}

			serState.setEntityBody(sValue);
			sValue = null;
		}
		catch (Exception ex)
		{
			Logger.LogException("ASPdotNETProxyServlet", "readRequestBinary", ex.toString());

			throw new ServletException(ex.getMessage());
		}
	}

	/**
	 * Failures here and in readHeaders are only logged, so the call goes ahead with whatever state
	 * was already added.
	 */
	private void readQueryString(HttpServletRequest request, ContextSerialiser serState)
	{
		try
		{
			String sQuery = request.getQueryString();
			serState.setQueryString(sQuery);

			if (true == Logger.isLoggingEnabled())
			{
				String sLog = "query string value ='" + sQuery;
				sLog += "'";
				Logger.LogInformation("ASPdotNETProxyServlet", "readQueryString", sLog);
			}
		}
		catch (Exception ex)
		{
			Logger.LogException("ASPdotNETProxyServlet", "readQueryString", ex.toString());
		}
	}

	private void readHeaders(HttpServletRequest request, ContextSerialiser serState)
	{
		try
		{
			Enumeration eNames = request.getHeaderNames();
			while (eNames.hasMoreElements())
			{
				String name = (String) eNames.nextElement();
				String value = request.getHeader(name);

				// add to serialisable list
				serState.addHeader(new HeaderState(name, value));
			}

			// The request scheme, "http" or "https", is passed under this extra header.
			serState.addHeader("httpbridge_ssl", request.getScheme());
		}
		catch (Exception ex)
		{
			Logger.LogException("ASPdotNETProxyServlet", "readHeaders", ex.toString());
		}
	}

	private void writeHeaders(HttpServletResponse response, Iterator it)
	{
		// merge the returned ASPDOTNET header data over the servlet response

		while (true == it.hasNext())
		{
			HeaderState pHS = (HeaderState) it.next();
			String name = pHS.getName();
			String value = pHS.getValue();

			String sLog = "Writing header name = " + name + " value = " + value;
			Logger.LogInformation("ASPdotNETProxyServlet", "writeHeaders", sLog);

			try
			{
				// addHeader, not setHeader, is used so repeated names keep every value.
				response.addHeader(name, value);
			}
			catch (Exception e) // a header rejected by the container is logged and skipped
			{
				Logger.LogException("ASPdotNETProxyServlet", "writeHeaders: " + name, e.toString());
			}

			pHS = null;
		}
	}

	private void writeMarkup(HttpServletResponse response, byte[] markup) throws IOException
	{
		OutputStream out = response.getOutputStream();
		out.write(markup);
	}

	private void writeFile(HttpServletResponse response, String fName, int pos, int len) throws IOException
	{
		Logger.LogInformation("Servlet", "writeFile", "begin WriteFile");

		OutputStream out = response.getOutputStream();

		FileInputStream iS = null;
		try
		{
			iS = new FileInputStream(fName);
			iS.skip(pos);

			byte[] buffer = new byte[4096];

			int lenRead = iS.read(buffer);
			// The last chunk is trimmed to the bytes still owed. For example, with len 5000 the
			// first read writes 4096 and leaves 904. The next read writes only 904, after which
			// len goes negative and the loop stops.
			while ((0 < len) & (0 < lenRead))
			{
				out.write(buffer, 0, Math.min(lenRead, len));
				len -= lenRead;
				lenRead = iS.read(buffer);
			}
		}
		finally
		{
			if (iS != null)
				iS.close();
		}

		Logger.LogInformation("Servlet", "writeFile", "end WriteFile");
	}

	/**
	 * This method is synchronized so concurrent requests cannot replace a dead invoker twice or
	 * read it mid-swap.
	 */
	private synchronized IInvokerProxy getInvoker()
	{
		try
		{
			// Alive() is a liveness probe. Any exception means the remote object is gone and must
			// be recreated.
			m_invoker.Alive();
		}
		catch (Exception ex) // if remote is dead, or was never created
		{
			if (m_invoker != null)
				m_invoker.ReleaseObject();
			m_invoker = null;
			m_invoker = new CInvokerProxy();
		}

		return m_invoker;
	}

	private File saveRequestToFile(HttpServletRequest request) throws Exception
	{
		// The null suffix gives the default ".tmp" name. The caller owns the file and must delete
		// it.
		File fTemp = File.createTempFile("httpbridge", null);

		InputStream in = request.getInputStream();
		FileOutputStream pFOut = new FileOutputStream(fTemp);
		try
		{
			// write out the file contents ...

			byte[] fBuffer = new byte[65536];

			int lenRead = 0;
			while (0 < (lenRead = in.read(fBuffer)))
			{
				pFOut.write(fBuffer, 0, lenRead);
			}
		}
		finally
		{
			pFOut.close();
		}

		return fTemp;
	}

	private Utils m_utils = null;
	private IInvokerProxy m_invoker = null;

	private static final String HEADER_FILE_NAME = "httpbridge_filename";
	private static final String HEADER_FILE_LENGTH = "httpbridge_filelength";
	private static final String HEADER_FILE_OFFSET = "httpbridge_fileoffset";
}
