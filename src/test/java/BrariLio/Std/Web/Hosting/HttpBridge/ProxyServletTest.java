package BrariLio.Std.Web.Hosting.HttpBridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import invoker.InvokerServer;

/** The web app as mvn jetty:run starts it, with the physical dir and the logs in a scratch folder. */
class ProxyServletTest
{
	/**
	 * Static, so JUnit creates it once for the class and every test shares the same physical dir
	 * and logs.
	 */
	@TempDir
	static Path dir;
	static Server server;
	static String base;
	/**
	 * HTTP/1.1 is pinned so the client attempts no HTTP/2 upgrade on the plain connector.
	 */
	static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the OS pick a free port; the real one is read back from the connector into
		// base after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Env and Plus turn the override's env-entry elements into JNDI entries that the app can
		// read.
		webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
			new EnvConfiguration(), new PlusConfiguration() });
		// Settings that differ from web.xml's, in an override descriptor as a deployment would give them
		Path overrides = dir.resolve("override-web.xml");
		Files.writeString(overrides, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
			+ setting("PhysicalDir", dir.toString()) + setting("Java_Information_Log_File", dir.resolve("information.log").toString())
			+ setting("Java_Exception_Log_File", dir.resolve("exception.log").toString()) + "</web-app>");
		// The entries in this descriptor take the place of web.xml's values for the same names.
		webapp.setOverrideDescriptor(overrides.toString());
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	static String setting(String name, String value)
	{
		return "<env-entry><env-entry-name>" + name + "</env-entry-name><env-entry-type>java.lang.String</env-entry-type>"
			+ "<env-entry-value>" + value + "</env-entry-value></env-entry>";
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	static HttpRequest.Builder request(String path)
	{
		return HttpRequest.newBuilder(URI.create(base + path));
	}

	static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		return client.send(request.build(), BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	static long logEntries(String log) throws Exception
	{
		Path file = dir.resolve(log);
		// Counts only lines that begin a logEntry element. A log that has not been written yet
		// counts as zero, so before-and-after comparisons work on a fresh run.
		return Files.exists(file) ? Files.readAllLines(file).stream().filter(line -> line.startsWith("<logEntry")).count() : 0;
	}

	@Test
	void getPageReachesTheInvokerAndItsAnswerComesBack() throws Exception
	{
		// The query and the header both hold ampersands, which travel as the marker in the request
		// context; the echoed page should show them as plain ampersands again.
		HttpResponse<String> response = send(request("/sub/page.aspx?a=1&b=2").header("X-Note", "x&y"));

		assertEquals(200, response.statusCode());
		assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertTrue(response.body().startsWith("method: GET\n"), response.body());
		assertTrue(response.body().contains("\napp: sub/page.aspx\nqueryString: a=1&b=2\n"), response.body());
		assertTrue(response.body().contains("\nX-Note: x&y\n"), response.body());
	}

	@Test
	void getFileStreamsTheRangeTheInvokerNames() throws Exception
	{
		byte[] data = new byte[12000];
		new Random(1).nextBytes(data);
		Files.write(dir.resolve("data.bin"), data);

		HttpResponse<byte[]> response = client.send(request("/page.aspx?file=data.bin").header("Range", "bytes=1000-6999").build(),
			BodyHandlers.ofByteArray());

		assertEquals(206, response.statusCode());
		assertArrayEquals(Arrays.copyOfRange(data, 1000, 7000), response.body());
		// The httpbridge_file headers instruct the servlet which file to stream, and the test
		// expects them removed before the response reaches the client.
		assertFalse(response.headers().map().keySet().stream().anyMatch(name -> name.toLowerCase().startsWith("httpbridge_file")));
	}

	@Test
	void redirectAnswers302WithLocationAndEmptyBody() throws Exception
	{
		HttpResponse<String> get = send(request("/page.aspx?redirect=/other.aspx"));
		HttpResponse<String> post = send(request("/page.aspx?redirect=/other.aspx").POST(BodyPublishers.ofString("x=1"))
			.header("Content-Type", "application/x-www-form-urlencoded"));

		for (HttpResponse<String> response : Arrays.asList(get, post))
		{
			assertEquals(302, response.statusCode());
			assertEquals("/other.aspx", response.headers().firstValue("Location").get());
			assertEquals("", response.body());
		}
	}

	@Test
	void postBodyArrivesAsSent() throws Exception
	{
		// The ö and the %26 check that the body arrives byte for byte as UTF-8, with no URL
		// decoding along the way.
		String body = "name=J\u00f6rg&note=a+b%26c";
		HttpResponse<String> response = send(request("/form.aspx").header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
			.POST(BodyPublishers.ofString(body, StandardCharsets.UTF_8)));

		assertEquals(200, response.statusCode());
		assertTrue(response.body().startsWith("method: POST\n"), response.body());
		assertTrue(response.body().endsWith("\nbody: " + body + "\n"), response.body());

		// A POST with no Content-Type is expected to get through, not be rejected.
		HttpResponse<String> untyped = send(request("/form.aspx").POST(BodyPublishers.ofString("abc")));
		assertEquals(200, untyped.statusCode(), untyped.body());
		assertTrue(untyped.body().endsWith("\nbody: abc\n"), untyped.body());
	}

	@Test
	void multipartUploadArrivesThroughAScratchFileThatIsThenGone() throws Exception
	{
		String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n\r\nuploaded content\r\n--XyZ--\r\n";
		HttpResponse<String> response = send(request("/upload.aspx").header("Content-Type", "multipart/form-data; boundary=XyZ")
			.POST(BodyPublishers.ofString(multipart)));

		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("uploaded content"), response.body());
		String scratch = response.body().split("\nhttpbridge_filename: ")[1].split("\n")[0];
		assertFalse(Files.exists(Paths.get(scratch)), scratch);
	}

	@Test
	void deadInvokerIsReplaced() throws Exception
	{
		// Each invoker object created before this fails on its next call, so the 200 shows that
		// the app replaces it.
		InvokerServer.restart();

		assertEquals(200, send(request("/page.aspx")).statusCode());
	}

	@Test
	void failingRequestAnswers500AndIsLogged() throws Exception
	{
		long before = logEntries("exception.log");

		// While this is off, invoker objects can be neither created nor called; the finally turns
		// it back on for the tests that follow.
		InvokerServer.setRunning(false);
		try
		{
			assertEquals(500, send(request("/page.aspx")).statusCode());
		}
		finally
		{
			InvokerServer.setRunning(true);
		}

		// The failed request should add exactly one exception entry, while the information log
		// only needs to hold something.
		assertEquals(before + 1, logEntries("exception.log"));
		assertTrue(logEntries("information.log") > 0);
		// The invoker that could not be created then is created on the next request
		assertEquals(200, send(request("/page.aspx")).statusCode());
	}
}
