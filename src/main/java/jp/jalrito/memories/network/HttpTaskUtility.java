/*
 * Turns a whole response stream into a string by buffering it through HTTPUrlTaskBase and decoding
 * the bytes as UTF-8.
 */
package jp.jalrito.memories.network;

import java.io.IOException;
import java.io.InputStream;

public class HttpTaskUtility {
	/**
	 * Reads the stream to its end, with HTTPUrlTaskBase's reader, as UTF-8 text.
	 */
	public static String InputStreamToString(InputStream inputStream) throws IOException {
		return new HTTPUrlTaskBase().getByteArrayOutputStream(inputStream).toString("UTF-8");
	}
}
