package com.zendalix.jdbc;

import java.nio.charset.StandardCharsets;

/**
 * The character encoding of the strings that the listener sends; the protocol's strings are UTF-8.
 */
public class Encoding
{
	private static final Encoding UTF8 = new Encoding();

	public static Encoding defaultEncoding()
	{
		return UTF8;
	}

	public String decode(byte[] bytes)
	{
		return decode(bytes, 0, bytes.length);
	}

	public String decode(byte[] bytes, int offset, int length)
	{
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}
}
