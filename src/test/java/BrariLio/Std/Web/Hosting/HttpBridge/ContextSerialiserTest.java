/*
 * Checks the request context that ContextSerialiser writes: every ampersand in a value becomes the
 * [wsc:ampersand] marker, and headers appear in the order they were added, whichever addHeader
 * overload added them.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContextSerialiserTest
{
	static String serialise(String query)
	{
		ContextSerialiser serialiser = new ContextSerialiser();
		serialiser.setQueryString(query);
		return serialiser.getSerialisedXML();
	}

	@Test
	void everyAmpersandIsReplaced()
	{
		assertTrue(serialise("a=1&b=2&c").contains("wsc:value=\"a=1[wsc:ampersand]b=2[wsc:ampersand]c\""));
		// A leading ampersand is replaced too, so the replacement does not need a name=value pair
		// before it.
		assertTrue(serialise("&a=1&b=2").contains("wsc:value=\"[wsc:ampersand]a=1[wsc:ampersand]b=2\""));
	}

	@Test
	void headersAreWrittenInTheOrderAdded()
	{
		ContextSerialiser serialiser = new ContextSerialiser();
		serialiser.addHeader("Zeta", "1");
		serialiser.addHeader(new HeaderState("Alpha", "x&y"));
		String xml = serialiser.getSerialisedXML();

		assertTrue(xml.contains("<wsc:headers><wsc:header wsc:name=\"Zeta\" wsc:value=\"1\"/>"
			+ "<wsc:header wsc:name=\"Alpha\" wsc:value=\"x[wsc:ampersand]y\"/></wsc:headers>"), xml);
	}
}
