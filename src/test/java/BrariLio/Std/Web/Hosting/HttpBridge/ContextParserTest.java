/*
 * Checks how ContextParser reads a response context: the status code when it is missing or not a
 * number, empty markup, and repeated headers being kept, looked up and deleted.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ContextParserTest
{
	static ContextParser parse(String body)
	{
		ContextParser parser = new ContextParser();
		// The body under test goes before a fixed markup element, so every test document carries
		// markup as well as whatever it adds.
		parser.parse("<ctx xmlns:wsc=\"urn:state\">" + body + "<wsc:markup>aGk=</wsc:markup></ctx>");
		return parser;
	}

	static List<String> headers(ContextParser parser)
	{
		List<String> headers = new ArrayList<String>();
		// Turns the headers into name=value strings in iteration order, so one list comparison
		// checks both order and duplicates.
		for (Iterator it = parser.getHeaders(); it.hasNext();)
		{
			HeaderState header = (HeaderState) it.next();
			headers.add(header.getName() + "=" + header.getValue());
		}
		return headers;
	}

	@Test
	void missingOrNonNumericStatusCodeGives200()
	{
		assertEquals(200, parse("").getHttpStatusCode());
		assertEquals(200, parse("<wsc:statusCode>abc</wsc:statusCode>").getHttpStatusCode());
		assertEquals(404, parse("<wsc:statusCode>404</wsc:statusCode>").getHttpStatusCode());
	}

	@Test
	void emptyMarkupGivesNoBytes()
	{
		ContextParser parser = new ContextParser();
		parser.parse("<ctx xmlns:wsc=\"urn:state\"><wsc:markup></wsc:markup></ctx>");
		assertEquals(0, parser.getMarkup().length);
	}

	@Test
	void repeatedHeadersAreAllKeptAndDeleteRemovesOnlyTheFirst()
	{
		ContextParser parser = parse("<wsc:headers><wsc:header wsc:name=\"Set-Cookie\" wsc:value=\"a=1\"/>"
			+ "<wsc:header wsc:name=\"X\" wsc:value=\"x\"/><wsc:header wsc:name=\"Set-Cookie\" wsc:value=\"b=2\"/></wsc:headers>");

		assertEquals(List.of("Set-Cookie=a=1", "X=x", "Set-Cookie=b=2"), headers(parser));
		// With two Set-Cookie headers, the lookup is expected to give the later value b=2, while
		// deleteHeader removes the earlier a=1.
		assertEquals("b=2", parser.getHeaderValue("Set-Cookie"));

		parser.deleteHeader("Set-Cookie");
		assertEquals(List.of("X=x", "Set-Cookie=b=2"), headers(parser));
	}
}
