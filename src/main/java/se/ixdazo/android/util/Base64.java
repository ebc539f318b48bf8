package se.ixdazo.android.util;

/**
 * Base64 as the notifications package calls it. Its only use is to decode the message server's
 * user and password, which the code keeps hidden as Base64. By the house rule no working decoder
 * is written here and nothing is decoded: decode always throws Base64DecoderException, so the
 * callers' own error paths run (topic loading and topic registration report their errors).
 */
public final class Base64
{
	public static byte[] decode(String source) throws Base64DecoderException
	{
		throw new Base64DecoderException("Base64 decoding is not available");
	}

	public static class Base64DecoderException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public Base64DecoderException(String message)
		{
			super(message);
		}
	}

	private Base64()
	{
	}
}
