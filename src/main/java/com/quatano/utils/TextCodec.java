/*
 * Shared GBK and UTF-8 decoders, with DEFAULT being the UTF-8 one. decode turns a whole byte array
 * into a String through Charset.decode, which replaces malformed bytes instead of throwing.
 */
package com.quatano.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class TextCodec {
	public static final TextCodec GBK = new TextCodec(Charset.forName("GBK"));
	public static final TextCodec UTF8 = new TextCodec(Charset.forName("UTF-8"));
	
	public static final TextCodec DEFAULT = UTF8;
	
	private Charset charset;
	
	
	private TextCodec(Charset set) {
		charset = set;
	}
	
	public String decode(byte[] bytes) {
		CharBuffer buf = charset.decode(ByteBuffer.wrap(bytes));
		buf.rewind();
		return buf.toString();
	}
}
