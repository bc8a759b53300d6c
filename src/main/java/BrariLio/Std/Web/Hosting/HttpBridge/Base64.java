package BrariLio.Std.Web.Hosting.HttpBridge;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Standard Base64 with padding, as the context documents carry markup and entity bodies. The work
 * is handed to java.util.Base64.
 */
public class Base64
{
	/**
	 * Decodes Base64 text. Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(String strEncoded)
	{
		return java.util.Base64.getMimeDecoder().decode(strEncoded);
	}

	/**
	 * Encodes everything written to it into the wrapped stream. close writes the last partial
	 * group with its padding, then closes the wrapped stream.
	 */
	public static class OutputStream extends FilterOutputStream
	{
		public OutputStream(java.io.OutputStream out)
		{
			super(java.util.Base64.getEncoder().wrap(out));
		}

		public void write(byte[] buffer, int offset, int length) throws IOException
		{
			out.write(buffer, offset, length);
		}
	}
}
